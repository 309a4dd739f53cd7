// Stand-in for a task library internal: only the members this app's code touches.
package app.events;

import java.util.ArrayList;
import java.util.List;

public final class EventQueue {
    public final List<Object> queued = new ArrayList<>();

    public void enqueue(Object task) {
        queued.add(task);
    }
}
