// Stand-in for a player library internal: only the members this app's code touches.
package util;

public final class SessionCallback implements Runnable {
    public final SessionHolder holder;
    public final Object value;
    public final int kind;

    public SessionCallback(SessionHolder holder, Object value, int kind) {
        this.holder = holder;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.delivered = value;
    }
}
