// Stand-in for a player library internal: only the members this app's code touches.
package util;

public final class Constants {
    public static String tag;
}
