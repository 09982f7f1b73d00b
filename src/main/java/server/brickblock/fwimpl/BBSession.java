/*
 * Session that creates a BBEventHandler and passes client events on to it.
 */
package server.brickblock.fwimpl;

import server.framework.models.AbstractServer;
import server.framework.models.AbstractSession;
import server.framework.threads.Event;
import server.testmodules.TestModule;

public class BBSession extends AbstractSession<BBPlayer, BBEventHandler>
{
	public BBSession(AbstractServer<BBSession,BBPlayer> server,TestModule.TestType testtype)
	{
		super(server,testtype);
	}

	@Override
	protected BBEventHandler createEventHandler()
	{
		return new BBEventHandler(this);
	}

	@Override
	public void notifyAboutEventOccured(Event event, BBPlayer sender, Object[] values)
	{
		// Events are ignored while eventHandler is null, for example before the handler has been
		// created.
		if (this.eventHandler != null)
		{
			this.eventHandler.fireEventOccured(sender, event, values);
		}
	}
}
