// Stand-in for a player library internal: only the members this app's code touches.
package app.analytics;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsCollector {
    public final Pending handler = new Pending();

    public static final class Pending {
        public final List<ListenerEvent> events = new ArrayList<>();
        public final List<ListenerEvent> sent = new ArrayList<>();

        public void flush() {
            sent.addAll(events);
            events.clear();
        }
    }

    public long eventTime() {
        return SystemClock.elapsedRealtime();
    }

    public void notifyListeners(long eventTime, int eventFlag, ListenerEvent event) {
        handler.events.add(event);
    }
}
