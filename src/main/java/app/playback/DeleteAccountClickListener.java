/*
 * Checks the account-deletion dialog's two fields and, when both pass, posts a deletion request
 * whose reply goes to an AccountDeleteCallback that holds the dialog. The dialog is not closed
 * here, so a rejected entry leaves it open with a hint in the profile status line.
 */
package app.playback;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.tellelor.radio.MainActivity;

import org.json.JSONObject;

public final class DeleteAccountClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final EditText passwordField;

    public final EditText confirmField;

    public final AlertDialog dialog;

    public DeleteAccountClickListener(AlertDialog dialog, EditText passwordField, EditText confirmField, MainActivity activity) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog dialog = this.dialog;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        String password = this.passwordField.getText().toString();
        // Requires a password of at least 8 characters and a confirmation equal to DELETE after
        // trimming and upper-casing, so " delete " passes but "DEL" does not.
        if (password.length() >= 8 && "DELETE".equals(this.confirmField.getText().toString().trim().toUpperCase())) {
            try {
                JSONObject body = new JSONObject();
                body.put("password", password);
                // The server always receives the canonical DELETE, not the text as typed.
                body.put("confirm", "DELETE");
                mainActivity.profileStatus.setText("Deleting account...");
                mainActivity.postJson("https://listener-portal.example/api/auth/delete-account", body, new AccountDeleteCallback(mainActivity, dialog, 1));
            } catch (Exception exception) {
                mainActivity.profileStatus.setText("Account deletion failed.");
            }
        } else {
            mainActivity.profileStatus.setText("Enter your password and type DELETE exactly.");
        }
    }
}
