// Stand-in for a player library internal: only the members this app's code touches.
package g;

import android.util.Log;

public final class a_2 {
    public static String a(int value, String prefix) {
        return prefix + value;
    }

    public static void e(int value, String prefix, String tag) {
        Log.w(tag, a(value, prefix));
    }
}
