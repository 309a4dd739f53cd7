// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import media.MediaItem;

public final class PlayerMessageTask {
    public final MediaItem item;

    public PlayerMessageTask(MediaItem item) {
        this.item = item;
    }
}
