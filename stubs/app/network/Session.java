// Stand-in for a player library internal: only the members this app's code touches.
package app.network;

import android.content.Context;

public final class Session {
    public int state;
    public boolean active;
    public String countryCode;
    public Context context;
    public long type;
    public Object clock;
    public int count;
    public long lastElapsed;
    public long accumulated;
    public long elapsedTotal;
    public long pendingBytes;
    public final Window tracker = new Window();

    public long mapType(int state) {
        return 0L;
    }

    public void report(int elapsedMs, long bytes, long type) {
    }
}
