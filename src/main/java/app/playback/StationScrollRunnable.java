/*
 * Runs one deferred UI step for the main activity, picked by the constructor's integer. The step
 * either pauses playback for the sleep timer, scrolls the page to the top, to the browse section
 * or to just below the radio section, or refreshes now-playing info. Instances are posted to a
 * view so the step runs later on the UI thread.
 */
package app.playback;

import android.content.Intent;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

public final class StationScrollRunnable implements Runnable {
    public final MainActivity activity;
    public final int action;

    public StationScrollRunnable(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
      case 0:
        {
          // Sends the pause action to the player service and clears the local playing flag without
          // waiting for it, so the UI updates at once.
          Intent intent = new Intent(activity, RadioPlayerService.class);
          intent.setAction(RadioPlayerService.ACTION_PAUSE);
          activity.startService(intent);
          activity.playing = false;
          activity.updatePlaybackUi();
          activity.statusText.setText("Sleep timer paused the station.");
          break;
        }
      case 1:
        activity.scrollView.smoothScrollTo(0, 0);
        break;
      case 2:
        // Math.max keeps the scroll target at 0 or above.
        activity.scrollView.smoothScrollTo(0, Math.max(0, activity.browseSection.getTop()));
        break;
      case 3:
        activity.scrollView.smoothScrollTo(0, Math.max(0, activity.radioSection.getBottom()));
        break;
      default:
        {
          activity.refreshNowPlaying();
          break;
        }
    }
  }
}
