// Stand-in for a player library internal: only the members this app's code touches.
package app.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;

public final class AudioManagerHolder {
    public static String toCountry(String code) {
        return code.toUpperCase(Locale.US);
    }

    public static AudioManager forContext(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
