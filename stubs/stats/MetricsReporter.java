// Stand-in for a player library internal: only the members this app's code touches.
package stats;

import android.media.metrics.PlaybackSession;

public final class MetricsReporter {
    public PlaybackSession session;
}
