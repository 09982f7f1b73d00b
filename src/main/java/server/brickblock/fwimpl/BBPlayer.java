/*
 * Player that holds collected powerups with their own timeouts and a strength value, deactivating
 * and dropping them once they expire when polled.
 */
package server.brickblock.fwimpl;

import java.util.ArrayList;
import java.util.List;

import server.brickblock.objects.Powerup;
import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractServer;
import server.framework.network.SocketWrapper;
import server.testmodules.TestModule;

public class BBPlayer extends AbstractPlayer
{
	private List<Powerup> powerups = new ArrayList<Powerup>();
	private int strength;

	public BBPlayer(SocketWrapper socket, AbstractServer server, TestModule.TestType testtype)
	{
		super(socket, server, testtype);
	}

	public int getStrength()
	{
		return strength;
	}

	public void setStrength(int strength)
	{
		this.strength = strength;
	}

	public void pickUpPowerup(Powerup powerup)
	{
		// The timeout restarts at pickup, so a powerup lasts its full duration from collection,
		// however long it lay on the field.
		powerup.setTimeout(System.currentTimeMillis() + powerup.getDuration() * 1000);
		powerup.activate(this);
		this.powerups.add(powerup);
	}

	public List<Powerup> getInactivePowerups()
	{
		long currentTime = System.currentTimeMillis();
		List<Powerup> expired = new ArrayList<Powerup>();
		for(Powerup powerup : powerups)
		{
			long timeout = powerup.getTimeout();
			if (currentTime > timeout)
			{
				powerup.deactivate(this);
				expired.add(powerup);
			}
		}
		// Expired powerups are removed after the loop, then returned, so each one is reported
		// once.
		powerups.removeAll(expired);
		return expired;
	}
}
