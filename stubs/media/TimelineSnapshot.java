// Stand-in for a player library internal: only the members this app's code touches.
package media;

public class TimelineSnapshot {
    public boolean isEmpty() {
        return true;
    }

    public PeriodHolder getPeriodByUid(Object uid, PeriodHolder period) {
        return period;
    }
}
