// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import audio.AudioEvent;
import engine.PlayerState;

public final class PlayerHost {
    public PlayerState state;
    public Handler handler;
    public final List<AudioEvent> events = new ArrayList<>();
}
