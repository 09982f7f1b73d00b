/*
 * Adds 2 to the player's speed on activate and subtracts 2 on deactivate, so a matched pair leaves
 * speed unchanged; for example, 0 becomes 2, then 0. Its tag in getAttributes is "SPD".
 */
package server.brickblock.objects;

import server.brickblock.fwimpl.BBPlayer;

public class SpeedUp extends Powerup{

    public SpeedUp(int xPos, int yPos, int duration) {
        super(xPos, yPos, duration);
    }

    @Override
    public void activate(BBPlayer player) {
        player.setSpeed(player.getSpeed() + getIncrement());
    }

    @Override
    public void deactivate(BBPlayer player) {
        player.setSpeed(player.getSpeed() - getIncrement());
    }

    @Override
    public Object getAffectedAttribute(BBPlayer player) {
        return player.getSpeed();
    }

    @Override
    public String getName() {
        return "SPD";
    }

	@Override
	public int getIncrement() {
		return 2;
	}
}
