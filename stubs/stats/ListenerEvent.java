// Stand-in for a player library internal: only the members this app's code touches.
package stats;

public final class ListenerEvent {
    public ListenerEvent(int kind) {
    }
}
