// Stand-in for a player library internal: only the members this app's code touches.
package events;

import engine.PlayerLock;
import stats.EventTime;

public final class AnalyticsEventTask {
    public AnalyticsEventTask(EventTime eventTime, PlayerLock lock, int kind) {
    }
}
