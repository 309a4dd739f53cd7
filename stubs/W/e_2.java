// Stand-in for a player library internal: only the members this app's code touches.
package W;

public final class e_2 {
    public final int a;
    public final boolean b;

    public e_2(int a, boolean b) {
        this.a = a;
        this.b = b;
    }
}
