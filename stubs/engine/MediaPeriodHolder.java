// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import media.TimelineSnapshot;

public final class MediaPeriodHolder {
    public TimelineSnapshot timeline;
}
