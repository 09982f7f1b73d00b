/*
 * A map pickup that temporarily changes one player attribute: each subclass adds getIncrement in
 * activate and subtracts the same amount in deactivate, so calling them as a pair restores the old
 * value. getAttributes turns a powerup into strings. The timeout is only stored here, for the
 * caller to set and read.
 */
package server.brickblock.objects;

import server.brickblock.fwimpl.BBPlayer;

public abstract class Powerup {
	
    public static final int DEFAULT_SIZE = 10;
    public static final int DEFAULT_DURATION_SECS = 10;
	
    private int xPos, yPos;
    private int duration;
    private long timeout;
	
    protected Powerup(int xPos, int yPos, int duration) {
        setPosition(xPos, yPos);
        this.duration = duration;
    }
	
    public void setPosition(int xPos, int yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }
	
    /**
     * Returns a new array each time, so changing it does not move the powerup.
     */
    public int[] getPosition() {
        return new int[]{xPos, yPos};
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public abstract void activate(BBPlayer player);
    public abstract void deactivate(BBPlayer player);
    public abstract Object getAffectedAttribute(BBPlayer player);
    
    /**
     * Order is name, x, y, increment; for example, a SizeUp at (3, 4) gives {"SIZ", "3", "4",
     * "5"}.
     */
    public String[] getAttributes() {
    	return new String[]{
    			getName(),
    			Integer.toString(getPosition()[0]),
    			Integer.toString(getPosition()[1]),
    			Integer.toString(getIncrement())
    		};
    }
    
    public abstract String getName();

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

    public abstract int getIncrement();
}
