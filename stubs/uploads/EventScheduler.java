// Stand-in for an event transport library internal: only the members this app's code touches.
package uploads;

public final class EventScheduler {
    public interface Clock {
        long getTime();
    }

    public Clock clock = System::currentTimeMillis;
    public Object queue;
}
