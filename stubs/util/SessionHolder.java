// Stand-in for a player library internal: only the members this app's code touches.
package util;

public final class SessionHolder {
    public Object value;
    public Object handler;
}
