/*
 * Runs one session's game rules on a polling loop. run resets scores and player positions,
 * broadcasts the trap chosen at construction, fixes the stop time, then every 200 ms spawns and
 * expires floor powerups, expires powerups players hold, and checks the time and player-count
 * limits. Floor powerups live in a map from powerup to expiry time, shared by the loop and
 * fireEventOccured, which moves a picked-up powerup from the map to the player. A score event
 * lowers that player's score, respawns them in a free corner and may end the game. isReady turns
 * true only once run has finished this setup.
 */
package server.brickblock.fwimpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.brickblock.objects.Powerup;
import server.brickblock.objects.SizeUp;
import server.brickblock.objects.SpeedUp;
import server.brickblock.objects.StrengthUp;
import server.framework.models.AbstractPlayer;
import server.framework.models.Setting;
import server.framework.network.parser.Action;
import server.framework.threads.Event;
import server.framework.threads.EventHandler;

public class BBEventHandler implements EventHandler<BBPlayer, BBSession>
{
	public static final int POWERUP_INTERVAL_SECS = 10;
	public static final int POWERUP_DURATION_SECS = 10;
	/**
	 * Powerups lying on the field, each mapped to the absolute time in milliseconds at which it is
	 * removed if nobody picks it up.
	 */
	private HashMap<Powerup, Long> powerups;
	private BBSession session;
	private long nextPowerup;
	private boolean running;
	/**
	 * Absolute end of the game in milliseconds, or Long.MAX_VALUE when no time limit is set.
	 */
	private long stopTime;
	private int[] trapPosition;
	private boolean ready = false;

	public BBEventHandler(BBSession session)
	{
		this.session = session;
		this.powerups = new HashMap<Powerup, Long>();
		// Trap x is 20 plus up to width-51; for a width of 800 that is 20 to 769, leaving a margin
		// on both sides, and y is chosen the same way from the height.
		trapPosition = new int[] {20 + (int) (Math.random() * (session.getMinimumWidth() - 50)), 20 + (int) (Math.random() * (session.getMinimumHeight() - 50))};
		// The first powerup spawn is scheduled at construction, not when run starts.
		calculateNextPowerup();
	}

	private void resetScores()
	{
		for(BBPlayer player : session.getPlayers())
		{
			player.setScore(0);
		}
	}

	@Override
	public void run()
	{
		running = true;
		resetGame();

		// Every player in the session gets the trap position here; the join event sends it to a
		// single player.
		session.sendAction(Action.trap_added, new Object[][] { new Object[] { trapPosition[0], trapPosition[1] } }, true);

		// The time setting is in seconds: 120 gives 120000 ms, while zero or less means the game
		// never times out.
		int duration = (Integer) session.getSettings().getSetting(Setting.time) * 1000;
		stopTime = duration > 0 ? System.currentTimeMillis() + duration : Long.MAX_VALUE;

		// Set only after scores, positions, trap and stop time are in place, so callers of isReady
		// see a started game.
		ready = true;
		while (running)
		{
			handlePowerupGeneration();
			handlePlayerPowerups();
			checkSettings();
			try
			{
				// Sets the 200 ms tick, so powerup expiry and the time limit can take effect up to
				// this much late.
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void resetGame()
	{
		resetScores();
		generatePositions(session.getPlayers());
	}

	private void handlePlayerPowerups()
	{
		for(BBPlayer player : session.getPlayers())
		{
			for(Powerup powerup : player.getInactivePowerups())
			{
				// The client gets the powerup's name, its field position and the value
				// getAffectedAttribute returns for this player.
				Object[][] values = { new Object[] { powerup.getName(), powerup.getPosition()[0], powerup.getPosition()[1], powerup.getAffectedAttribute(player) } };
				session.sendAction(Action.powerup_inactive, values, player, false, true);
			}
		}
	}

	private void handlePowerupGeneration()
	{
		// Once the scheduled time has passed, one powerup is spawned and the next one scheduled.
		if (nextPowerup < System.currentTimeMillis())
		{
			addRandomPowerup();
			calculateNextPowerup();
		}
		getTimedOutPowerups();
	}

	@Override
	public void checkSettings()
	{
		checkTime();
		checkNofPlayers();
	}

	private void checkNofPlayers()
	{
		int maxPlayers = (Integer) session.getSettings().getSetting(Setting.nof_players);
		// Only more players than the setting ends the game; exactly the limit is allowed.
		if (session.getPlayers().size() > maxPlayers)
		{
			session.stopGame("Too many players: " + session.getPlayers().size());
		}
	}

	private void checkTime()
	{
		long currentTime = System.currentTimeMillis();
		if (currentTime > stopTime)
		{
			session.stopGame("Time is up!");
		}
	}

	private void checkScore(BBPlayer player)
	{
		int scoreLimit = (Integer) session.getSettings().getSetting(Setting.score);
		// Scores only fall, so the absolute value is compared: with a limit of 5, a player
		// reaching -5 loses.
		if (Math.abs(player.getScore()) >= scoreLimit)
		{
			session.stopGame(player.getName() + " lost the game!");
		}
	}

	private void getTimedOutPowerups()
	{
		long currentTime = System.currentTimeMillis();
		// Expired entries are gathered first and removed afterwards, since removing from a HashMap
		// while iterating its key set throws ConcurrentModificationException.
		Set<Powerup> toRemove = new HashSet<Powerup>();
		for(Powerup powerup : powerups.keySet())
		{
			long timeout = powerups.get(powerup);
			if (timeout <= currentTime)
			{
				toRemove.add(powerup);
			}
		}

		for(Powerup powerup : toRemove)
		{
			powerups.remove(powerup);
			firePowerupRemoved(powerup);
		}
	}

	public void fireEventOccured(AbstractPlayer player)
	{
	}

	public void firePowerupAdded(Powerup powerup)
	{
		session.sendAction(Action.powerup_added, new Object[][] { powerup.getAttributes() }, false);
	}

	public void firePowerupRemoved(Powerup powerup)
	{
		session.sendAction(Action.powerup_removed, new Object[][] { powerup.getAttributes() }, false);
	}

	@Override
	public void setSession(BBSession session)
	{
		this.session = session;
	}

	private void addRandomPowerup()
	{
		int[] position = generatePosition(Powerup.DEFAULT_SIZE);
		int x = position[0];
		int y = position[1];

		Powerup powerUp = null;
		// (int) (Math.random() * 3) is 0, 1 or 2, so one of the three cases always sets powerUp.
		switch ((int) (Math.random() * 3))
		{
		case 0:
			powerUp = new SizeUp(x, y, POWERUP_DURATION_SECS);
			break;
		case 1:
			powerUp = new StrengthUp(x, y, POWERUP_DURATION_SECS);
			break;
		case 2:
			powerUp = new SpeedUp(x, y, POWERUP_DURATION_SECS);
			break;
		}
		addPowerup(powerUp);
		firePowerupAdded(powerUp);
	}

	private void calculateNextPowerup()
	{
		// The next spawn falls 5 to 15 seconds from now: 5000 ms plus up to 10000 ms at random.
		this.nextPowerup = System.currentTimeMillis() + 5000 + (long) (Math.random() * POWERUP_INTERVAL_SECS * 1000);
	}

	private void addPowerup(Powerup powerUp)
	{
		// Floor powerups expire POWERUP_DURATION_SECS, that is 10 seconds, after being placed.
		powerups.put(powerUp, System.currentTimeMillis() + POWERUP_DURATION_SECS * 1000);
	}

	private int[] generatePosition(int size)
	{
		// Subtracting the size from both limits keeps the powerup's whole square inside the field.
		int x = (int) (Math.random() * (session.getMinimumWidth() - size));
		int y = (int) (Math.random() * (session.getMinimumHeight() - size));
		return new int[] { x, y };
	}

	@Override
	public void stop()
	{
		this.running = false;
	}

	@Override
	public void fireEventOccured(BBPlayer player, Event event, Object[] values)
	{
		switch (event)
		{
		case powerup_activated:
			// values are read as name, x and y, each through toString, so a non-numeric coordinate
			// throws NumberFormatException.
			String name = values[0].toString();
			int x = Integer.parseInt(values[1].toString());
			int y = Integer.parseInt(values[2].toString());

			// A powerup is matched on name and exact position; if it was already taken or has
			// expired, nothing happens.
			Powerup powerup = findPowerup(name, x, y);
			if (powerup != null)
			{
				session.sendAction(Action.powerup_removed, new Object[][] { powerup.getAttributes() }, player, false, true);
				player.pickUpPowerup(powerup);
				// Removing it from the floor map keeps getTimedOutPowerups from later broadcasting
				// its removal a second time.
				powerups.remove(powerup);
			}
			break;
		case join:
			// The trap message is built and sent to the joining player alone rather than
			// broadcast.
			Object message = session.getServer().getParser().createMessage(Action.trap_added, new Object[][] { new Object[] { trapPosition[0], trapPosition[1] } }, null);
			player.sendMessage(message, true);
			break;
		case score:
			notifyAboutPlayerScored(player);
			break;
		default:
			break;
		}
	}

	private void notifyAboutPlayerScored(BBPlayer player)
	{
		// Being scored on costs one point; the player is then moved to a free corner before the
		// limit is checked.
		player.setScore(player.getScore() - 1);
		int[] randomCorner = findAvailableCorner(player, session.getPlayers(), session.getMinimumWidth(), session.getMinimumHeight());
		player.setPosition(randomCorner);
		session.firePlayerListChanged();
		checkScore(player);
		// The new score and respawn position are sent even if checkScore has just stopped the
		// game.
		session.sendAction(Action.score, new Object[][] { new Object[] { player.getScore(), player.getPosition()[0], player.getPosition()[1] } }, player, false, true);
	}

	private Powerup findPowerup(String name, int x, int y)
	{
		for(Powerup powerup : powerups.keySet())
		{
			if ((name.equals(powerup.getName())) && (x == powerup.getPosition()[0]) && (y == powerup.getPosition()[1]))
			{
				return powerup;
			}
		}
		return null;
	}

	public void generatePositions(List<BBPlayer> players)
	{
		// A player whose drawn position overlaps an earlier player keeps their previous position;
		// no redraw is made.
		for (int i = 0; i < players.size(); i++)
		{
			int[] position = generateRandomPosition(session.getMinimumWidth(), session.getMinimumHeight());
			if (!positionIsOccupied(position, players, i))
			{
				BBPlayer player = players.get(i);
				session.setPlayerPosition(player, position);
			}
		}
	}

	/**
	 * Only players with index below playerToCheck are compared, so each player is tested against
	 * those already placed; the overlap test treats both as squares of the placed player's
	 * getSize() from their top-left points.
	 */
	public static boolean positionIsOccupied(int[] position, List<BBPlayer> players, int playerToCheck)
	{
		for (int i = 0; i < playerToCheck; i++)
		{
			AbstractPlayer player = players.get(i);
			int[] playerPosition = player.getPosition();
			int size = player.getSize();

			if ((playerPosition[0] - size <= position[0]) && (playerPosition[0] + size >= position[0]) && (playerPosition[1] - size <= position[1]) && (playerPosition[1] + size >= position[1]))
			{
				return true;
			}

		}
		return false;
	}

	public static int[] generateRandomPosition(int screenWidth, int screenHeight)
	{
		// Subtracting 10 after scaling shifts the range: for a width of 800, x runs from -10 to
		// 789.
		return new int[] { (int) (Math.random() * screenWidth - 10), (int) (Math.random() * screenHeight - 10) };
	}

	private static int[] findAvailableCorner(BBPlayer player, List<BBPlayer> players, int screenWidth, int screenHeight)
	{
		boolean[] testedCorners = new boolean[4];
		int nofTestedCorners = 0;
		while (nofTestedCorners < 4)
		{
			// Corners are drawn at random until each of the four has been tried; a repeat of a
			// tried corner is skipped without counting.
			int randomCorner = (int) (Math.random() * 4);
			if (!testedCorners[randomCorner])
			{
				// Index bit 0 picks left or right and bit 1 top or bottom: corner 3 with width
				// 800, height 600 and size 40 gives (760, 560).
				int[] position = { randomCorner % 2 * (screenWidth - player.getSize()), randomCorner / 2 * (screenHeight - player.getSize()) };

				if (!positionIsOccupied(position, players))
				{
					return position;
				}
				testedCorners[randomCorner] = true;
				nofTestedCorners++;
			}
		}
		// When all four corners are blocked, random positions are drawn until a free one is found.
		return findAvailablePosition(players, screenWidth, screenHeight);
	}

	private static boolean positionIsOccupied(int[] position, List<BBPlayer> players)
	{
		// Compares against every player in the list, including the one being placed.
		return positionIsOccupied(position, players, players.size());
	}

	private static int[] findAvailablePosition(List<BBPlayer> players, int screenWidth, int screenHeight)
	{
		boolean occupied;
		int[] randomPosition;
		do
		{
			randomPosition = generateRandomPosition(screenWidth, screenHeight);
			occupied = positionIsOccupied(randomPosition, players);
		}
		while (occupied);
		return randomPosition;
	}

	@Override
	public boolean isReady()
	{
		return ready ;
	}
}
