// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import android.os.Handler;

public final class MessageHandler {
    public Handler handler;

    public void sendMessage(int what, Object payload) {
        handler.obtainMessage(what, payload).sendToTarget();
    }
}
