/*
 * Saves a toggled setting under its preference key and reports the new state; for example, label
 * Light show with checked false gives "Light show disabled". Light-show changes refresh the
 * animations. Quality, low-data and buffer changes send a refresh-settings action to the player
 * service, which is asked to rebuild the player only when the buffer setting changed. Every toggle
 * is tracked as key=value.
 */
package app.playback;

import android.content.Intent;
import android.widget.CompoundButton;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public final String key;

    public final String label;

    public SettingToggleListener(MainActivity activity, String key, String label) {
        this.activity = activity;
        this.key = key;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity activity = this.activity;
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once.
        activity.prefs.edit().putBoolean(key, checked).apply();
        activity.statusText.setText(label + (checked ? " enabled" : " disabled"));
        if ("light_show".equals(key)) {
            activity.updateAnimations();
            activity.updateLightShow();
        }
        if ("quality_high".equals(key) || "low_data".equals(key) || "extra_buffer".equals(key)) {
            activity.startService(new Intent(activity, RadioPlayerService.class)
                    .setAction(RadioPlayerService.ACTION_REFRESH_SETTINGS)
                    .putExtra("rebuild_player", "extra_buffer".equals(key)));
        }
        activity.trackEvent("setting_toggle", activity.currentTrackId, key + "=" + checked);
    }
}
