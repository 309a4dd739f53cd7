// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import androidx.media3.common.MediaItem;

public final class PlayerMessageTask {
    public PlayerMessageTask(MediaItem item) {
    }
}
