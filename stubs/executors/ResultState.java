// Stand-in for a task library internal: only the members this app's code touches.
package executors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ResultState {
    public volatile Object value;
    public final List<Runnable> listeners = new CopyOnWriteArrayList<>();
}
