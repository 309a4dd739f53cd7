/*
 * Robolectric tests drive the radio app through the AppHost test host and cover several jobs:
 * saving picked audio files, playing and deleting them, falling back to saved audio when the
 * network is lost and returning to the live stream, and rebuilding the player for each network's
 * quality tier. The helpers fake what Android would provide. They build WAV bytes that a shadow
 * retriever gives a duration for, serve picked files through a content resolver, seed the offline
 * catalog in shared preferences, and fire network callbacks by hand. The catalog field grows with
 * each save call, and the whole of it is rewritten into the preferences each time. Tests that play
 * saved files add the slowing audio listener. tearDown removes that listener and shuts the host
 * down, so nothing carries into the next test.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfflineNetworkTest.WavRetriever.class)
public class OfflineNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * The app's settings store: tests seed it with the catalog and toggles, and read back what the
     * app writes to it, such as last_title.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ssm_radio_app", 0);
    /**
     * Where save() writes audio files; tests count its entries to check that imports and deletes
     * touch only the expected files.
     */
    private final File dir = new File(app.getFilesDir(), "offline-library");
    /**
     * In-memory catalog; each save() appends to it and stores all of it, so entries keep the order
     * of the calls.
     */
    private final JSONArray catalog = new JSONArray();

    /** The host's media retriever: the duration of the WAV files the tests make. */
    @Implements(MediaMetadataRetriever.class)
    public static class WavRetriever {
        /**
         * Path from the last setDataSource call; extractMetadata reads the whole file from it on
         * each call.
         */
        private File file;

        @Implementation
        protected void setDataSource(String path) {
            file = new File(path);
        }

        @Implementation
        protected String extractMetadata(int key) throws Exception {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // Returns null, meaning no duration, for any other key, for files shorter than the
            // 44-byte header, and for files without the expected tag at offset 8, so empty files
            // and text read as not audio.
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION || b.limit() < 44 || b.getInt(8) != 0x45564157) return null;
            // Duration in ms is the data bytes times 1000 over the byte rate at offset 28; for
            // wav(1000) that is (16044 - 44) * 1000 / 16000 = 1000, and for wav(999) it is 15984 *
            // 1000 / 16000 = 999.
            return String.valueOf((b.limit() - 44) * 1000L / b.getInt(28));
        }
    }

    /**
     * Robolectric's audio track takes any amount at once; this one takes it at ten times real time, so
     * that a saved file lasts. Only saved files play through it: it holds the player's thread for a
     * tenth of each write, which would hold up the live stream's start.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) ->
            LockSupport.parkNanos(data.length * 50_000_000L / format.getChannelCount() / format.getSampleRate());

    @After
    public void tearDown() {
        AppHost.shutdown();
        // The listener is registered on the static shadow, so without this it would slow every
        // later test that plays audio.
        ShadowAudioTrack.removeAudioDataListener(sink);
    }

    /** 8 kHz 16-bit mono PCM of this length. */
    static byte[] wav(int ms) {
        // At 8000 samples a second and 2 bytes a sample there are 16 bytes per millisecond, so
        // wav(1000) holds 16000 data bytes.
        int size = 16 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte WAV header: the RIFF size 36 + data, a 16-byte fmt chunk with PCM
        // format 1, one channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits, then the
        // data chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        // A sine of amplitude 6000 advancing one radian every five samples, so the audio is not
        // silent.
        for (int i = 0; i < size / 2; i++) b.putShort((short) (6000 * Math.sin(i / 5.0)));
        return b.array();
    }

    private File save(String id, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, id + ".audio");
        // Passing null bytes leaves no file on disk, which lets a test list a catalog entry whose
        // file is missing.
        if (bytes != null) Files.write(file.toPath(), bytes);
        catalog.put(new JSONObject().put("id", id).put("name", name).put("file", file.getName()));
        // The whole catalog is stored under the key the app loads, so every earlier save in the
        // test stays listed.
        prefs.edit().putString("offline_audio_catalog", catalog.toString()).apply();
        return file;
    }

    private Uri picked(String name, byte[] bytes) {
        // The name is URL-encoded into the path, so names with spaces such as Road Song.wav still
        // give a valid URI.
        Uri uri = Uri.parse("content://picker.test/" + Uri.encode(name));
        // A single ByteArrayInputStream backs the URI, so its content can be read only once.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Minimal cursor for the display-name query: only _display_name maps to column 0, and
        // reading any column returns the picked name.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return "_display_name".equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        });
        return uri;
    }

    /** Presses the import button and picks these files. */
    private void importFiles(MainActivity a, Uri... uris) {
        AppHost.findText(a.getWindow().getDecorView(), Button.class, "Import Offline Audio").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The activity must start the picker with code 1912; receiveResult below hands the result
        // back with that same intent.
        assertEquals(1912, picker.requestCode);
        Intent result = new Intent();
        // The first URI seeds the ClipData and the rest are added as items, the shape a
        // multi-select pick returns.
        ClipData clip = ClipData.newRawUri("audio", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Waits for "saved" in the status, which both full and partial import messages contain.
        AppHost.pumpUntil(() -> a.statusText.getText().toString().contains("saved"), 20_000);
    }

    private static RadioPlayerService service() {
        return AppHost.service(RadioPlayerService.class);
    }

    /** The URL of the service's player while playback is wanted (and, if asked, audible), or "". */
    private static String playerUrl(boolean audible) {
        RadioPlayerService s = service();
        // Either lookup can come back empty before the service has started, hence the null checks.
        ExoPlayer p = s == null ? null : RadioPlayerService.getActivePlayer(s);
        // Gives the current item's URI only while playback is wanted and, when audible is true,
        // the player is actually playing; otherwise it gives "", so a paused or stopped player
        // never matches a URL.
        return p != null && RadioPlayerService.isPlaybackWanted(s) && (p.isPlaying() || !audible)
                ? p.getCurrentMediaItem().localConfiguration.uri.toString() : "";
    }

    private void connect(int type, int transport) {
        // Marks the legacy active network as connected with the given type before telling the host
        // the new transport.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        AppHost.setNetwork(transport);
        // Iterates a copy of the registered callbacks, so a callback that registers or unregisters
        // one during onAvailable does not disturb the loop.
        for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) c.onAvailable(cm.getActiveNetwork());
    }

    private void lose() {
        // Taken before the active info is cleared, so onLost receives the network that was in use.
        Network gone = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) c.onLost(gone);
    }

    private MainActivity playStation() {
        MainActivity a = AppHost.launch().get();
        AppHost.findText(a.getWindow().getDecorView(), Button.class, "Play").performClick();
        // Requires both an audible player on the live stream path and the activity's playing flag,
        // so service and UI agree.
        AppHost.pumpUntil(() -> playerUrl(true).contains("/radio/stream.mp3") && a.playing, 20_000);
        return a;
    }

    private static boolean broadcast(String message) {
        // Searches every broadcast sent during the test, not only the latest, so a message counts
        // even if others followed it.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> message.equals(i.getStringExtra(RadioPlayerService.EXTRA_PLAYBACK_MESSAGE)));
    }

    // ---- Jobs ----

    @Test
    public void importSavesPlayableAudioOfASecondOrMoreUnderItsName() throws Exception {
        MainActivity a = AppHost.launch().get();
        byte[] song = wav(1000);
        // Three picks: exactly one second, one millisecond short of that, and a text file the
        // shadow retriever gives no duration for.
        importFiles(a, picked("Road Song.wav", song), picked("Blip.wav", wav(999)), picked("notes.txt", "not audio".getBytes()));

        assertEquals("1 offline file saved; 2 could not be imported", a.statusText.getText().toString());
        JSONArray saved = a.loadOfflineCatalog();
        assertEquals(1, saved.length());
        assertEquals("Road Song.wav", saved.getJSONObject(0).getString("name"));
        String[] files = dir.list();
        assertEquals(1, files.length);
        assertEquals(saved.getJSONObject(0).getString("file"), files[0]);
        // The stored file is a byte-for-byte copy of what the picker served.
        assertTrue(Arrays.equals(song, Files.readAllBytes(new File(dir, files[0]).toPath())));
        assertNotNull(AppHost.findText(a.getWindow().getDecorView(), TextView.class, "Road Song.wav"));
    }

    @Test
    public void savedFilePlaysUnderItsNameAndDeleteStopsAndRemovesIt() throws Exception {
        // Two entries share the title; the 60 s one is played and deleted, and the 2 s one shows
        // that a delete removes only its own entry and file.
        File road = save("offline_1_0", "Road Song", wav(60_000));
        File kept = save("offline_1_1", "Road Song", wav(2000));
        // Added before launch so saved audio plays slowly: for 16-bit PCM, a write of n bytes
        // parks n * 50_000_000 / channels / rate ns, so 16000 mono bytes at 8 kHz, one second of
        // sound, take 100 ms.
        ShadowAudioTrack.addAudioDataListener(sink);
        MainActivity a = AppHost.launch().get();
        AppHost.findText(a.getWindow().getDecorView(), Button.class, "Favorites").performClick();
        // The row is the title view's parent, and its own Play and Delete buttons are looked up
        // inside it.
        View row = (View) AppHost.findText(a.getWindow().getDecorView(), TextView.class, "Road Song").getParent();

        AppHost.findText(row, Button.class, "Play").performClick();
        String url = Uri.fromFile(road).toString();
        // playerUrl(false) accepts a player not yet audible; the title check waits for the
        // activity to show the saved name.
        AppHost.pumpUntil(() -> playerUrl(false).equals(url) && "Road Song".contentEquals(a.titleText.getText()), 20_000);
        assertEquals("Road Song", prefs.getString("last_title", ""));

        AppHost.findText(row, Button.class, "Delete").performClick();
        // Deleting the file that is playing first sends the service a stop request.
        assertEquals(RadioPlayerService.ACTION_STOP, shadowOf(app).peekNextStartedService().getAction());
        assertEquals("Offline audio removed", a.statusText.getText().toString());
        AppHost.pumpUntil(() -> !RadioPlayerService.isPlaybackWanted(service()), 20_000);
        assertFalse(road.exists());
        assertTrue(kept.exists());
        JSONArray left = a.loadOfflineCatalog();
        assertEquals(1, left.length());
        assertEquals("offline_1_1", left.getJSONObject(0).getString("id"));
        // A row taken out of the list has no parent.
        assertNull(row.getParent());
    }

    @Test
    public void lostConnectionPlaysFirstUsableSavedFileThenReturnsLive() throws Exception {
        // The first two entries have a missing file and an empty file, so the fallback must skip
        // them; the fourth comes after the first usable entry and must not be chosen.
        save("offline_1_0", "Missing", null);
        save("offline_1_1", "Empty", new byte[0]);
        // Ten minutes long, so it is still playing under the slowed sink when the checks run.
        File first = save("offline_1_2", "Porch Tape", wav(600_000));
        save("offline_1_3", "Later", wav(2000));
        MainActivity a = playStation();
        String live = a.currentSource();
        // Added only after the live stream is playing, as the sink's note requires, so the
        // stream's start is not held up.
        ShadowAudioTrack.addAudioDataListener(sink);

        lose();
        String saved = Uri.fromFile(first).toString();
        AppHost.pumpUntil(() -> playerUrl(false).equals(saved), 20_000);
        assertTrue(broadcast("Internet unavailable; playing saved audio"));
        assertEquals("Porch Tape", prefs.getString("last_title", ""));

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // Removed before the live stream restarts, so the slow sink does not delay it.
        ShadowAudioTrack.removeAudioDataListener(sink);
        AppHost.pumpUntil(() -> playerUrl(true).contains("/radio/stream.mp3"), 20_000);
        assertTrue(broadcast("Internet restored; returning to live radio..."));
        // The activity must return to the same source it had before the loss.
        AppHost.pumpUntil(() -> live.equals(a.currentSource()) && a.playing, 20_000);
    }

    @Test
    public void appShowsLossAndReturnAndPlaybackResumesWithoutSavedAudio() {
        MainActivity a = playStation();
        lose();
        assertEquals("Connection changed. Waiting for Wi-Fi or mobile data...", a.statusText.getText().toString());
        assertEquals("Retrying", a.connectionStatusText.getText().toString());
        // Six seconds with no network and no saved audio: nothing is audible, yet the service
        // still wants playback so that it can resume.
        AppHost.pump(6000);
        assertEquals("", playerUrl(true));
        assertTrue(RadioPlayerService.isPlaybackWanted(service()));

        // Reconnecting must issue a new metadata request, seen as a higher request id.
        long request = a.metadataRequestId;
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("Internet connected through Wi-Fi.", a.statusText.getText().toString());
        assertTrue(a.metadataRequestId > request);
        AppHost.pumpUntil(() -> playerUrl(true).contains("/radio/stream.mp3") && a.playing, 20_000);
    }

    @Test
    public void newNetworkRebuildsThePlayerWithItsQualityTier() {
        MainActivity a = AppHost.launch().get();
        // Cellular is set before Play, so the first stream is the medium tier.
        AppHost.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        AppHost.findText(a.getWindow().getDecorView(), Button.class, "Play").performClick();
        AppHost.pumpUntil(() -> playerUrl(true).contains("quality=medium"), 20_000);
        ExoPlayer mobile = RadioPlayerService.getActivePlayer(service());

        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // After 600 ms the Wi-Fi change has not yet replaced the player; the rebuild comes later.
        AppHost.pump(600);
        assertEquals(mobile, RadioPlayerService.getActivePlayer(service()));
        AppHost.pumpUntil(() -> playerUrl(true).contains("quality=high"), 20_000);
        assertNotEquals(mobile, RadioPlayerService.getActivePlayer(service()));

        // With low data on, the cellular tier drops to low.
        prefs.edit().putBoolean("low_data", true).apply();
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        AppHost.pumpUntil(() -> playerUrl(true).contains("quality=low"), 20_000);
    }

    // ---- Rules ----

    @Test
    public void importStopsAtFortyEntries() throws Exception {
        // 39 catalog entries with no files on disk, so the first import fills the fortieth slot
        // and the next one is refused.
        for (int i = 0; i < 39; i++) catalog.put(new JSONObject().put("id", "old" + i).put("file", "old" + i + ".audio"));
        prefs.edit().putString("offline_audio_catalog", catalog.toString()).apply();
        MainActivity a = AppHost.launch().get();
        importFiles(a, picked("Fortieth.wav", wav(2000)), picked("Forty-first.wav", wav(2000)));

        assertEquals("1 offline file saved; 1 could not be imported", a.statusText.getText().toString());
        assertEquals(40, a.loadOfflineCatalog().length());
        assertEquals("Fortieth.wav", a.loadOfflineCatalog().getJSONObject(39).getString("name"));
        // Only the accepted import's file is written; the refused one leaves nothing on disk.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void appRestartsPlaybackOnlyWithAutoReconnectAfterLossWhilePlaying() {
        MainActivity a = AppHost.launch().get();
        // Drains the services started during launch, so later reads see only those the network
        // callbacks start.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Playback is flagged at the loss but not at the return, so only the auto_reconnect true
        // pass sends ACTION_PLAY.
        for (boolean auto : new boolean[]{false, true}) {
            prefs.edit().putBoolean("auto_reconnect", auto).apply();
            a.playing = true;
            lose();
            a.playing = false;
            connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(auto, started != null && RadioPlayerService.ACTION_PLAY.equals(started.getAction()));
        }
        // A further connect with no loss in between starts nothing.
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertNull(shadowOf(app).getNextStartedService());

        a.setStreamUrl("file:///saved.audio");
        a.statusText.setText("Playing");
        a.playing = true;
        lose();
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("Playing", a.statusText.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
