/*
 * Runs one game session on the server: it holds the players who joined, splits them over two
 * teams, keeps the settings and the smallest screen size among players, and broadcasts actions to
 * its players through the server's parser. Outside test mode a background ConnectionChecker sends
 * numbered alive requests and removes players whose confirmations fall too far behind. startGame
 * builds the event handler and game thread, waits until the handler is ready, then sends each
 * player a start message; stopGame and the last disconnect tear them down. The session panel must
 * be set before players join, since player and setting changes notify it.
 */
package server.framework.models;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.framework.Utils;
import server.framework.gui.SessionPanel;
import server.framework.network.parser.Action;
import server.framework.threads.Event;
import server.framework.threads.EventHandler;
import server.framework.threads.GameThread;
import server.testmodules.TestModule;

public abstract class AbstractSession<P extends AbstractPlayer, EH extends EventHandler>
{
	/**
	 * Milliseconds between two alive requests; together with ALLOWED_PACKETLOSS this gives a
	 * timeout of roughly 10 × 2000 ms, about 20 seconds.
	 */
	public static final long ALIVE_REQUEST_INTERVAL = 2000;
	/**
	 * Shared by all sessions; each constructor pre-increments it, so ids start at 1.
	 */
	private static int sessionCounter = 0;
	private int id;
	private List<P> players;
	protected AbstractServer<?, P> server;
	private int[] screenResolution;
	private SettingsList settingsList;
	private String name;
	protected EH eventHandler;
	private GameThread gameThread;
	
	private int[] teams;								// Number of players in each of the two teams

	/**
	 * Runs on its own thread, which the constructor starts only when the server has no test type.
	 */
	private class ConnectionChecker implements Runnable
	{
		public static final int ALLOWED_PACKETLOSS = 10;
		
		private boolean running;
		
		public void run()
		{
			running = true;
			
			long nextAliveRequest = System.currentTimeMillis() + ALIVE_REQUEST_INTERVAL;
			while(running)
			{
				// The check runs before the request with the current id goes out, so players are
				// judged only on requests already sent.
				if(System.currentTimeMillis() > nextAliveRequest)
				{
					checkAlive(aliveRequestId);
					sendAction(Action.alive_request, new Object[][]{{aliveRequestId}}, false);
					aliveRequestId++;
					nextAliveRequest = System.currentTimeMillis() + ALIVE_REQUEST_INTERVAL;
				}
			}
		}
		
		/********************************************
		 * Check wether all players in this session
		 * are still alive.
		 ********************************************/
		public void checkAlive(int aliveRequestId)
		{
			List<P> timedOut = new ArrayList<P>();
			for(P player : players)
			{
				// A player stays while its last confirmed id is within ALLOWED_PACKETLOSS of the
				// current one: at id 15, a player last confirming 5 stays and one last confirming
				// 4 is removed.
				if(player.lastAliveConfirmation() < aliveRequestId - ALLOWED_PACKETLOSS)
				{
					Utils.printTimeStampedInfo(player.getName() + " timed out and was removed from " + getName(), true);
					timedOut.add(player);						
				}
			}
			// Disconnects happen in a second pass, after the scan over players has finished; each
			// timed-out player gets a disconnect message before the server handles its removal.
			for(P player : timedOut)
			{
				Object toSend = server.getParser().createMessage(Action.disconnect, null, null);
				player.sendMessage(toSend, false);
				server.handleDisconnect(player);
			}
		}

		/**
		 * Ends the run loop after its current pass, so the checker thread exits.
		 */
		public void stop()
		{
			running = false;
		}
	}
	
	private ConnectionChecker connectionChecker;
	/**
	 * Id of the next alive request. It starts at 0 and the checker raises it after each request; a
	 * joining player is given its current value.
	 */
	private int aliveRequestId = 0;
	private TestModule.TestType testType;
	private SessionPanel<P> sessionPanel;

	public AbstractSession(AbstractServer<?, P> server, TestModule.TestType testType)
	{
		this.server = server;
		// A copy-on-write list, so the checker thread and broadcasts can iterate while players
		// join or leave; each loop sees a snapshot.
		players = new CopyOnWriteArrayList<>();
		id = ++sessionCounter;
		name = "Session #" + id;
		
		teams = new int[2];		
		this.testType = testType;
		// Starts at Integer.MAX_VALUE in both dimensions, so the first checkResolution takes the
		// first player's size as the minimum.
		screenResolution = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE};
		
		settingsList = new SettingsList();

		// In test mode no alive requests are sent and no player times out.
		if(server.getTestType() == null)
		{
			connectionChecker = new ConnectionChecker();
			new Thread(connectionChecker).start();		// Connection thread
		}
	}
	
	public void setSessionPanel(SessionPanel<P> sessionPanel)
	{
		this.sessionPanel = sessionPanel;
	}

	public void addPlayer(P newPlayer)
	{	
		/********************************************
		 * Send info about this and all other 
		 * connected players.
		 ********************************************/
		Utils.printTimeStampedInfo(newPlayer.getName() + " joined " + getName());
		newPlayer.setSessionId(getId());
		if(server.getTestType() == null)
		{
			// Passes the current request id, the value the checker compares confirmations against.
			newPlayer.notifyAboutAlive(aliveRequestId);
			
			newPlayer.setTeam(getNextTeam());
			Object teamMessage = server.getParser().createMessage(Action.team, new Object[][]{{newPlayer.getTeam()}}, null);
			newPlayer.sendMessage(teamMessage, false);

			Object settingsMessage = server.getParser().createMessage(Action.setting_list, settingsList.getSettingsList(), null);
			newPlayer.sendMessage(settingsMessage, false);
			
			// The newcomer is not in players yet, so it receives each existing player's info and
			// each existing player receives the newcomer's; nobody receives their own.
			for(AbstractPlayer registered : players)
			{
				Object regPlayerInfo = server.getParser().createMessage(Action.player, new Object[][] {registered.getAttributeValues()}, registered);
				newPlayer.sendMessage(regPlayerInfo, true);
				
				Object newPlayerInfo = server.getParser().createMessage(Action.player, new Object[][] {newPlayer.getAttributeValues()}, newPlayer);
				registered.sendMessage(newPlayerInfo, true);
			}
		}

		// Added only after the exchange above. Afterwards the resolution minimum and the panel
		// include the new player; a session panel is required, because firePlayerListChanged uses
		// it.
		players.add(newPlayer);
		checkResolution();
		firePlayerListChanged();
	}

	public TestModule.TestType getTestType()
	{
		return testType;
	}
	
	/**
	 * Puts the newcomer into the smaller team and counts it, and picks a random team on a tie.
	 * Example: counts {2, 3} give team 0 and become {3, 3}, so the next join is a coin flip.
	 */
	private int getNextTeam()
	{
		if (teams[0] < teams[1])
		{
			teams[0]++;
			return 0;
		}
		else if (teams[1] < teams[0])
		{
			teams[1]++;
			return 1;
		}
		else
		{
			int team = (int) (Math.random() * 2);
			teams[team]++;
			return team;
		}
	}
	
	public void handleDisconnect(P player)
	{
		// The player is removed and its team count lowered before the disconnect is broadcast, so
		// the message reaches the remaining players.
		player.notifyAboutPlayerDisconnected();
		players.remove(player);
		teams[player.getTeam()]--;
		sendAction(Action.disconnect, null, player, true, true);
		// When the last player leaves, the game ends, the alive checks stop and the server is told
		// to close this session.
		if(players.size() == 0)
		{
			stopGame("No more players left in the game.");
			if(connectionChecker != null)
			{
				connectionChecker.stop();
			}
			server.fireSessionClosed(getId());
		}
		else
		{
			firePlayerListChanged();
		}
	}

	/**
	 * Tells all players why the game ended. Clearing eventHandler and gameThread makes
	 * isGameStarted false and lets startGame notice a stop that happened while it waited.
	 */
	public void stopGame(String reason)
	{
		sendAction(Action.game_over, new String[][] {{reason}}, true);
		Utils.printTimeStampedInfo("Stopped game (" + reason + ") [" + getName() + "]");
		if(eventHandler != null)
		{
			eventHandler.stop();
			eventHandler = null;
		}
		if(gameThread != null)
		{
			gameThread.stop();
			gameThread = null;
		}
	}
	
	/**
	 * Parses and stores the new values, then refreshes the panel; setSessionPanel must have been
	 * called first.
	 */
	public void fireSettingChanged(String[][] values)
	{
		settingsList.fireSettingChanged(values);
		sessionPanel.fireSettingsListChanged();
	}
	
	public void firePlayerListChanged()
	{
		sessionPanel.firePlayerListUpdated();
	}
	
	public int getMinimumWidth()
	{
		return screenResolution[0];
	}

	public int getMinimumHeight()
	{
		return screenResolution[1];
	}
	
	public String[] getScreenResolution()
	{
		return new String[]{Integer.toString(getMinimumWidth()), Integer.toString(getMinimumHeight())};
	}

	public void exit()
	{
		if(connectionChecker != null)
		{
			connectionChecker.stop();
		}
	}

	public List<P> getPlayers()
	{
		return players;
	}

	public SettingsList getSettings()
	{
		return settingsList;
	}

	/**
	 * This method only lowers the stored size, so the result is the smallest width and the
	 * smallest height over all players, each taken separately: 1920×1080 and 1280×1200 give
	 * 1280×1080.
	 */
	public void checkResolution()
	{
		for(AbstractPlayer player : players)
		{
			int[] resolution = player.getScreenResolution();
			if(screenResolution[0] > resolution[0])
			{
				screenResolution[0] = resolution[0];
			}
			if(screenResolution[1] > resolution[1])
			{
				screenResolution[1] = resolution[1];
			}
		}
	}

	public abstract void notifyAboutEventOccured(Event event, P actor, Object[] eventParameters);
	
	public void sendAction(Action action, Object[][] values, boolean confirm)
	{
		sendAction(action, values, null, false, confirm);
	}
	
	/**
	 * Builds one message and sends it to each player, leaving out sender only when skipSender is
	 * true; the three-argument overload passes a null sender and false, so everyone receives it.
	 */
	public void sendAction(Action action, Object[][] values, AbstractPlayer sender, boolean skipSender, boolean confirm)
	{
		Object message = server.getParser().createMessage(action, values, sender);
		for(AbstractPlayer player : players)
		{
			if(player == sender && skipSender)
			{
				continue;
			}
			player.sendMessage(message, confirm);
		}
	}

	public Integer getId()
	{
		return id;
	}

	/**
	 * A row describing the session: id, name, current player count and the player limit setting.
	 */
	public Object[] getAttributes()
	{
		return new Object[]{getId(), getName(), players.size(), settingsList.getSetting(Setting.nof_players)};
	}

	public String getName()
	{
		return name;
	}

	public void startGame()
	{
		System.out.println(Utils.getCurrentTime() + ": Started game [" + getName() + "]");
		screenResolution = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE};	// Players who left no longer count
		checkResolution();
		// The local copy keeps the handler available for the wait below even if stopGame clears
		// eventHandler from another thread in the meantime.
		EH handler = eventHandler = createEventHandler();
		// The game thread is created now but started only after the handler reports ready.
		gameThread = new GameThread(this);
		new Thread(handler).start();
		while(!handler.isReady()){			// Wait for the event handler to be ready
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if(eventHandler == null)			// The game was stopped on the handler's first pass
		{
			return;
		}
		new Thread(gameThread).start();
		// Each start message carries the shared minimum resolution and that player's own position,
		// and is sent with confirmation.
		for(AbstractPlayer player : players)
		{
			Object message = server.getParser().createMessage(Action.start, new Object[][]
					                                      	 {{ screenResolution[0], screenResolution[1],
					                                      		player.getPosition()[0], player.getPosition()[1]
					                                      	 }}, null);
			player.sendMessage(message, true);
		}
	}

	protected abstract EH createEventHandler();

	public AbstractServer getServer()
	{
		return server;
	}

	public void firePositionReceived(AbstractPlayer sender, String[] position)
	{
		if(gameThread != null)		// If the game has already finished, any spare messages are ignored
		{
			gameThread.addPosition(sender, position);
			sender.setPosition(position);
		}
	}

	public boolean isGameStarted()
	{
		// True from startGame until stopGame, including the wait for the handler.
		return eventHandler != null || gameThread != null;
	}

	/**
	 * Needs a running game, because gameThread is used here without the null check that
	 * firePositionReceived makes; the position is passed on as Integer values.
	 */
	public void setPlayerPosition(P player, int[] position)
	{
		player.setPosition(position);
		gameThread.addPosition(player, new Integer[]{position[0], position[1]});
	}

	public SessionPanel getSessionPanel()
	{
		return sessionPanel;
	}

	public void runTest()
	{
		for(P player : players)
		{
			player.runTest();
		}
	}
}
