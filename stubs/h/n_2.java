// Stand-in for a player library internal: only the members this app's code touches.
package h;

public final class n_2 {
    public void a() {
    }
}
