// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

public final class ProbeValue {
    public final int value;

    public ProbeValue(int value) {
        this.value = value;
    }
}
