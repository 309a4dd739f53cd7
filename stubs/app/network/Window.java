// Stand-in for a player library internal: only the members this app's code touches.
package app.network;

import java.util.ArrayList;
import java.util.List;

public final class Window {
    public final List<Object> items = new ArrayList<>();
    public int index = -1;
    public int length;
    public int position;
}
