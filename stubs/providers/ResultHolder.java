// Stand-in for a task library internal: only the members this app's code touches.
package providers;

public final class ResultHolder {
    public Object value;

    public Object get() {
        return value;
    }
}
