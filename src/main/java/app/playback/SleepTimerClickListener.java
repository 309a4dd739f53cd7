/*
 * Starts a sleep timer by posting a StationScrollRunnable in mode 0 to the main handler after the
 * chosen number of minutes, then reports and tracks it.
 */
package app.playback;

import android.view.View;

import com.tellelor.radio.MainActivity;

public final class SleepTimerClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final int minutes;

    public SleepTimerClickListener(MainActivity activity, int minutes) {
        this.activity = activity;
        this.minutes = minutes;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // The long constant keeps the product in long arithmetic; 30 minutes gives 1,800,000 ms.
        // Earlier timers are not removed here, so a second click adds another pending task.
        mainActivity.mainHandler.postDelayed(new StationScrollRunnable(mainActivity, 0), 60000L * this.minutes);
        mainActivity.statusText.setText("Sleep timer set for " + this.minutes + " minutes.");
        mainActivity.trackEvent("sleep_timer", mainActivity.currentTrackId, String.valueOf(this.minutes));
    }
}
