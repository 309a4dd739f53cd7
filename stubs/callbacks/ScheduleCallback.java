// Stand-in for an event transport library internal: only the members this app's code touches.
package callbacks;

public interface ScheduleCallback {
}
