// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

import androidx.media3.common.MediaItem;

public final class PlayerController {
    public final Session session = new Session();
    public final Dispatcher dispatcher = new Dispatcher();

    public static final class Session {
        public void pause() {
        }

        public void resume() {
        }

        public void stop() {
        }
    }

    public static final class Dispatcher {
        public void handle(MediaItem item) {
        }
    }
}
