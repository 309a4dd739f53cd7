// Stand-in for a player library internal: only the members this app's code touches.
package o;

public final class d_2 {
    public Attributes d;

    public static final class Attributes {
        public int a;
    }

    public void a() {
    }

    public void b(int command) {
    }

    public void c(int focusState) {
    }
}
