// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

import android.os.Handler;

import engine.PlayerState;

public final class PlayerHost {
    public PlayerState state;
    public Handler handler;
}
