// Stand-in for an event transport library internal: only the members this app's code touches.
package persistence;

import scheduling.Task;
import synchronization.SectionGuard;

public final class EventQueue implements SectionGuard {
    public synchronized Object runLocked(Task task) {
        return task.runTask();
    }
}
