// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import media.MediaItem;

public final class PlayerMessageTask {
    public PlayerMessageTask(MediaItem item) {
    }
}
