// Stand-in for a player library internal: only the members this app's code touches.
package W;

public final class e_2 {
    public e_2(int a, boolean b) {
    }
}
