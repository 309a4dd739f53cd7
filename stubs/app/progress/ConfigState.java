// Stand-in for a player library internal: only the members this app's code touches.
package app.progress;

public final class ConfigState {
    public boolean refreshNeeded;
}
