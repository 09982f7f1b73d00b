/*
 * Server-side state for one connected client: identity, score, colour, team, readiness, position,
 * session and the communicator that carries its messages. The constructor picks either a plain
 * ServerSocketCommunicator or the test module for the given test type, and registers the player on
 * its socket. Client data moves as string arrays in one index layout, through setAttributeValues
 * and getAttributeValues.
 */
package server.framework.models;

import java.net.SocketAddress;

import server.framework.network.Communicator;
import server.framework.network.ServerSocketCommunicator;
import server.framework.network.SocketWrapper;
import server.testmodules.TestModule;

public abstract class AbstractPlayer implements Comparable<AbstractPlayer> {

	/**
	 * A counter shared by all players: each new player takes the current value and then raises it,
	 * so the first player is id 0, named "Unnamed 0".
	 */
	private static int nextId = 0;
	
	private int id;
	private String name;
	private int score;	
	private int[] color;
	private int team;
	private boolean ready;
	private int[] screenResolution;
	private int[] position;
	private int sessionId;
	private SocketWrapper socket;
	private Communicator communicator;
	private SocketAddress address;
	private int size;
	private int speed;
	private int lastAliveReceived;
	
	public AbstractPlayer(SocketWrapper socket, AbstractServer server, TestModule.TestType testtype) 
	{		
		//check that a test is not running
		if (testtype == null)
		{
			this.communicator = new ServerSocketCommunicator(socket,server);
		}
		else
		{
			System.out.println("Running with testtype: " + testtype);
			// With a test type, the test module itself is the communicator, which runTest later
			// detects with instanceof.
			this.communicator = testtype.createTestModule(testtype, socket, server);
		}
		
		this.id = nextId;
		this.name = "Unnamed " + id;
		this.score = 0;
		this.color = new int[3];
		// A team or session id of -1 means none has been assigned yet.
		this.team = -1;
		this.ready = false;
		screenResolution = new int[2];
		this.position = new int[2];
		this.sessionId = -1;
		this.size = 10;
		
		nextId++;
		
		this.socket = socket;
		address = socket.getRemoteAddress();
		
		// Gives the socket a link back to its player.
		this.socket.setPlayer(this);
	}
	
	public int getId() {
		return id;
	}
	 
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void increaseScore(int inc) 
	{
		this.score+=inc;
	}
	public int getScore() {
		return score;
	}
	
	public String toString() {
		return this.getName() + " (" + this.getId() + ")";
	}
	
	public SocketAddress getAddress() {
		return address;
	}
	
	/**
	 * Layout: 0 name, 1 to 3 RGB colour, 4 score increment, 6 ready, 7 and 8 position, 9 and 10
	 * screen resolution; index 5 is not read. The score is added rather than replaced; for
	 * example, score 10 with values[4] "3" becomes 13.
	 */
	public void setAttributeValues(String[] values) 
	{			
		this.setName(values[0]);
		this.color[0] = Integer.parseInt(values[1]);
		this.color[1] = Integer.parseInt(values[2]);
		this.color[2] = Integer.parseInt(values[3]);
		//add the received score to the total score
		this.increaseScore(Integer.parseInt(values[4]));
		this.setReady(values[6]);
		this.position[0] = Integer.parseInt(values[7]);
		this.position[1] = Integer.parseInt(values[8]);
		this.screenResolution[0] = Integer.parseInt(values[9]);
		this.screenResolution[1] = Integer.parseInt(values[10]);
	}
	
	/**
	 * 
	 * @return The attributeValues of this Player.
	 */
	public String[] getAttributeValues() {
		// Same layout as setAttributeValues, but index 4 holds the total score and index 5 the
		// team.
		return new String[]{
				this.name, 
				Integer.toString(this.color[0]), 
				Integer.toString(this.color[1]), 
				Integer.toString(this.color[2]), 
				Integer.toString(this.score),
				Integer.toString(this.team),
				Boolean.toString(this.ready),
				Integer.toString(this.position[0]),
				Integer.toString(this.position[1]),
				Integer.toString(this.screenResolution[0]),
				Integer.toString(this.screenResolution[1])
				};
	}

	/**
	 * This method sends a message to this player.
	 * @param object the message to send
	 * @param ack whether the message should be confirmed
	 */
	public void sendMessage(Object object, boolean ack) 
	{
		communicator.sendMessage(object, ack);
	}

	public Communicator getCommunicator() {
		return communicator;
	}

	public SocketWrapper getSocket() {
		return socket;
	}

	/**
	 * Disconnects and closes the communicator, then drops it and the socket, so the player has no
	 * connection left afterwards.
	 */
	public void notifyAboutPlayerDisconnected() 
	{
		this.communicator.disconnect(null);
		this.communicator.close();
		this.communicator = null;
		this.socket = null;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public void setReady(String ready) {
		// Only the exact string "true" sets ready; any other string, or null, clears it.
		this.ready  = "true".equals(ready);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeed() {
		return speed;
	}
	
	public int[] getScreenResolution()
	{
		// Returns the internal array itself, so changes by the caller change the player; the same
		// holds for getColor and getPosition.
		return this.screenResolution;
	}

	public int[] getColor() 
	{
		return this.color;
	}
	
	/**
	 * Run a test if the corresponding TestModule has been used
	 */
	public void runTest()
	{
		if (this.communicator instanceof TestModule)
		{
			((TestModule)this.communicator).runTest();
		}
	}

	public int getSessionId() {
		return this.sessionId;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setPosition(String[] position) {
		this.position[0] = Integer.parseInt(position[0]);
		this.position[1] = Integer.parseInt(position[1]);
	}
	/**
	 * Keeps the caller's array itself rather than copying its values.
	 */
	public void setPosition(int[] position) {
		this.position = position;
	}

	/**
	 * Order is player id, then x, then y.
	 */
	public Object[] getPositionArray() {
		return new Object[]{getId(), position[0], position[1]};
	}

	public int[] getPosition() {
		return position;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
	public void setTeam(int team) {
		this.team = team;
	}
	
	public int getTeam() {
		return this.team;
	}
	
	/**
	 * Sorts ascending by score; for example, a player with score 5 compared with one at 8 gives
	 * -3.
	 */
	public int compareTo(AbstractPlayer other) {
		return this.getScore() - other.getScore();
	}
	
	
	/**
	 * Keeps the highest confirmation id seen, starting from 0, so a late arrival of an older id
	 * does not lower it.
	 */
	public void notifyAboutAlive(int aliveConfirmationId) {
		if (aliveConfirmationId > this.lastAliveReceived)
			this.lastAliveReceived = aliveConfirmationId;
	}

	public int lastAliveConfirmation() {
		return this.lastAliveReceived;
	}
}
