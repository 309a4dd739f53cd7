/*
 * Handles a choice from a playback options dialog, where which is the tapped item's index from 0
 * to 6 and any other index does nothing. The items are return to live, a 30-second rewind, up and
 * down votes, share the current song, replay the station and open settings. Every item acts
 * through the activity's own methods and state.
 */
package app.playback;

import android.content.DialogInterface;
import android.content.Intent;

import com.tellelor.radio.MainActivity;

import org.json.JSONObject;

public final class PlaybackControlListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public PlaybackControlListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        switch (which) {
            case 0: {
                try {
                    JSONObject body = new JSONObject();
                    // Asks the server to return this listener to live; the reply goes to a
                    // StationResponseHandler in mode 15.
                    body.put("listenerId", mainActivity.listenerId());
                    mainActivity.statusText.setText("Returning to live...");
                    mainActivity.postJson("https://listener-portal.example/api/radio/live", body, new StationResponseHandler(mainActivity, 15));
                    break;
                } catch (Exception ignored) { mainActivity.play(mainActivity.buildStreamUrl(true)); break; }
            }
            case 1: {
                String url = mainActivity.buildStreamUrl(false);
                // Appends rewind=30 with the right separator: .../stream becomes
                // .../stream?rewind=30, and .../stream?q=hi becomes .../stream?q=hi&rewind=30.
                String separator = url.contains("?") ? "&" : "?";
                mainActivity.play(mainActivity.buildStreamUrl(false) + separator + "rewind=30");
                break;
            }
            case 2: {
                mainActivity.sendVote("up");
                break;
            }
            case 3: {
                mainActivity.sendVote("down");
                break;
            }
            case 4: {
                // A blank title falls back to the station name. With artist A and title T the song
                // reads "A - T"; with no artist it is just the title.
                String title = mainActivity.currentTitle == null || mainActivity.currentTitle.trim().isEmpty() ? "Stars & Stripes Radio" : mainActivity.currentTitle.trim();
                String artist = mainActivity.currentArtist == null ? "" : mainActivity.currentArtist.trim();
                String song = artist.isEmpty() ? title : artist + " - " + title;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Now playing on Stars & Stripes Radio");
                share.putExtra(Intent.EXTRA_TEXT, "Listening to " + song + " on Stars & Stripes Radio\nhttps://listener-portal.example/radio");
                mainActivity.startActivity(Intent.createChooser(share, "Share now playing"));
                // Only the title is tracked, not the combined song string.
                mainActivity.trackEvent("share_now_playing", mainActivity.currentTrackId, title);
                break;
            }
            case 5: {
                mainActivity.playStation();
                break;
            }
            case 6: {
                mainActivity.showSettings(true);
                break;
            }
        }
    }
}
