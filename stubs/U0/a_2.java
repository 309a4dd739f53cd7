// Stand-in for a services library internal: only the members this app's code touches.
package U0;

public final class a_2 {
    public final Object a = new Object();
    public int c;
    public String j;

    public boolean b() {
        return c > 0;
    }

    public void d() {
        c--;
    }

    public void e() {
        c = 0;
    }
}
