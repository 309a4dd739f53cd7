// Stand-in for a task library internal: only the members this app's code touches.
package app.work;

import app.async.AsyncHolder;

public final class AnalyticsEventTask {
    public final int kind;
    public final AsyncHolder holder;

    public AnalyticsEventTask(int kind, AsyncHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }
}
