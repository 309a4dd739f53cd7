// Stand-in for a player library internal: only the members this app's code touches.
package stats;

import mediasource.MediaPeriodId;

public final class EventTime {
    public EventTime(MediaPeriodId periodId) {
    }
}
