// Stand-in for a player library internal: only the members this app's code touches.
package util;

public final class SessionCallback implements Runnable {
    public SessionCallback(SessionHolder holder, Object value, int kind) {
    }

    @Override
    public void run() {
    }
}
