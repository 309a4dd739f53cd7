/*
 * Holds a reconnect attempt count and a start time; reset() sets them to 0 and -1.
 */
package app.playback;

public final class ReconnectState {
    public int attempts;
    public long playingSince;

    public void reset() { attempts = 0; playingSince = -1L; }
}
