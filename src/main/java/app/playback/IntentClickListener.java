/*
 * Launches a prepared Intent on click. Mode 0 starts it plainly; any other mode starts it for a
 * result under request code 4412, so the reply reaches the activity's onActivityResult with that
 * code.
 */
package app.playback;

import android.content.Intent;
import android.view.View;

import com.tellelor.radio.MainActivity;

public final class IntentClickListener implements View.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    public final Intent intent;

    public IntentClickListener(MainActivity activity, Intent intent, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        Intent i = this.intent;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                mainActivity.startActivity(i);
                break;
            }
            default: {
                mainActivity.startActivityForResult(i, 4412);
            }
        }
    }
}
