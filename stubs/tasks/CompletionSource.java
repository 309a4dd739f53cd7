// Stand-in for a task library internal: only the members this app's code touches.
package tasks;

public final class CompletionSource {
    public void c(Object result) {
    }

    public void setException(Exception exception) {
    }
}
