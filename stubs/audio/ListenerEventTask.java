// Stand-in for a player library internal: only the members this app's code touches.
package audio;

import app.dispatch.PlayerHost;

public final class ListenerEventTask implements Runnable {
    public final PlayerHost host;
    public final AudioEvent event;
    public final int kind;

    public ListenerEventTask(PlayerHost host, AudioEvent event, int kind) {
        this.host = host;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        host.events.add(event);
    }
}
