// Stand-in for a player library internal: only the members this app's code touches.
package stats;

import mediasource.MediaPeriodId;

public final class EventTime {
    public final MediaPeriodId periodId;

    public EventTime(MediaPeriodId periodId) {
        this.periodId = periodId;
    }
}
