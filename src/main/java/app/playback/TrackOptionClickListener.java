/*
 * Handles taps on track, search-result, hub-tab and route buttons, reading one string argument
 * according to the action code. A replay action plays a track by id for subscribers, and the
 * others route the argument as a search result, switch the hub tab, open a route or open a
 * section. Any code not matched falls back to opening the argument as a section.
 */
package app.playback;

import android.net.Uri;
import android.view.View;

import com.tellelor.radio.MainActivity;

public final class TrackOptionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;
    public final String argument;

    public TrackOptionClickListener(MainActivity activity, String argument, int action) {
        this.activity = activity;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        String argument = this.argument;
        MainActivity activity = this.activity;
        switch (action) {
      case 0:
        // Non-subscribers are sent to the Subscribe screen and nothing plays; for subscribers, a
        // null or empty id is ignored without a message.
        if (!activity.subscriber) {
          activity.showSectionContent("Subscribe");
          if (activity.statusText != null) {
            activity.statusText.setText("Replay is a subscriber feature.");
          }
        } else if (argument != null && !argument.isEmpty()) {
          String liveUrl = activity.buildStreamUrl(false);
          // The track id is URI-encoded into the path, and the live stream URL from
          // buildStreamUrl(false) is passed along with it.
          activity.startPlayback("https://radio-service.example/radio/tracks/" + Uri.encode(argument), liveUrl);
        }
        break;
      case 1:
        {
          activity.routeSearchResult(argument);
          break;
        }
      case 2:
        {
          activity.routeSearchResult(argument);
          break;
        }
      case 3:
        {
          activity.routeSearchResult(argument);
          break;
        }
      case 4:
        {
                activity.hubTab = argument;
                // "Radio" picks the Radio Hub; any other tab value opens the Stars & Stripes Hub.
                activity.showSectionContent("Radio".equals(argument) ? "Radio Hub" : "Stars & Stripes Hub");
                if (activity.browseSection != null) {
                    // The browse section shows only when home has loaded and settings are closed.
                    activity.browseSection.setVisibility(activity.homeLoaded && !activity.settingsOpen ? View.VISIBLE : View.GONE);
                }
                if (activity.scrollView != null && activity.browseSection != null) {
                    // Posting defers the scroll until after the visibility change above has been
                    // laid out, so browseSection.getTop() reflects the new layout.
                    activity.scrollView.post(new StationScrollRunnable(activity, 2));
                }
                if (activity.statusText != null) {
                    activity.statusText.setText(argument.concat(" category opened."));
                }
                break;
      }
      case 5:
        {
          activity.openRoute(argument);
          break;
        }
      case 6:
        {
          activity.openRoute(argument);
          break;
        }
      default:
        {
          activity.openSection(argument);
          break;
        }
    }
  }
}
