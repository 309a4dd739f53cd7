// Stand-in for a player library internal: only the members this app's code touches.
package util;

public interface ListenerDispatcher {
    void dispatch(Object event);
}
