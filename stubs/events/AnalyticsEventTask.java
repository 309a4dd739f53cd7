// Stand-in for a player library internal: only the members this app's code touches.
package events;

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import engine.PlayerLock;

public final class AnalyticsEventTask {
    public AnalyticsEventTask(EventTime eventTime, PlayerLock lock, int kind) {
    }
}
