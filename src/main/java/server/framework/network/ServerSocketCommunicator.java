/*
 * Serves one socket with two threads that the constructor starts. A sender writes queued messages
 * in order, and a receiver reads delimited messages and passes each one to the server together
 * with this socket. sendMessage only queues the text, so callers do not wait for the write. close
 * stops the sender, which still flushes its queue before closing the socket.
 */
package server.framework.network;

import java.net.Socket;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import server.framework.models.AbstractServer;

public class ServerSocketCommunicator implements Communicator
{
	protected SocketWrapper socket;
	protected AbstractServer server;
	
	protected class ReceiverThread implements Runnable
	{
		public static final int SLEEP_TIME = 10;
		private boolean running = true;
		
		public void run()
		{
			running = true;
			while(socket == null);		// Wait for the socket to be initialized
			while(running)
			{
				// SLEEP_TIME is the interval at which the wrapper polls while waiting for TCP
				// data.
				String message = socket.readMessage(SLEEP_TIME);
				if(message == null)		// End of stream, a read error or a closed socket
					break;
				notifyAboutMessageReceived(message);
			}
		}
		
		public void stop()
		{
			running = false;
		}		
	
		public void setMessageSize(int messageSize)
		{
			socket.setMessageSize(messageSize);
		}
	}
	
	protected class SenderThread implements Runnable
	{
		private static final int SEND_SLEEP = 5;
		private Deque<String> queue;
		private boolean running;
		
		public SenderThread()
		{
			queue = new ConcurrentLinkedDeque<String>();
			running = true;
		}
		public void run()
		{
			while(running || !queue.isEmpty())
			{
				try
				{
					while(!queue.isEmpty())
					{
						// The message is peeked and removed only after the write returns, so it
						// stays queued during the send.
						String message = queue.getFirst();
						socket.sendMessage(message);
						queue.removeFirst();
						Thread.sleep(SEND_SLEEP);
					}
					// sendMessage and stop notify on this same lock, so checking running and the
					// queue under it means a message or stop that arrives just before the wait is
					// not missed.
					synchronized(this)
					{
						if(running && queue.isEmpty())
							wait();		// Wait for more work
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			socket.close();		// Closed once the queue is sent
		}
		
		public void sendMessage(String message)
		{
			queue.add(message);
			synchronized(this)
			{
				notify();
			}
		}
		
		public synchronized void stop()		// The queue is still sent, then the socket is closed
		{
			running = false;
			notify();
		}
	}
	
	protected final SenderThread senderThread;
	protected ReceiverThread receiverThread;
	
	
	public ServerSocketCommunicator(SocketWrapper socket, AbstractServer server)
	{	
		this.server = server;
		this.socket = socket;
		senderThread = new SenderThread();
		receiverThread = new ReceiverThread();
		new Thread(senderThread).start();
		new Thread(receiverThread).start();
	}
	
	@Override
	public boolean connect(String[] addresses)
	{
		return false;
	}

	@Override
	public void disconnect(String[] adresses)
	{
	}

	@Override
	public void sendMessage(Object message, boolean confirm)
	{
		senderThread.sendMessage(message.toString());
	}

	@Override
	public void notifyAboutMessageReceived(Object message)
	{
		server.notifyAboutMessageReceived(message, socket);
	}

	@Override
	public void close()
	{
		if(socket.getSocket() instanceof Socket)		// Over UDP the reader also serves the other players' shared socket
			receiverThread.stop();
		senderThread.stop();
	}

	@Override
	public void searchForNodes()
	{
	}
	
	public SocketWrapper getSocket()
	{
		return socket;
	}
}
