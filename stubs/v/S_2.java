// Stand-in for a player library internal: only the members this app's code touches.
package v;

import java.util.ArrayList;
import java.util.List;

public final class S_2 {
    public final List<Y> v_3 = new ArrayList<>();
    public final B0.e_2 o = new B0.e_2();
}
