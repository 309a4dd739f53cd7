/*
 * Broadcast receiver whose mode selects the target. Mode 0 keeps MainActivity in step with
 * RadioPlayerService's now-playing and playback-status broadcasts. Mode 1 passes the work to the
 * target's executor. Any other mode builds a value from the intent and hands it to the target,
 * except for the initial sticky broadcast.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dispatch.ArgumentDispatchTask;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

import org.json.JSONObject;

public final class StationReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public StationReceiver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                MainActivity a = (MainActivity) target;
                if (intent != null && RadioPlayerService.ACTION_NOW_PLAYING.equals(intent.getAction())) {
                    // The metadata is looked up from the activity's current source, not read from
                    // the intent; a null result leaves the display unchanged.
                    JSONObject metadata = RadioPlayerService.audibleMetadata(a.currentSource());
                    if (metadata != null) a.applyNowPlaying(metadata);
                } else if (intent != null && RadioPlayerService.ACTION_PLAYBACK_STATUS.equals(intent.getAction())) {
                    String status = intent.getStringExtra(RadioPlayerService.EXTRA_PLAYBACK_STATUS);
                    String message = intent.getStringExtra(RadioPlayerService.EXTRA_PLAYBACK_MESSAGE);
                    String activeUrl = intent.getStringExtra(RadioPlayerService.EXTRA_ACTIVE_STREAM_URL);
                    // A missing or blank URL, or one that matches the current URL once trimmed,
                    // causes no switch and no refresh.
                    if (activeUrl != null && !activeUrl.trim().isEmpty() && !activeUrl.trim().equals(a.currentStreamUrl)) {
                        a.setStreamUrl(activeUrl);
                        a.refreshNowPlaying();
                    }
                    // A missing status becomes "ready", which then sets both connecting and
                    // playing to false.
                    a.playbackState = status != null ? status : "ready";
                    // "offline" counts as connecting, so the UI shows the connecting state rather
                    // than an idle one.
                    a.connecting = "connecting".equals(a.playbackState) || "buffering".equals(a.playbackState) || "reconnecting".equals(a.playbackState) || "offline".equals(a.playbackState);
                    a.playing = "playing".equals(a.playbackState);
                    if (a.statusText != null && message != null && !message.trim().isEmpty()) a.statusText.setText(message);
                    if (a.connectionStatusText != null) {
                        // Any other status leaves connectionStatusText as it is.
                        if ("reconnecting".equals(status) || "connecting".equals(status)) a.connectionStatusText.setText("Reconnecting");
                        else if ("playing".equals(status)) a.connectionStatusText.setText(a.networkType());
                    }
                    // Runs after all flags and texts are set, so the UI update sees the new state.
                    a.updatePlaybackUi();
                }
                break;
            case 1:
                ((k.r_2) target).a.execute(new ArgumentDispatchTask(this, context, 16));
                break;
            default:
                // Skips the sticky broadcast replayed at registration, so only broadcasts sent
                // later reach the target.
                if (!isInitialStickyBroadcast()) {
                    q.f_2 sub = (q.f_2) target;
                    sub.a(q.c_2.b(context, intent, sub.i, sub.h));
                }
                break;
        }
    }
}
