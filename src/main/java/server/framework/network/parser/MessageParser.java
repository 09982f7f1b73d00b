/*
 * Converts between an action with value rows and a message of type T, both ways.
 */
package server.framework.network.parser;

import server.framework.models.AbstractPlayer;

public interface MessageParser<T> {

    public ActionPair parseMessage(T message);

    public T createMessage(Action action, Object[][] values, AbstractPlayer sender);
}
