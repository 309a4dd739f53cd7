// Stand-in for a player library internal: only the members this app's code touches.
package app.network;

import android.content.Context;
import android.util.SparseLongArray;

import java.util.ArrayList;
import java.util.List;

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
    public final SparseLongArray typeValues = new SparseLongArray();
    public final List<long[]> reports = new ArrayList<>();

    public long mapType(int state) {
        return typeValues.get(state);
    }

    public void report(int elapsedMs, long bytes, long type) {
        reports.add(new long[] { elapsedMs, bytes, type });
    }
}
