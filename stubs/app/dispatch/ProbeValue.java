// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

public final class ProbeValue {
    public ProbeValue(int value) {
    }
}
