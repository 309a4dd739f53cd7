// Stand-in for a task library internal: only the members this app's code touches.
package executors;

import android.os.StrictMode;

public final class PriorityTask {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
