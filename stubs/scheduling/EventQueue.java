// Stand-in for an event transport library internal: only the members this app's code touches.
package scheduling;

import java.util.ArrayList;
import java.util.List;

public final class EventQueue {
    public final List<QueuedEvent> events = new ArrayList<>();

    public void record(QueuedEvent event) {
        events.add(event);
    }
}
