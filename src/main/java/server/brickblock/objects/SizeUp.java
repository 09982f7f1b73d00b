/*
 * Adds 5 to the player's size on activate and removes 5 on deactivate; for example, size 10
 * becomes 15, then 10 again. Its tag in getAttributes is "SIZ".
 */
package server.brickblock.objects;

import server.brickblock.fwimpl.BBPlayer;

public class SizeUp extends Powerup {

	public SizeUp(int xPos, int yPos, int duration) {
		super(xPos, yPos, duration);
	}

	@Override
	public void activate(BBPlayer player) {
		player.setSize(player.getSize() + getIncrement());
	}

	@Override
	public void deactivate(BBPlayer player) {
		player.setSize(player.getSize() - getIncrement());
	}

	@Override
	public Object getAffectedAttribute(BBPlayer player) {
		return player.getSize();
	}

	@Override
	public String getName() {
		return "SIZ";
	}

	@Override
	public int getIncrement() {
		return 5;
	}
	
}
