/*
 * Routes one button tap to a MainActivity action chosen by kind: 0 flips the stored car_mode flag
 * and relabels the Button given as payload, 1 switches station mode from a two-string option, 2
 * downloads an update from a Uri, and any other value opens the supportUrl of a JSON payload.
 */
package app.playback;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.tellelor.radio.MainActivity;

import org.json.JSONObject;

public final class ModeClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * The payload's type depends on kind, and onClick casts it without checking, so a mismatched
     * pair throws ClassCastException.
     */
    public final Object payload;

    public ModeClickListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        MainActivity a = this.activity;
        switch (kind) {
            case 0 -> {
                boolean enabled = !a.prefs.getBoolean("car_mode", false);
                a.prefs.edit().putBoolean("car_mode", enabled).apply();
                ((Button) payload).setText(enabled ? "Turn Off Car Mode" : "Turn On Car Mode");
                a.statusText.setText(enabled ? "Car Mode enabled." : "Car Mode disabled.");
                a.trackEvent("setting_toggle", a.currentTrackId, "car_mode=" + enabled);
            }
            case 1 -> {
                // option[1] is the first argument to switchMode and is also the value
                // isSubscriberMode tests; option[0] is the second argument.
                String[] option = (String[]) payload;
                a.switchMode(option[1], option[0], MainActivity.isSubscriberMode(option[1]));
            }
            case 2 -> a.downloadUpdate((Uri) payload);
            default -> a.openUrl(((JSONObject) payload).optString(
                    "supportUrl", "https://station.example/radio"));
        }
    }
}
