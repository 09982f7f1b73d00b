/*
 * Network endpoint contract: connect, disconnect, send, deliver received messages, close and
 * search for nodes.
 */
package server.framework.network;

public interface Communicator {
	
	public boolean connect(String[] addresses);

	public void disconnect(String[] addresses);

	public void sendMessage(Object message, boolean confirm);
	
	public void notifyAboutMessageReceived(Object message);

	public void close();

	public void searchForNodes();
}
