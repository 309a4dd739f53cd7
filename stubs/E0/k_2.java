// Stand-in for a services library internal: only the members this app's code touches.
package E0;

public final class k_2 {
    public D0.a_2 b;

    public void h() {
    }
}
