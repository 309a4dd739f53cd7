// Stand-in for a player library internal: only the members this app's code touches.
package app.dispatch;

import java.util.ArrayList;
import java.util.List;

import media.MediaItem;

public final class PlayerController {
    public final Session session = new Session();
    public final Dispatcher dispatcher = new Dispatcher();

    public static final class Session {
        public boolean paused;
        public boolean stopped;

        public void pause() { paused = true; }

        public void resume() { paused = false; }

        public void stop() { stopped = true; }
    }

    public static final class Dispatcher {
        public final List<MediaItem> handled = new ArrayList<>();

        public void handle(MediaItem item) { handled.add(item); }
    }
}
