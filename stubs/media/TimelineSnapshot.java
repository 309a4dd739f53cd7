// Stand-in for a player library internal: only the members this app's code touches.
package media;

import androidx.media3.common.Timeline.Period;

public class TimelineSnapshot {
    public boolean isEmpty() {
        return true;
    }

    public Period getPeriodByUid(Object uid, Period period) {
        return period;
    }
}
