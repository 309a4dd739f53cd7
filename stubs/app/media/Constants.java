// Stand-in for a player library internal: only the members this app's code touches.
package app.media;

public final class Constants {
    public static String tag;
}
