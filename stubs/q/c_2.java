// Stand-in for a player library internal: only the members this app's code touches.
package q;

import android.content.Context;
import android.content.Intent;

public final class c_2 {
    public final Intent intent;
    public final Object i;
    public final Object h;

    public c_2(Intent intent, Object i, Object h) {
        this.intent = intent;
        this.i = i;
        this.h = h;
    }

    public static c_2 b(Context context, Intent intent, Object i, Object h) {
        return new c_2(intent, i, h);
    }
}
