// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import media.TimelineSnapshot;
import mediasource.MediaPeriodId;

public final class PlaybackPosition {
    public TimelineSnapshot timeline;
    public MediaPeriodId periodId;
    public long positionUs;
    public long requestedPositionUs;
}
