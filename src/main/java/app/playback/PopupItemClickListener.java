/*
 * Handles taps for two kinds of popup control, chosen by the constructor used. A sound-profile
 * choice saves the profile key to preferences and starts the player service with the
 * refresh-settings action. An overflow-menu item closes its popup, then either signs out, routes
 * to a named screen or opens a section. All state is held in final fields set once, and the
 * activity supplies the preferences, status text and navigation.
 */
package app.playback;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

public final class PopupItemClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: the menu-item constructor sets 1 and the sound-profile
     * constructor sets 0, so the default branch always means a menu item.
     */
    public final int action;
    public final Object extra;
    public final MainActivity activity;
    public final String label;

    /**
     * Menu-item form: extra holds the popup to dismiss and label is the item text that the click
     * dispatches on.
     */
    public PopupItemClickListener(MainActivity activity, PopupWindow popupWindow, String label) {
        this.action = 1;
        this.activity = activity;
        this.extra = popupWindow;
        this.label = label;
    }

    /**
     * Sound-profile form: label holds the key stored in preferences and extra the display name
     * shown in the status text.
     */
    public PopupItemClickListener(MainActivity activity, String profileKey, String profileName) {
        this.action = 0;
        this.activity = activity;
        this.label = profileKey;
        this.extra = profileName;
    }

    @Override
    public final void onClick(View v) {
        String label = this.label;
        Object extra = this.extra;
        MainActivity activity = this.activity;
        switch (action) {
      case 0:
        {
          activity.prefs.edit().putString("equalizer_profile", label).apply();
          // The preference is written with apply before the service is started, so the in-memory
          // value already holds the new key when the refresh action arrives. The change is then
          // reported and tracked against the current track id.
          activity.startService(new Intent(activity, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_REFRESH_SETTINGS));
          activity.statusText.setText((String) extra + " sound profile enabled");
          activity.trackEvent("sound_profile", activity.currentTrackId, label);
          break;
        }
      default:
        {
          ((PopupWindow) extra).dismiss();
          // The popup is dismissed first, before any navigation. "Sign Out" logs out, the listed
          // labels go through routeSearchResult, and any other label, such as "Staff" from the
          // overflow menu, opens as section content.
          if ("Sign Out".equals(label)) {
            activity.logout();
          } else if ("Live Station".equals(label) || "Radio Hub".equals(label) || "Stars & Stripes Hub".equals(label)
                  || "Aether Panel".equals(label) || "Stations & Modes".equals(label) || "Subscribe".equals(label)
                  || "Browse Radio".equals(label) || "Request a Song".equals(label) || "Library".equals(label)
                  || "Favorites".equals(label) || "Recently Played".equals(label) || "Notifications".equals(label)
                  || "Car Mode".equals(label) || "App Updates".equals(label) || "Account".equals(label)
                  || "Terms of Service".equals(label) || "Privacy Policy".equals(label) || "Settings".equals(label)) {
            activity.routeSearchResult(label);
          } else {
            activity.showSectionContent(label);
          }
          break;
        }
    }
  }
}
