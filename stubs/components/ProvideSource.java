// Stand-in for a task library internal: only the members this app's code touches.
package components;

import stats.ListenerEvent;

public final class ProvideSource {
    public static final Object UNSET = new Object();

    public Object state = UNSET;
    public ListenerEvent listener;
}
