package app.playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tellelor.radio.MainActivity;

public final class DeleteDialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText passwordField;

    public final EditText confirmField;

    public DeleteDialogShowListener(AlertDialog dialog, EditText passwordField, EditText confirmField, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        AlertDialog alertDialog = this.dialog;
        // Replaces the positive button's listener once the dialog is shown, because the
        // button exists only then. With the default handler replaced, the dialog no longer
        // dismisses on every click, so failed validation keeps it open.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DeleteAccountClickListener(alertDialog, passwordField, confirmField, mainActivity));
    }
}
