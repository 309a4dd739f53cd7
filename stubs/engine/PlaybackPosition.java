// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import media.TimelineSnapshot;

public final class PlaybackPosition {
    public TimelineSnapshot timeline;
    public MediaPeriodId periodId;
    public long positionUs;
    public long requestedPositionUs;
}
