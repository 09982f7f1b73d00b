/*
 * Game server that creates BrickBlock players and sessions and turns game-specific client messages
 * into session events.
 */
package server.brickblock.fwimpl;

import server.framework.Utils;
import server.framework.models.AbstractServer;
import server.framework.network.SocketWrapper;
import server.framework.network.parser.ActionPair;
import server.framework.threads.Event;
import server.testmodules.TestModule;

public class BBServer extends AbstractServer<BBSession, BBPlayer>
{
	public BBServer(int port,AbstractServer.CommType commType, TestModule.TestType testType)
	{
		super(port,commType, testType);
	}

	@Override
	public boolean notifyAboutSpecialMessageReceived(ActionPair actionPair, BBPlayer sender, BBSession session)
	{
		switch (actionPair.getAction())
		{
		case powerup_added:
			break;
		case powerup_inactive:
			break;
		case powerup_removed:
			// A client reporting a powerup removed is treated as picking it up; only the first
			// value row is forwarded, and false is returned either way.
			if ((sender != null) && (session != null))
			{
				session.notifyAboutEventOccured(Event.powerup_activated, sender, actionPair.getValues()[0]);
			}
			return false;
		case trap_added:
			break;
		case force:
			if (session != null)
			{
				session.notifyAboutEventOccured(Event.push, sender, actionPair.getValues()[0]);
			}
			break;
		// Unknown actions are logged and yield false; the other listed actions yield true, with
		// force also forwarded as a push event when a session exists.
		default:
			Utils.printTimeStampedInfo("Invalid message: " + actionPair, true);
			return false;
		}
		return true;
	}

	@Override
	protected BBPlayer createPlayerInstance(SocketWrapper wrapper, TestModule.TestType testType)
	{
		return new BBPlayer(wrapper, this, testType);
	}

	@Override
	protected BBSession createSessionInstance(TestModule.TestType testtype)
	{
		return new BBSession(this,testtype);
	}
}
