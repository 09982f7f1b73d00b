/*
 * Contract for a runnable game handler bound to a session: it takes the session through
 * setSession, receives player events, reports readiness and can be stopped.
 */
package server.framework.threads;

import server.framework.models.AbstractPlayer;
import server.framework.models.AbstractSession;

public interface EventHandler<P extends AbstractPlayer, S extends AbstractSession> extends Runnable {
    public void setSession(S session);
    public void fireEventOccured(P player, Event event, Object[] parameters);
    public void checkSettings();
    public void stop();
    public boolean isReady();
}
