// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

public final class PlayerGraph {
    public final PlayerGraphSource source;
    public final k.u_2 bandwidthMeter;

    public PlayerGraph(PlayerGraphSource source, k.u_2 bandwidthMeter) {
        this.source = source;
        this.bandwidthMeter = bandwidthMeter;
    }
}
