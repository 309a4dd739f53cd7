// Stand-in for a player library internal: only the members this app's code touches.
package X0;

public final class G_2 extends E_2 {
    public static final G_2 d = new G_2();
}
