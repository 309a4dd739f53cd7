// Stand-in for a player library internal: only the members this app's code touches.
package app.player;

import android.content.Context;

import app.media.SessionHolder;

public final class ExoPlayerImpl {
    public Context context;
    public final SessionHolder sessionHolder = new SessionHolder();
}
