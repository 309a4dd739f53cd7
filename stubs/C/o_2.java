// Stand-in for a player library internal: only the members this app's code touches.
package C;

public final class o_2 {
    public void a() {
    }
}
