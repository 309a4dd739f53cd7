// Stand-in for a task library internal: only the members this app's code touches.
package app.work;

import app.async.AsyncHolder;

public final class AnalyticsEventTask {
    public AnalyticsEventTask(int kind, AsyncHolder holder) {
    }
}
