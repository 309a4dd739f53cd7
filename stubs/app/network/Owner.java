// Stand-in for a player library internal: only the members this app's code touches.
package app.network;

public final class Owner {
    public Session session;
}
