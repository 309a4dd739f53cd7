/*
 * Handles taps on one offline audio entry, named by id and backed by a local file. Kind 0 looks up
 * the entry's saved name in the offline catalog, stores it under offline_audio_name and plays the
 * file through its file Uri. Any other kind removes the entry: if that file is the current source
 * it stops the player service and resets the stream URL, then deletes the file, writes back the
 * catalog without that id and returns to the Favorites section.
 */
package app.playback;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineAudioClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String id;
    public final File file;

    public OfflineAudioClickListener(MainActivity activity, String id, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        String id = this.id;
        File file = this.file;
        MainActivity a = this.activity;
        switch (kind) {
            case 0 -> {
                // The chosen file's saved name is stored before playback starts.
                String name = id;
                // Every matching entry overwrites name, so with duplicate ids the last one wins;
                // if none matches, the id itself is stored.
                JSONArray saved = a.loadOfflineCatalog();
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject item = saved.optJSONObject(i);
                    if (item != null && id.equals(item.optString("id"))) name = item.optString("name", name);
                }
                a.prefs.edit().putString("offline_audio_name", name).apply();
                a.play(Uri.fromFile(file).toString());
            }
            default -> {
                String offlineUrl = Uri.fromFile(file).toString();
                // The service is stopped only when this exact file Uri is the current source;
                // removing a file that is not playing leaves playback alone.
                if (offlineUrl.equals(a.currentSource())) {
                    a.startService(new Intent(a, RadioPlayerService.class)
                            .setAction(RadioPlayerService.ACTION_STOP));
                    a.setStreamUrl(a.buildStreamUrl(false));
                }
                file.delete();
                JSONArray catalog = a.loadOfflineCatalog();
                JSONArray retained = new JSONArray();
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject item = catalog.optJSONObject(i);
                    if (item != null && !id.equals(item.optString("id"))) retained.put(item);
                }
                a.saveOfflineCatalog(retained);
                a.statusText.setText("Offline audio removed");
                a.showSectionContent("Favorites");
            }
        }
    }
}
