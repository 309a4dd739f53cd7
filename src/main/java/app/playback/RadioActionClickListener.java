/*
 * Dispatches the toolbar, player, account and admin buttons of the main activity, one listener
 * instance per button, with the constructor's integer picking the behaviour. Most branches open a
 * web page through the activity, post JSON with a StationResponseHandler that receives the reply,
 * or change activity fields and views directly. Input comes from the activity's text fields and
 * preferences, and results are reported through statusText or profileStatus. Any action value
 * outside 0 to 28 builds the delete-account dialog.
 */
package app.playback;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellelor.radio.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class RadioActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Fixed at construction. Values 0 to 28 map to the cases below, and every other value falls
     * through to the delete-account dialog.
     */
    public final int action;

    public RadioActionClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (action) {
      case 0:
        {
          activity.openUrl("https://play.google.com/store/apps/details?id=com.tellelor.radio");
          break;
        }
      case 1:
        {
          activity.openUrl("https://play.google.com/store/apps/details?id=com.tellelor.radio");
          break;
        }
      case 2:
        {
          // Sends an empty JSON body; the outcome is reported by the handler, not here.
          activity.postJson("https://radio-service.example/api/admin/radio/skip", new JSONObject(), new StationResponseHandler(activity, 6));
          break;
        }
      case 3:
        {
          // An empty track id means nothing is loaded, so no request is built.
          if (activity.currentTrackId.isEmpty()) {
            activity.statusText.setText("No current track to disable.");
          } else {
            try {
              JSONObject payload = new JSONObject();
              payload.put("status", "disabled");
              String trackUrl = "https://radio-service.example/api/admin/radio/tracks/" + activity.currentTrackId;
              StationResponseHandler handler = new StationResponseHandler(activity, 9);
              // Uses JsonRequestTask directly on a new thread so that the method can be PATCH
              // rather than going through postJson.
              new Thread(new JsonRequestTask(activity, trackUrl, "PATCH", payload, handler)).start();
            } catch (Exception error) {
              // JSON errors are ignored here
            }
          }
          break;
        }
      case 4:
        {
          activity.openUrl("https://radio-service.example/admin");
          break;
        }
      case 5:
        {
          activity.openUrl("https://play.google.com/store/apps/details?id=com.tellelor.radio");
          break;
        }
      case 6:
        {
          activity.openUrl("https://radio-service.example/store?view=updates#updates");
          break;
        }
      case 7:
        {
          activity.openUrl("https://radio-service.example/fivem-script-subscriptions");
          break;
        }
      case 8:
        {
          activity.openUrl("https://radio-service.example/customer.html#downloads");
          break;
        }
      case 9:
        {
          // Only the song title is required. Artist, requester name and dedication are sent
          // trimmed and may be empty strings.
          String song = activity.songField.getText().toString().trim();
          if (song.isEmpty()) {
            activity.statusText.setText("Add a song title first.");
          } else {
            try {
              JSONObject payload = new JSONObject();
              payload.put("song", song);
              payload.put("artist", activity.artistField.getText().toString().trim());
              payload.put("name", activity.requesterNameField.getText().toString().trim());
              payload.put("dedication", activity.dedicationField.getText().toString().trim());
              // The event is recorded with the current track id and song title before the post is
              // started.
              activity.trackEvent("request_submit", activity.currentTrackId, song);
              activity.postJson("https://radio-service.example/api/radio/request", payload, new StationResponseHandler(activity, 7));
            } catch (Exception error) {
              activity.statusText.setText("Request failed: " + error.getMessage());
            }
          }
          break;
        }
      case 10:
        {
          // Prefer the Waze app, fall back to the browser
          try {
            Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?utm_source=example_radio"));
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // app is absent, which triggers the browser fallback below.
            wazeIntent.setPackage("com.waze");
            activity.startActivity(wazeIntent);
          } catch (ActivityNotFoundException error) {
            activity.openUrl("https://waze.com/ul?utm_source=example_radio");
          }
          break;
        }
      case 11:
        {
          // Prefer the Google Maps app, fall back to the browser
          try {
            // A geo URI with 0,0 and a query asks the maps app to run a search; the coordinates
            // are not a real location.
            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Google+Maps"));
            mapsIntent.setPackage("com.google.android.apps.maps");
            activity.startActivity(mapsIntent);
          } catch (ActivityNotFoundException error) {
            activity.openUrl("https://www.google.com/maps");
          }
          break;
        }
      case 12:
        {
          // Let the user pick one or more audio files
          Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          pickIntent.setType("audio/*");
          pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
          // Multiple selection is allowed, and the picked files come back to the activity's
          // onActivityResult under request code 1912.
          pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          activity.startActivityForResult(pickIntent, 1912);
          break;
        }
      case 13:
        {
          LinearLayout menuLayout = activity.createColumn();
          menuLayout.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
          menuLayout.setBackground(activity.roundedBackground(Color.rgb(5, 17, 34), 14, Color.argb(120, 255, 255, 255), 1));
          // The list holds 7 to 9 labels: "Staff" is added only for staff users and "Sign Out"
          // only when an email is stored.
          ArrayList<String> menuItems = new ArrayList<>();
          menuItems.add("Request a Song");
          menuItems.add("Notifications");
          menuItems.add("Car Mode");
          menuItems.add("App Updates");
          if (activity.isStaffUser()) {
            menuItems.add("Staff");
          }
          menuItems.add("Settings");
          if (!activity.userEmail.isEmpty()) {
            menuItems.add("Sign Out");
          }
          menuItems.add("Terms of Service");
          menuItems.add("Privacy Policy");
          String[] labels = menuItems.toArray(new String[0]);
          ScrollView menuScroll = new ScrollView(activity);
          menuScroll.addView(menuLayout);
          // Height is the item count times 54 dp plus 16 dp, capped at the screen height minus 140
          // dp. With all 9 items that is 502 dp, so on a short screen the cap applies and the
          // ScrollView scrolls. The final true makes the popup focusable.
          PopupWindow popup = new PopupWindow(menuScroll, activity.dp(250),
              Math.min(activity.dp(menuItems.size() * 54 + 16),
                  activity.getResources().getDisplayMetrics().heightPixels - activity.dp(140)), true);
          popup.setOutsideTouchable(true);
          for (String label : labels) {
            Button itemButton = activity.createButton(label, MainActivity.panelColor, MainActivity.primaryTextColor, false);
            itemButton.setTextSize(14.0F);
            // Every button shares the same popup instance, so the tapped item can close it before
            // navigating.
            itemButton.setOnClickListener(new PopupItemClickListener(activity, popup, label));
            menuLayout.addView(itemButton, activity.matchWidthParams());
          }
          // Anchored 6 dp below the menu button.
          popup.showAsDropDown(activity.menuButton, 0, activity.dp(6));
          break;
        }
      case 14:
        {
          activity.openAccount();
          break;
        }
      case 15:
        {
          activity.openUrl("https://radio-service.example/radio/install");
          break;
        }
      case 16:
        // A loaded track is required, because favorites are keyed by its id.
        if (activity.currentTrackId.isEmpty()) {
          activity.statusText.setText("No song loaded yet.");
        } else {
          String favoriteKey = "favorite_" + activity.currentTrackId;
          boolean isFavorite = activity.prefs.getBoolean(favoriteKey, false);
          // Flips the stored flag and rewrites title and artist on every toggle, so after a
          // removal those keys remain with the flag set to false. Example: a flag of false becomes
          // true and the status reads "Saved to favorites."
          activity.prefs.edit()
              .putBoolean(favoriteKey, !isFavorite)
              .putString("favorite_title_" + activity.currentTrackId, activity.currentTitle)
              .putString("favorite_artist_" + activity.currentTrackId, activity.currentArtist)
              .apply();
          activity.statusText.setText(isFavorite ? "Removed from favorites." : "Saved to favorites.");
          activity.trackEvent(isFavorite ? "favorite_remove" : "favorite_add", activity.currentTrackId, activity.currentTitle);
          activity.updateFavoriteButton();
          activity.refreshFavorites();
        }
        break;
      case 17:
        {
          activity.togglePlayback();
          break;
        }
      case 18:
        {
          String listenerId = activity.listenerId();
          // The stored skip count is copied into skipsUsed and checked against a cap of 8; with 8
          // or more stored, no request is sent. This branch never increments the count itself.
          if ((activity.skipsUsed = activity.prefs.getInt("listener_skips_used", 0)) >= 8) {
            activity.statusText.setText("Skip limit reached.");
            activity.updateSkipButton();
          } else {
            try {
              JSONObject payload = new JSONObject();
              payload.put("listenerId", listenerId);
              payload.put("trackId", activity.currentTrackId);
              payload.put("device", "Android App");
              activity.statusText.setText("Skipping song...");
              activity.postJson("https://radio-service.example/api/radio/skip", payload, new StationResponseHandler(activity, 13));
            } catch (Exception error) {
              activity.statusText.setText("Skip failed.");
            }
          }
          break;
        }
      case 19:
        {
          // PlaybackControlListener receives the tapped row's position, so reordering this array
          // changes which action each row runs.
          String[] options = {"Return to live", "Rewind 30 seconds", "Like song", "Dislike song", "Share song",
              "Reconnect", "Playback settings"};
          new AlertDialog.Builder(activity).setTitle("Player options").setItems(options, new PlaybackControlListener(activity)).show();
          break;
        }
      case 20:
        {
          activity.openSection("Request a Song");
          break;
        }
      case 21:
        {
          activity.togglePlayback();
          break;
        }
      case 22:
        {
          activity.openSection("Quick Picks");
          break;
        }
      case 23:
        {
          // Settings are closed before Quick Picks is shown. statusText is null-checked here,
          // unlike in most other branches.
          activity.showSettings(false);
          activity.showSectionContent("Quick Picks");
          TextView statusText = activity.statusText;
          if (statusText != null) {
            statusText.setText("Radio home opened.");
          }
          break;
        }
      case 24:
        {
          activity.checkDownloadedApk();
          break;
        }
      case 25:
        {
          String email = activity.emailField.getText().toString().trim();
          String password = activity.passwordField.getText().toString();
          // The email is trimmed but the password is not, so spaces count toward the 8-character
          // minimum.
          if (email.isEmpty() || password.length() < 8) {
            activity.profileStatus.setText("Email and an 8+ character password are required.");
          } else {
            try {
              JSONObject payload = new JSONObject();
              payload.put("email", email);
              payload.put("password", password);
              // When createAccountMode is true this case registers, sending the name and posting to
              // /register; when false it logs in. Case 26 flips the flag.
              if (activity.createAccountMode) {
                payload.put("name", activity.displayNameField.getText().toString().trim());
              }

              activity.profileStatus.setText(activity.createAccountMode ? "Creating account..." : "Signing in...");
              // Both modes use handler code 11, and the path suffix is chosen from the same flag
              // that decided whether the name was sent.
              activity.postJson("https://radio-service.example".concat(activity.createAccountMode ? "/api/auth/register" : "/api/auth/login"), payload, new StationResponseHandler(activity, 11));
            } catch (Exception error) {
              activity.profileStatus.setText("Account request failed.");
            }
          }
          break;
        }
      case 26:
        {
          // Only flips the mode and relabels the form; nothing is sent. The next tap on case 25
          // reads the new value.
          activity.createAccountMode = !activity.createAccountMode;
          activity.displayNameField.setVisibility(activity.createAccountMode ? View.VISIBLE : View.GONE);
          activity.signInButton.setText(activity.createAccountMode ? "Create Account" : "Sign In");
          activity.createAccountButton.setText(activity.createAccountMode ? "I Already Have An Account" : "Create Account");
          activity.profileStatus.setText(activity.createAccountMode ? "Create your Northwind Radio account." : "Sign in with your Northwind account.");
          activity.profileHint.setText(activity.createAccountMode ? "One account syncs requests, favorites, and profile tools." : "Welcome back. Sign in to sync your listener profile.");
          break;
        }
      case 27:
        {
          String resetEmail = activity.emailField.getText().toString().trim();
          if (resetEmail.isEmpty()) {
            // Falls back to the signed-in email when the field is empty, so a logged-in user can
            // request a reset without typing.
            resetEmail = activity.userEmail;
          }
          if (resetEmail.isEmpty()) {
            activity.profileStatus.setText("Enter your email first.");
          } else {
            try {
              JSONObject payload = new JSONObject();
              payload.put("email", resetEmail);
              activity.postJson("https://radio-service.example/api/auth/request-reset", payload, new StationResponseHandler(activity, 12));
            } catch (Exception error) {
              activity.profileStatus.setText("Reset request failed.");
            }
          }
          break;
        }
      case 28:
        {
          activity.logout();
          break;
        }
      default:
        {
          LinearLayout contentLayout = activity.createColumn();
          int padding = activity.dp(20);
          // Horizontal padding is 20 dp, top padding 4 dp, and there is no bottom padding.
          contentLayout.setPadding(padding, activity.dp(4), padding, 0);

          TextView warningText = activity.createLabel("This permanently removes your radio profile, favorites, requests, and artist uploads. Completed billing and legal records may be retained.", 14, MainActivity.mutedTextColor, false);
          contentLayout.addView(warningText);

          EditText passwordField = activity.createTextField("Current password");
          // Masks the password as it is typed.
          passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          contentLayout.addView(passwordField);

          EditText confirmField = activity.createTextField("Type DELETE");
          contentLayout.addView(confirmField);

          // Both buttons are built with null listeners. The Delete behaviour comes from
          // DeleteDialogShowListener, which is attached before show so that it runs once the
          // dialog's buttons exist, and it receives both fields.
          AlertDialog dialog = new AlertDialog.Builder(activity)
              .setTitle("Delete Account")
              .setView(contentLayout)
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Delete", null)
              .create();

          dialog.setOnShowListener(new DeleteDialogShowListener(dialog, passwordField, confirmField, activity));
          dialog.show();
          break;
        }
    }
  }
}
