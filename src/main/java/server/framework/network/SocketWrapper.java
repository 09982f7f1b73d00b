/*
 * Puts either a TCP Socket or a DatagramSocket behind one interface, choosing by instanceof in
 * each operation. Messages are text ended by '|'. Over TCP they are written to the stream and read
 * back up to the delimiter. Over UDP each message is one packet sent to the player's address, and
 * each received packet records its sender as the remote address.
 */
package server.framework.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

import server.framework.models.AbstractPlayer;
import server.framework.network.parser.StringParser;

public class SocketWrapper
{
	private Object /*Socket / DatagramSocket*/ socket;
	private OutputStreamWriter writer;
	private InputStreamReader reader;
	private SocketAddress remoteAddress;
	private AbstractPlayer player;
	/**
	 * Receive buffer length for datagrams; TCP reads ignore it.
	 */
	private int messageSize;

	public SocketWrapper(Object socket)
	{
		this.socket = socket;
		initialize();
	}
	
	public void setRemoteAddress(SocketAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}
	
	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	/**
	 * Only a TCP socket gets a writer and a reader; if opening its streams fails, they stay null.
	 */
	private void initialize()
	{	
		messageSize = StringParser.MAXIMUM_MESSAGE_SIZE;		// By default, use 64 bytes for messages
		if (socket instanceof Socket)
		{
			try
			{
				writer = new OutputStreamWriter(((Socket) socket).getOutputStream());
				DataInputStream dis = new DataInputStream(((Socket) socket).getInputStream());
				reader = new InputStreamReader(dis);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares remote endpoints. TCP compares both sockets' remote addresses; UDP compares this
	 * wrapper's player address with the other wrapper's last sender address, so setPlayer must
	 * have been called on this wrapper.
	 */
	public boolean equals(SocketWrapper other)
	{
		if (socket instanceof Socket)
		{
			return ((Socket) getSocket()).getRemoteSocketAddress().equals(((Socket) other.getSocket()).getRemoteSocketAddress());
		}
		else if (socket instanceof DatagramSocket)
		{
			return player.getAddress().equals(other.getRemoteAddress());
		}
		else
		{
			System.err.println("Illegal socket value");
			return false;
		}
	}

	public Object getSocket()
	{
		return socket;
	}
	
	public void sendMessage(String message)
	{
		if (this.socket instanceof Socket)
		{
			try
			{
				writer.write(message);
				writer.flush();
			}
			catch (IOException e)
			{
			}
		}
		else if (socket instanceof DatagramSocket)
		{
			try
			{
				// Requires setPlayer first, since the destination is the player's address.
				DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), player.getAddress());
				((DatagramSocket) socket).send(packet);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public String readMessage(int sleeptime)
	{
		if (this.socket instanceof Socket)
		{
			try
			{
				StringBuilder message = new StringBuilder();
				// Waits in sleeptime steps until input is ready, then reads through the next '|'.
				// Characters after the delimiter stay in the reader for the next call, and end of
				// stream returns null.
				while (!reader.ready())
				{
					try
					{
						Thread.sleep(sleeptime);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				while (true)
				{
					int read = reader.read();
					if (read == -1)
					{
						return null;
					}
					char character = (char) read;
					if ('|' == character)
					{
						return message.toString();
					}
					message.append(character);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (socket instanceof DatagramSocket)
		{
			try
			{
				byte[] buffer = new byte[messageSize];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				((DatagramSocket) socket).receive(packet);
				// Each received packet overwrites remoteAddress with its sender.
				setRemoteAddress(packet.getSocketAddress());

				StringBuilder message = new StringBuilder();
				// Turns bytes into chars one for one and stops at the first '|'.
				for (byte b : buffer) {
					char character = (char) b;
					if ('|' == character) {
						break;
					}
					message.append(character);
				}
				return message.toString();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public boolean isConnected()
	{
		// True whenever a socket object is held; the connection itself is not queried.
		return socket != null;
	}

	public void close()
	{
		if (socket instanceof Socket)
		{
			try
			{
				((Socket) socket).close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (socket instanceof DatagramSocket)
		{
		}
	}

	public void setPlayer(AbstractPlayer player)
	{
		this.player = player;
	}
	
	/**
	 * Only datagram reads use a fixed buffer, so other sockets ignore the call.
	 */
	public void setMessageSize(int messageSize)
	{
		if(getSocket() instanceof DatagramSocket)
			this.messageSize = messageSize;
	}
}
