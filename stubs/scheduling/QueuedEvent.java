// Stand-in for an event transport library internal: only the members this app's code touches.
package scheduling;

import transport.EventSource;

public final class QueuedEvent {
    public QueuedEvent(long dueTimestamp, EventSource source) {
    }
}
