// Stand-in for a player library internal: only the members this app's code touches.
package stats;

import mediasource.MediaPeriodId;

public final class AnalyticsCollector {
    public final Queue queue = new Queue();

    public static final class Queue {
        public Object periodId;
    }

    public EventTime generateEventTime(MediaPeriodId periodId) {
        return new EventTime(periodId);
    }

    public void notifyListeners(EventTime eventTime, int eventFlag, Object event) {
    }
}
