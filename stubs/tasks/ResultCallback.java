// Stand-in for a task library internal: only the members this app's code touches.
package tasks;

public interface ResultCallback {
    void onTokenReceived(Object value);
}
