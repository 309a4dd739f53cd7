package app.playback;

import android.app.AlertDialog;

import com.tellelor.radio.MainActivity;

import org.json.JSONObject;

/**
 * Handles the delete-account reply. On success the dialog closes, the session cookie is dropped
 * and the account shows signed out; otherwise the server's error is shown and the dialog stays.
 */
public final class AccountDeleteCallback implements JsonResponseListener {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final int mode;

    public AccountDeleteCallback(MainActivity activity, AlertDialog dialog, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void onResponse(JSONObject body) {
        MainActivity a = activity;
        String error = body.optString("error", "");
        if (error.isEmpty() && body.optBoolean("ok", true)) {
            dialog.dismiss();
            a.prefs.edit().remove("session_cookie").apply();
            a.showSignedOut("Account deleted.");
            a.trackEvent("account_delete", a.currentTrackId, "native_android");
        } else {
            a.profileStatus.setText(error.isEmpty() ? "Account deletion failed." : error);
        }
    }
}
