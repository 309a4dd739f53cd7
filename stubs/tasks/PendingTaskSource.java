// Stand-in for a task library internal: only the members this app's code touches.
package tasks;

public final class PendingTaskSource {
    public final ResultCallback callback;
    public final CompletionSource completionSource = new CompletionSource();

    public PendingTaskSource(ResultCallback callback) {
        this.callback = callback;
    }

    public void complete(Object value) {
        completionSource.c(value);
        callback.onTokenReceived(value);
    }
}
