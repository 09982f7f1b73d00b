/*
 * Encodes and decodes the text format: action prefix, ':', an optional sender id followed by '@',
 * value groups split by ';', values within a group split by ',', and a closing '|'. createMessage
 * and parseMessage are not exact inverses, since parsing leaves the sender prefix and the '|'
 * inside the values.
 */
package server.framework.network.parser;

import server.framework.models.AbstractPlayer;

public class StringParser implements MessageParser<String> {

    public static final int MAXIMUM_MESSAGE_SIZE = 64;
    private static final char SEP_ACTION = ':';
    private static final char SEP_SENDER = '@';
    private static final char SEP_VALUEPAIR = ';';
    private static final char SEP_VALUE = ',';
    private static final char END_OF_MESSAGE = '|';


    @Override
    public String createMessage(Action action, Object[][] values, AbstractPlayer sender) {
        String message = action.getName() + SEP_ACTION + getSenderString(sender);

        if (values != null && values.length > 0) {
            for (Object[] component : values) {
                for (Object attribute : component) {
                    message += attribute.toString() + SEP_VALUE;
                }
                // Each attribute is followed by ',', so the group's last ',' becomes ';'. Example:
                // POS with sender 3 and {{1,2},{5,6}} gives "POS:3@1,2;5,6|" once the step below
                // drops the trailing ';'.
                message = changeLastLetter(message, SEP_VALUEPAIR);
            }
            message = message.substring(0, message.length() - 1);
        }
        message += END_OF_MESSAGE;

        return message;

    }

    @Override
    public ActionPair parseMessage(String message) {
        try {
            int actionSeparator = message.indexOf(SEP_ACTION);
            // A missing ':' makes indexOf return -1 and substring throw, which the catch below
            // handles; an unknown prefix gives a null action. Parsing "POS:1,2;5,6|" gives the
            // rows [1, 2] and [5, 6|].
            Action action = Action.getActionObject(message.substring(0, actionSeparator));
            String[] components = message.substring(actionSeparator + 1).split(Character.toString(SEP_VALUEPAIR));
            String[][] values = new String[components.length][];
            for (int i = 0; i < components.length; i++) {
                values[i] = components[i].split(Character.toString(SEP_VALUE));
            }

            return new ActionPair(action, values);
        } catch (StringIndexOutOfBoundsException e) {
            return new ActionPair(Action.empty_message, null);
        }

    }

    private static String changeLastLetter(String message, char newCharacter) {
        return message.substring(0, message.length() - 1) + newCharacter;
    }

    private static String getSenderString(AbstractPlayer sender) {
        if (sender == null) {
            return "";
        }
        // A null sender leaves out both the id and '@', so ready with no values becomes "RDY:|".
        return Integer.toString(sender.getId()) + SEP_SENDER;
    }

}
