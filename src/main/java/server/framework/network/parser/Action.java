package server.framework.network.parser;

/**
 * Enum containing all the different actions that may be parsed by the game. Each is associated with a prefix string
 * that identifies the action. By using getActionObject() the Action object matching any given prefix string can be
 * retrieved.
 */
public enum Action {
    player("PLR"),
    alive_request("ARQ"),
    position("POS"),
    ready("RDY"),
    start("STA"),
    disconnect("DIS"),
    score("SCR"),
    setting_changed("SET"),
    session_selected("SES"),
    game_over("GAM"),
    setting_list("STL"),
    session_list("SSL"),
    team("TEA"),
    empty_message(""),
    trap_added("TRA"),
    powerup_added("PUA"),
    powerup_removed("PUR"),
    powerup_inactive("PIN"),
    force("FRC");

    private final String name;

    Action(String action) {
        name = action;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan over all values; returns null for an unknown prefix, and the empty string maps
     * to empty_message.
     */
    public static Action getActionObject(String name) {
        for (Action action : Action.values()) {
            if (action.getName().equals(name)) {
                return action;
            }
        }
        return null;
    }
}
