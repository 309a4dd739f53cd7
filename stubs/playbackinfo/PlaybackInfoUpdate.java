// Stand-in for a player library internal: only the members this app's code touches.
package playbackinfo;

import engine.PlaybackPosition;

public final class PlaybackInfoUpdate {
    public int operations;
    public boolean hasPositionDiscontinuity;
    public long discontinuityPositionUs;
    public PlaybackPosition playbackInfo;
}
