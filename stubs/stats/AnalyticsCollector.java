// Stand-in for a player library internal: only the members this app's code touches.
package stats;

import android.os.SystemClock;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

/**
 * Builds event times on an empty timeline with zero positions and drops every listener
 * notification, unlike the player library, which uses the current timeline and notifies listeners.
 */
public final class AnalyticsCollector {
    public final Queue queue = new Queue();

    public static final class Queue {
        public Object periodId;
    }

    public EventTime generateEventTime(MediaPeriodId periodId) {
        return new EventTime(SystemClock.elapsedRealtime(), Timeline.EMPTY, 0, periodId, 0, Timeline.EMPTY, 0, periodId, 0, 0);
    }

    public void notifyListeners(EventTime eventTime, int eventFlag, Object event) {
    }
}
