// Stand-in for a player library internal: only the members this app's code touches.
package q;

public final class f_2 {
    public Object i;
    public Object h;

    public void a(c_2 capabilities) {
    }
}
