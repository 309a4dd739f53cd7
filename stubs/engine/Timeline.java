// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import media.TimelineSnapshot;

public class Timeline extends TimelineSnapshot {
    public TimelineSnapshot[] periods = new TimelineSnapshot[0];
}
