// Stand-in for a player library internal: only the members this app's code touches.
package v;

public final class Y {
    public y1.c_2 h_3;
    public Object e;
    public Object g;

    public void l(boolean value) {
    }
}
