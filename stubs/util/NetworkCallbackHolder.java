// Stand-in for a player library internal: only the members this app's code touches.
package util;

import java.util.concurrent.Executor;

public class NetworkCallbackHolder extends k.r_2 {
    public Executor executor;

    public void update(int networkType) {
    }
}
