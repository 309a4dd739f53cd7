// Stand-in for a player library internal: only the members this app's code touches.
package media;

public final class PeriodHolder {
    public long positionInWindowUs;
}
