/*
 * Slider listener that acts only on user moves. It stores the volume as a fraction in MainActivity
 * and in its preferences, shows the percentage, and sends the value to RadioPlayerService in a
 * startService intent. The touch start and stop callbacks do nothing.
 */
package app.playback;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

/**
 * Persists the volume and sends the new value to the player service as the
 * user moves the slider.
 */
public final class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView volumeLabel;

    public VolumeChangeListener(MainActivity activity, TextView volumeLabel) {
        this.activity = activity;
        this.volumeLabel = volumeLabel;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code with setProgress arrive with fromUser false, so they neither write
        // the preference nor send an intent.
        if (!fromUser) return;
        MainActivity a = activity;
        // Float division: progress 75 gives 0.75, and the label shows "75%".
        a.volume = (float) progress / 100f;
        a.prefs.edit().putFloat("volume", a.volume).apply();
        volumeLabel.setText(progress + "%");
        a.startService(
                new Intent(a, RadioPlayerService.class)
                        .setAction(RadioPlayerService.ACTION_VOLUME)
                        .putExtra(RadioPlayerService.EXTRA_VOLUME, a.volume));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
