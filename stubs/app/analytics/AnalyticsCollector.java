// Stand-in for a player library internal: only the members this app's code touches.
package app.analytics;

import android.os.SystemClock;

public final class AnalyticsCollector {
    public final Pending handler = new Pending();

    public static final class Pending {
        public void flush() {
        }
    }

    public long eventTime() {
        return SystemClock.elapsedRealtime();
    }

    public void notifyListeners(long eventTime, int eventFlag, ListenerEvent event) {
    }
}
