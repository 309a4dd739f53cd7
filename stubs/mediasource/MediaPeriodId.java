// Stand-in for a player library internal: only the members this app's code touches.
package mediasource;

public final class MediaPeriodId {
    public Object periodUid;
    public int adGroupIndex = -1;

    public boolean isAd() {
        return adGroupIndex != -1;
    }
}
