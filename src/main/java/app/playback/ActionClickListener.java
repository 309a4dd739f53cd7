package app.playback;

import android.view.View;

import com.tellelor.radio.MainActivity;

/**
 * Switches the station mode for one item when clicked.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final String referenceId;
    public final boolean useRelatedPlaylist;

    public ActionClickListener(MainActivity activity, String url, String referenceId,
            boolean useRelatedPlaylist) {
        this.activity = activity;
        this.url = url;
        this.referenceId = referenceId;
        this.useRelatedPlaylist = useRelatedPlaylist;
    }

    @Override
    public final void onClick(View view) {
        activity.switchMode(url, referenceId, useRelatedPlaylist);
    }
}
