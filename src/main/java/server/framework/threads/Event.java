/*
 * Names the game events that an EventHandler receives through fireEventOccured.
 */
package server.framework.threads;

public enum Event {
    join, score, push, powerup_activated
}
