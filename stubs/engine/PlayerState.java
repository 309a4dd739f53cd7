// Stand-in for a player library internal: only the members this app's code touches.
package engine;

public final class PlayerState {
    public ExoPlayerImpl player;
}
