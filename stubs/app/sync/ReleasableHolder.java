// Stand-in for a task library internal: only the members this app's code touches.
package app.sync;

public final class ReleasableHolder {
    public final Object lock = new Object();
    public boolean released;
    public long count;
    public Exception error;

    public void release() {
        released = true;
    }
}
