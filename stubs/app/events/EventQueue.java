// Stand-in for a task library internal: only the members this app's code touches.
package app.events;

public final class EventQueue {
    public void enqueue(Object task) {
    }
}
