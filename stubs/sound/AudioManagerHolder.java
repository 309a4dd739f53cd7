// Stand-in for a player library internal: only the members this app's code touches.
package sound;

import android.media.AudioManager;

public final class AudioManagerHolder {
    public static AudioManager audioManager;
}
