// Stand-in for a services library internal: only the members this app's code touches.
package y1;

public final class c_2 {
    public Object c;

    public void D(Object listener) {
    }
}
