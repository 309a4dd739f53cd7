// Stand-in for a player library internal: only the members this app's code touches.
package app.progress;

public final class ProgressTracker {
    public long elapsed;
    public final Holder holder = new Holder();

    public static final class Holder {
        public Object config;
    }
}
