// Stand-in for a player library internal: only the members this app's code touches.
package media;

import java.util.HashMap;
import java.util.Map;

public class TimelineSnapshot {
    public final Map<Object, Long> durationsByUid = new HashMap<>();

    public boolean isEmpty() {
        return durationsByUid.isEmpty();
    }

    public PeriodHolder getPeriodByUid(Object uid, PeriodHolder period) {
        period.durationUs = durationsByUid.get(uid);
        return period;
    }
}
