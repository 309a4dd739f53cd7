// Stand-in for a player library internal: only the members this app's code touches.
package audio;

import app.dispatch.PlayerHost;

public final class ListenerEventTask implements Runnable {
    public ListenerEventTask(PlayerHost host, AudioEvent event, int kind) {
    }

    @Override
    public void run() {
    }
}
