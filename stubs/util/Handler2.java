// Stand-in for a player library internal: only the members this app's code touches.
package util;

import android.os.Handler;

public final class Handler2 {
    public Handler looperHandler;

    public boolean post(Runnable runnable) {
        return looperHandler.post(runnable);
    }
}
