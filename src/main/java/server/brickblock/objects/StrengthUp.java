/*
 * Adds 5 to the player's strength on activate and subtracts 5 on deactivate, so a matched pair
 * restores the value; for example, 3 becomes 8, then 3 again. Its tag in getAttributes is "STR".
 */
package server.brickblock.objects;

import server.brickblock.fwimpl.BBPlayer;

public class StrengthUp extends Powerup {

    public StrengthUp(int xPos, int yPos, int duration) {
        super(xPos, yPos, duration);
    }

    @Override
    public void activate(BBPlayer player) {
        player.setStrength(player.getStrength() + getIncrement());
    }

    @Override
    public void deactivate(BBPlayer player) {
        player.setStrength(player.getStrength() - getIncrement());
    }

    @Override
    public Object getAffectedAttribute(BBPlayer player) {
        return player.getStrength();
    }

    @Override
    public String getName() {
        return "STR";
    }

	@Override
	public int getIncrement() {
		return 5;
	}
    
}
