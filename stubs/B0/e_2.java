// Stand-in for a player library internal: only the members this app's code touches.
package B0;

public final class e_2 {
    public Object d_3;
    public Object f;
}
