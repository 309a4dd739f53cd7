// Stand-in for a player library internal: only the members this app's code touches.
package app.analytics;

public final class ListenerEvent {
    public final int kind;

    public ListenerEvent(int kind) {
        this.kind = kind;
    }
}
