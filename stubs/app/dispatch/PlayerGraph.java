// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

public final class PlayerGraph {
    public PlayerGraph(PlayerGraphSource source, k.u_2 bandwidthMeter) {
    }
}
