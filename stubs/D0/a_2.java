// Stand-in for a services library internal: only the members this app's code touches.
package D0;

public final class a_2 {
    public void e(String reason) {
    }
}
