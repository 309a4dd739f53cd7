// Stand-in for an event transport library internal: only the members this app's code touches.
package scheduling;

public final class EventQueue {
    public void record(QueuedEvent event) {
    }
}
