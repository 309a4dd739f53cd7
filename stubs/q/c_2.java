// Stand-in for a player library internal: only the members this app's code touches.
package q;

import android.content.Context;
import android.content.Intent;

public final class c_2 {
    public c_2(Intent intent, Object i, Object h) {
    }

    public static c_2 b(Context context, Intent intent, Object i, Object h) {
        return new c_2(intent, i, h);
    }
}
