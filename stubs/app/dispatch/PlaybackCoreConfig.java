// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

public final class PlaybackCoreConfig {
    public Object context;
    public Object videoGraphLoader;
    public boolean sticky;
    public Object bandwidthMeter;
    public Object graphSource;
}
