/*
 * Pairs a parsed Action with its value rows, one String array per group, in the shape StringParser
 * produces them; toString renders the action name followed by each row, e.g. "position: [1, 2] [5,
 * 6]".
 */
package server.framework.network.parser;

import java.util.Arrays;

public class ActionPair {
    private Action action;
    private String[][] values;


    public ActionPair(Action action, String[][] values) {
        this.action = action;
        this.values = values;
    }

    public Action getAction() {
        return action;
    }

    public String[][] getValues() {
        return values;
    }

    public void setValues(String[][] values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // values is null for the empty_message pair built by StringParser.
        String ret = action + ":";
        if (values != null) {
            for (String[] value : values) {
                ret += " " + Arrays.toString(value);
            }
        }
        return ret;
    }
}
