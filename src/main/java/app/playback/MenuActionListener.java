/*
 * Routes a menu button click to an activity action chosen by the action code. Codes 1 and 3 both
 * run the update check, while 0 and any unknown code open the account screen. Code 5 logs out,
 * code 2 shares a plain-text playback report, and code 4 handles notification permission before
 * push registration.
 */
package app.playback;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.tellelor.radio.MainActivity;

public final class MenuActionListener implements View.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public MenuActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0: {
                mainActivity.openAccount();
                break;
            }
            case 1: {
                mainActivity.checkForUpdates();
                break;
            }
            case 2: {
                mainActivity.getClass();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The report carries the app label, the Android release, the current network type,
                // and either the stored playback diagnostics text or a placeholder when none has
                // been recorded.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Stars & Stripes Radio 1.2.6\nAndroid " + Build.VERSION.RELEASE + "\nNetwork: " + mainActivity.networkType() + "\n" + mainActivity.prefs.getString("playback_diagnostics", "No playback events recorded yet."));
                mainActivity.startActivity(Intent.createChooser(sendIntent, "Share playback report"));
                break;
            }
            case 3: {
                mainActivity.checkForUpdates();
                break;
            }
            case 4: {
                // POST_NOTIFICATIONS is a runtime permission only from API 33. The result arrives
                // under request code 420, and push is not registered in this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 420);
                    mainActivity.statusText.setText("Android notification permission requested.");
                    break;
                }
                // Reached below API 33 or when permission is already granted; the click is tracked
                // and push registration starts right away.
                mainActivity.statusText.setText("Notifications are allowed or do not require Android permission.");
                mainActivity.trackEvent("notification_permission", mainActivity.currentTrackId, "native_android");
                mainActivity.registerPush();
                break;
            }
            case 5: {
                mainActivity.logout();
                break;
            }
            default: {
                mainActivity.openAccount();
            }
        }
    }
}
