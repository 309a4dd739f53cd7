// Stand-in for a player library internal: only the members this app's code touches.
package mediasource;

import selection.TrackSelection;

public interface PlayerListener {
    void onTrackSelection(TrackSelection selection);
}
