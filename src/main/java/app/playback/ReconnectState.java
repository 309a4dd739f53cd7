package app.playback;

/**
 * Plain mutable holder; both fields start at zero.
 */
public final class ReconnectState {
    public int attempts;
    public long lastAttemptTime;

    public void reset() { attempts = 0; lastAttemptTime = -1L; }
}
