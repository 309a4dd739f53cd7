// Stand-in for a player library internal: only the members this app's code touches.
package app.media;

import java.lang.ref.WeakReference;

public final class ScanTask {
    public interface Probe {
        int read();
    }

    public WeakReference<Object> ownerRef;
    public Probe probe;
}
