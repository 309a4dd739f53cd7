// Stand-in for a player library internal: only the members this app's code touches.
package app.media;

import android.os.Handler;

public final class Handler2 {
    public Handler target;

    public boolean post(Runnable runnable) {
        return target.post(runnable);
    }
}
