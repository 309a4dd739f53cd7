// Stand-in for a task library internal: only the members this app's code touches.
package tasks;

public final class CompletionSource {
    public Object result;
    public Exception exception;

    public void c(Object result) {
        this.result = result;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
