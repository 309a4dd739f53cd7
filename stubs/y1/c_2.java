// Stand-in for a services library internal: only the members this app's code touches.
package y1;

import java.util.ArrayList;
import java.util.List;

public final class c_2 {
    public Object c;
    public final List<Object> listeners = new ArrayList<>();

    public void D(Object listener) {
        listeners.remove(listener);
    }
}
