// Stand-in for a player library internal: only the members this app's code touches.
package o;

public final class d_2 {
    public Attributes d;
    public int command;
    public int focusState;
    public boolean abandoned;

    public static final class Attributes {
        public int a;
    }

    public void a() {
        abandoned = true;
    }

    public void b(int command) {
        this.command = command;
    }

    public void c(int focusState) {
        this.focusState = focusState;
    }
}
