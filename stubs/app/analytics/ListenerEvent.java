// Stand-in for a player library internal: only the members this app's code touches.
package app.analytics;

public final class ListenerEvent {
    public ListenerEvent(int kind) {
    }
}
