// Stand-in for a player library internal: only the members this app's code touches.
package k;

public final class a_2 {
    public static <T> T k(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }
}
