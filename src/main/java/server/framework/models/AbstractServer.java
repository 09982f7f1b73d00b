/*
 * The base game server. The constructor opens either a TCP listener, which accepts connections on
 * a background thread, or a UDP socket, which blocks until the first packet arrives. Each client
 * becomes a player through createPlayer. Every incoming message goes through
 * notifyAboutMessageReceived, which finds or creates the sender, parses the action, handles
 * framework actions, passes unknown ones to the subclass, and relays some actions to the sender's
 * session. Sessions are kept in a concurrent map that the GUI mirrors: createSession adds to both
 * and fireSessionClosed removes from both. Subclasses supply session and player instances and
 * special message handling.
 */
package server.framework.models;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import server.framework.Utils;
import server.framework.gui.ServerGUI;
import server.framework.network.SocketWrapper;
import server.framework.network.parser.Action;
import server.framework.network.parser.ActionPair;
import server.framework.network.parser.MessageParser;
import server.framework.network.parser.StringParser;
import server.framework.threads.Event;
import server.testmodules.TestModule;

public abstract class AbstractServer<S extends AbstractSession<P,?>, P extends AbstractPlayer> {
	
	public enum CommType {
		tcp,
		udp;
		
		/**
		 * The input is lowercased before it is compared, so "TCP" gives tcp; an unknown name gives
		 * null.
		 */
		public static CommType getCommType(String commType) {
			for (CommType type : values())
				if (type.name().equals(commType.toLowerCase()))
					return type;
			
			return null;
		}
	}

	private CommType commType;
	private ServerSocket serverSocket;
	private DatagramSocket datagramSocket;
	private List<P> players;
	private Map<Integer, S> sessions;
	private MessageParser parser;
	private TestModule.TestType testType;
	private ServerGUI<S, P> gui;

	public AbstractServer(int port, CommType commType, TestModule.TestType testType) {
		
		this.testType = testType;
		this.parser = new StringParser();
		this.sessions = new ConcurrentHashMap<Integer, S>();
		// Players are added from the accept thread, so the list is a copy-on-write list that
		// allows iteration while it changes.
		this.players = new CopyOnWriteArrayList<P>();
		this.gui = new ServerGUI<S, P>();
		
		this.commType = commType;
		
		try { 
			Utils.printTimeStampedInfo("Running " + commType + " server on " + InetAddress.getLocalHost());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// For tcp the constructor returns once the accept thread starts; for udp it waits inside
		// receiveInitialPacket until one packet arrives.
		try {
			switch (commType) {
				case tcp:
					this.serverSocket = new ServerSocket(port);
					listenOnTcp();
					break;
				case udp:
					this.datagramSocket = new DatagramSocket(port);
					receiveInitialPacket();
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public S createSession(TestModule.TestType testtype) {
		S newSession = createSessionInstance(testtype);
		sessions.put(newSession.getId(), newSession);
		// Adding the session to the GUI also attaches its SessionPanel to it, which the session's
		// fire methods rely on.
		gui.addSession(newSession);
		
		return newSession;
	}
	
	protected abstract S createSessionInstance(TestModule.TestType testType);
	public MessageParser getParser() {
		return parser;
	}
	
	public ServerGUI<S, P> getGUI() {
		return gui;
	}
	
	public CommType getCommType() {
		return commType;
	}
	
	private void listenOnTcp() {
		new Thread() {
			boolean running = true;
			public void run() {
				try {
					while(running) {
						SocketWrapper wrapper = new SocketWrapper(serverSocket.accept());
						// Each accepted connection becomes a player at once, before any message
						// arrives.
						createPlayer(wrapper);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void receiveInitialPacket() throws IOException {
		byte[] rec = new byte[StringParser.MAXIMUM_MESSAGE_SIZE];
		DatagramPacket initialpacket = new DatagramPacket(rec, rec.length);
		datagramSocket.receive(initialpacket);
		
		StringBuilder message = new StringBuilder();
		// Bytes are turned into chars one by one up to the first '|'; for example, "abc|rest"
		// gives "abc". Without a '|', the whole buffer is taken.
		for (byte b : rec) {
			char c = (char)b;
			
			if (c == '|')
				break;
			else
				message.append(c);
		}
		
		// Wraps the shared datagram socket together with the sender's address, which createPlayer
		// copies into the player's own wrapper.
		SocketWrapper socket = new SocketWrapper(datagramSocket);
		socket.setRemoteAddress(initialpacket.getSocketAddress());

		if (testType != null) // the new player's test module takes its first message
			createPlayer(socket).getCommunicator().notifyAboutMessageReceived(message.toString());
		else
			notifyAboutMessageReceived(message.toString(), socket);
	}
	/**
	 * Cases that return handle the message fully; cases that break fall through to the relay at
	 * the end.
	 */
	public void notifyAboutMessageReceived(Object word, SocketWrapper socket) 
	{
		boolean newPlayer = false;
		P sender = findPlayer(socket);
		if (sender == null) { // new player has logged in
			sender = createPlayer(socket);
			newPlayer = true;
		}
		boolean confirm = false;
		S session = sessions.get(sender.getSessionId());//in case the session does not change
				
		//dividing into different actions
		ActionPair actionPair = this.parser.parseMessage(word);
		switch(actionPair.getAction())
		{
			case player://player data; reply with the session list
				sender.setAttributeValues(actionPair.getValues()[0]);
				if (newPlayer)
					Utils.printTimeStampedInfo(sender.getName() + " connected to server");
				Object sessionList = this.parser.createMessage(Action.session_list, this.getSessionAttributes(), null);
				sender.sendMessage(sessionList, true);
				return;
			case session_selected:
				// A negative id creates a new session through findSession; an unknown non-negative
				// id gives null, and the player is not added anywhere.
				session = findSession(Integer.parseInt(actionPair.getValues()[0][0]));
				if (session != null)
					session.addPlayer(sender);
				return;
			case ready:
				sender.setReady("true".equals(actionPair.getValues()[0][0]));
				// A ready change is relayed with confirm set.
				confirm = true;
				break;
			case disconnect:
				handleDisconnect(sender);
				return;
			case start:
				if (session != null) {
					// If the session's game is already running, a start counts as a late join
					// event instead of a second start.
					if (session.isGameStarted())
						session.notifyAboutEventOccured(Event.join, sender, null);
					else
						session.startGame();
				}
				return;
			case position:
				if (session != null)
					session.firePositionReceived(sender, actionPair.getValues()[0]);
				return;
			case score:
				if (session != null)
					session.notifyAboutEventOccured(Event.score, sender, null);
				return;
			case setting_changed:
				if (session != null)
					session.fireSettingChanged(actionPair.getValues());
				// Uses break, so the changed setting is also relayed to the session.
				break;
			case alive_request:
				sender.notifyAboutAlive(Integer.parseInt(actionPair.getValues()[0][0]));
				return;
			case empty_message:
				return;
			default:
				// If the subclass returns false, the message is not relayed; if it returns true,
				// it is relayed like the break cases.
				if (!notifyAboutSpecialMessageReceived(actionPair, sender, session))
					return;
				break;
		}
		// Only ready, setting_changed and special messages accepted by the subclass reach this
		// relay, and only when the sender has a session.
		if (session != null)
			session.sendAction(actionPair.getAction(), actionPair.getValues(), sender, true, confirm);
	}
	
	public abstract boolean notifyAboutSpecialMessageReceived(ActionPair actionPair, P sender, S session);
	private S findSession(int id) 
	{
		if (id >= 0)
			return sessions.get(id);
		else
			return createSession(testType);
	}
	
	/**
	 * A linear search by socket equality; it is synchronized on the server together with
	 * createPlayer.
	 */
	public synchronized P findPlayer(SocketWrapper socket) 
	{
		for (P player : players)
			if (player.getSocket().equals(socket))
				return player;
		
		return null;
	}
	
	public void handleDisconnect(P sender) 
	{
		players.remove(sender);
		Utils.printTimeStampedInfo(sender.getName() + " disconnected");
		// The session comes from the player's stored session id; if no session has that id, only
		// the server list changes.
		S session = sessions.get(sender.getSessionId());
		if (session != null) 
		{
			session.handleDisconnect(sender);
		}
	}
	
	public synchronized P createPlayer(SocketWrapper socket) {
		// Gives each player its own wrapper, so several UDP players can share one datagram socket
		// while keeping separate remote addresses.
		SocketWrapper wrapper = new SocketWrapper(socket.getSocket());
		wrapper.setRemoteAddress(socket.getRemoteAddress());
		
		P player = createPlayerInstance(wrapper, testType);
		players.add(player);
		return player;
	}
	
	protected abstract P createPlayerInstance(SocketWrapper socket, TestModule.TestType testType);
	/**
	 * This function gathers the attributes of all the sessions and creates an
	 * array holding the attributes of all the sessions.
	 * @return The array holding the attributes of all the sessions.
	 */
	private Object[][] getSessionAttributes()
	{
		// One row per session, in the map's key order, sized by the count at the time of the call.
		Object[][] returnValue = new Object[sessions.size()][];
		int position = 0;
		for(int key : sessions.keySet())
		{
			returnValue[position] = sessions.get(key).getAttributes();
			position++;
		}
		return returnValue;
	}
	
	/**
	 * Notify the GUI that the list of players has been changed
	 */
	public void firePlayerListChanged(AbstractSession session)
	{
		session.firePlayerListChanged();
	}

	public TestModule.TestType getTestType() {
		return testType;
	}

	/**
	 * Run the test for this server 
	 */
	public void runTest() 
	{
		//delegate to its sessions
		for(int key : sessions.keySet())
		{
			// Each session runs its own test; the server only loops over them.
			sessions.get(key).runTest();
		}
	}

	public void fireSessionClosed(int sessionId) {
		sessions.remove(sessionId);
		// The session goes out of the map first, then its panel leaves the window.
		gui.removeSession(sessionId);
	}
}
