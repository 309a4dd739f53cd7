// Stand-in for a player library internal: only the members this app's code touches.
package audio;

import java.util.concurrent.ExecutorService;

public final class ProgressTracker {
    public static final Object releaseLock = new Object();
    public static int pendingReleases;
    public static ExecutorService releaseExecutor;
}
