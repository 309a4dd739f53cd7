package app.playback;

import android.view.View;

import com.tellelor.radio.MainActivity;

/**
 * Switches the station mode for one item when clicked.
 */
public final class ModeSwitchClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String mode;
    public final String referenceId;
    public final boolean subscriberOnly;

    public ModeSwitchClickListener(MainActivity activity, String mode, String referenceId,
            boolean subscriberOnly) {
        this.activity = activity;
        this.mode = mode;
        this.referenceId = referenceId;
        this.subscriberOnly = subscriberOnly;
    }

    @Override
    public final void onClick(View view) {
        activity.switchMode(mode, referenceId, subscriberOnly);
    }
}
