// Stand-in for a task library internal: only the members this app's code touches.
package app.async;

public final class AsyncHolder {
    public Object queue;
}
