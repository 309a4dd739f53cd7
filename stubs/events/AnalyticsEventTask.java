// Stand-in for a player library internal: only the members this app's code touches.
package events;

import engine.PlayerLock;
import stats.EventTime;

public final class AnalyticsEventTask {
    public final EventTime eventTime;
    public final PlayerLock lock;
    public final int kind;

    public AnalyticsEventTask(EventTime eventTime, PlayerLock lock, int kind) {
        this.eventTime = eventTime;
        this.lock = lock;
        this.kind = kind;
    }
}
