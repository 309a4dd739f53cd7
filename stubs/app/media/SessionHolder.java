// Stand-in for a player library internal: only the members this app's code touches.
package app.media;

public final class SessionHolder {
    public Integer sessionId;
    public Object handler;
}
