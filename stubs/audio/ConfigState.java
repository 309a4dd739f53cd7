// Stand-in for a player library internal: only the members this app's code touches.
package audio;

import app.dispatch.PlayerHost;

public final class ConfigState {
    public PlayerHost playerHost;
}
