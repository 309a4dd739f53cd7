/*
 * Tests RadioMediaBrowserService as a media browser client drives it, and RadioPlayerService's
 * media buttons, audio focus and noisy-audio handling, under Robolectric. The RecordingSession
 * shadow keeps the metadata each MediaSession is given. Reflection reads the session, its inner
 * callback and its playback state, so the tests can call the callback as the system would. Browser
 * commands are checked through the started-service intents they queue, which started() peeks at
 * and then delivers. The focus tests start a stream, take the last focus listener and call it with
 * focus changes, and tearDown shuts AppHost down.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaBrowserFocusTest.RecordingSession.class)
public class MediaBrowserFocusTest {
    /**
     * Base stream URL the browser service builds for its client; the tests append live and mode
     * parameters to it when comparing started URLs.
     */
    private static final String AUTO = "https://radio-station.example/radio/stream.mp3?listenerId=android_auto&fast=1";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's session keeps the metadata the app sets, as the system's session service does. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Last metadata set on this session; null until setMetadata runs.
         */
        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }
    }

    @Before
    public void network() {
        // Every test starts on Wi-Fi, so each one sees the same network type.
        AppHost.setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static MediaSession session(Service service) {
        // Reads the service's private mediaSession field by name.
        return ReflectionHelpers.getField(service, "mediaSession");
    }

    /** The callback the service registered on its session, as the system calls it. */
    private static MediaSession.Callback callback(Service service) {
        // The session's mCallback holds a wrapper whose own mCallback is the callback the service
        // registered.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(service), "mCallback"), "mCallback");
    }

    private static String title(Service service) {
        // Fails if no metadata has been set yet, since the recorded metadata is then null.
        return ((RecordingSession) Shadow.extract(session(service))).metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    private static int state(Service service) {
        // The state of the last PlaybackState set on the session.
        return ((PlaybackState) ReflectionHelpers.getField(session(service), "mPlaybackState")).getState();
    }

    private Intent started() {
        // Peeks, so the intent is still queued when AppHost delivers it to the service.
        Intent intent = shadowOf(app).peekNextStartedService();
        AppHost.deliverStartedServices();
        return intent;
    }

    private void assertStarted(String action, String url) {
        Intent intent = started();
        // Compares action and URL as one string so a failure shows both; a missing URL extra
        // prints as null.
        assertEquals(action + " " + url, intent.getAction() + " " + intent.getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
    }

    private static boolean pollPending(RadioMediaBrowserService browser) {
        // True while the browser's metadata poll runnable is queued on its handler.
        return RadioMediaBrowserService.getHandler(browser).hasCallbacks(RadioMediaBrowserService.getMetadataPoll(browser));
    }

    private RadioPlayerService playStream(float volume) {
        // Starts the service with ACTION_PLAY, a live test stream and the given volume.
        app.startService(new Intent(app, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_PLAY)
                .putExtra(RadioPlayerService.EXTRA_STREAM_URL, "https://radio-service.example/radio/stream.mp3?listenerId=focus-test&fast=1&live=1&mode=live")
                .putExtra(RadioPlayerService.EXTRA_VOLUME, volume));
        // Pumps 20 so the service is created before it is looked up.
        AppHost.pump(20);
        RadioPlayerService service = AppHost.service(RadioPlayerService.class);
        // Waits until ExoPlayer reports playing; a second call reuses the same service.
        AppHost.pumpUntil(() -> playing(service), 20000);
        return service;
    }

    private static ExoPlayer player(RadioPlayerService service) {
        return RadioPlayerService.getActivePlayer(service);
    }

    private static boolean playing(RadioPlayerService service) {
        return player(service) != null && player(service).isPlaying();
    }

    private static AudioManager.OnAudioFocusChangeListener focus() {
        // The listener from the most recent focus request, so it is only valid after playback has
        // requested focus.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    private String lastStatusMessage() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The message extra of the last broadcast sent, or null if none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringExtra(RadioPlayerService.EXTRA_PLAYBACK_MESSAGE);
    }

    private static JSONObject get(String url) throws Exception {
        // Reads a server JSON response directly, to check the server's own view.
        return new JSONObject(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void autoBrowsesSevenModesAndPlaysOneWithItsTitleThenTheTracks() {
        // Creates the browser service without binding, then registers its binder so that a real
        // MediaBrowser can connect through the shadow.
        RadioMediaBrowserService browser = Robolectric.buildService(RadioMediaBrowserService.class).create().get();
        ComponentName name = new ComponentName(app, RadioMediaBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, browser.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // Maps this process's uid to the app package, for the package lookup made when the client
        // connects.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        MediaBrowser client = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {}, null);
        client.connect();
        AppHost.pumpUntil(client::isConnected, 20000);
        List<String> ids = new ArrayList<>();
        client.subscribe(client.getRoot(), new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                // Only playable items are collected, in the order the browser returned them.
                for (MediaBrowser.MediaItem item : children) if (item.isPlayable()) ids.add(item.getMediaId());
            }
        });
        AppHost.pumpUntil(() -> !ids.isEmpty(), 20000);
        assertEquals(List.of("mode:live", "mode:new", "mode:requests", "mode:staff", "mode:country", "mode:rock", "mode:rap"), ids);

        // Selecting rock sets the session title to Rock and the playing state at once, before any
        // audio.
        callback(browser).onPlayFromMediaId("mode:rock", null);
        assertEquals("Rock", title(browser));
        assertEquals(PlaybackState.STATE_PLAYING, state(browser));
        String url = AUTO + "&live=1&mode=rock";
        // The started URL is the base URL with live=1 and mode=rock.
        assertStarted(RadioPlayerService.ACTION_PLAY, url);
        // Waits until the stream's title has replaced the session title.
        AppHost.pumpUntil(() -> RadioPlayerService.audibleMetadata(url) != null
                && RadioPlayerService.audibleMetadata(url).optString("title").equals(title(browser)), 20000);

        // Pause sends ACTION_PAUSE with no URL, sets paused, cancels the metadata poll and clears
        // the player's wanted flag.
        callback(browser).onPause();
        assertStarted(RadioPlayerService.ACTION_PAUSE, null);
        assertEquals(PlaybackState.STATE_PAUSED, state(browser));
        assertFalse(pollPending(browser));
        assertFalse(RadioPlayerService.isPlaybackWanted(AppHost.service(RadioPlayerService.class)));
        // Play after pause starts the live mode, not the rock mode chosen before, and queues the
        // poll again.
        callback(browser).onPlay();
        assertStarted(RadioPlayerService.ACTION_PLAY, AUTO + "&live=1&mode=live");
        assertTrue(pollPending(browser));
        // Stop sends ACTION_STOP, sets stopped and cancels the poll.
        callback(browser).onStop();
        assertStarted(RadioPlayerService.ACTION_STOP, null);
        assertEquals(PlaybackState.STATE_STOPPED, state(browser));
        assertFalse(pollPending(browser));
    }

    @Test
    public void mediaIdsWithoutAKnownModePlayLiveAndTheServerNamesTheTrack() throws Exception {
        RadioMediaBrowserService browser = Robolectric.buildService(RadioMediaBrowserService.class).create().get();
        // An id without the mode: prefix, an unknown mode and null all fall back to live.
        for (String id : new String[] {"rock", "mode:jazz", null}) {
            callback(browser).onPlayFromMediaId(id, null);
            assertEquals("Live Radio", title(browser));
            // getNextStartedService removes the intent, so each pass of the loop reads its own
            // start.
            assertEquals(AUTO + "&live=1&mode=live", shadowOf(app).getNextStartedService().getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
        }
        // The placeholder title is later replaced by one that the server lists among its tracks.
        AppHost.pumpUntil(() -> !"Live Radio".equals(title(browser)), 20000);
        assertTrue(get("https://radio-service.example/api/radio/summary").getJSONArray("tracks").toString()
                .contains("\"title\":\"" + title(browser) + "\""));
    }

    @Test
    public void skipReachesTheServerAndPlaysTheCustomStream() throws Exception {
        RadioMediaBrowserService browser = Robolectric.buildService(RadioMediaBrowserService.class).create().get();
        callback(browser).onSkipToNext();
        // Polls in real time with 20 ms sleeps rather than idling the looper, until a start intent
        // is queued, and fails after 20 s.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(app).peekNextStartedService() == null; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The custom stream URL carries listenerMode=custom and no live or mode parameters.
        assertStarted(RadioPlayerService.ACTION_PLAY, "https://radio-station.example/radio/stream.mp3?listenerId=android_auto&listenerMode=custom&fast=1");
        // The server reports the custom listener mode for this listener.
        assertEquals("custom", get("https://radio-service.example/api/radio/now-playing?listenerId=android_auto&listenerMode=custom").getString("listenerMode"));
        // Idles 20 ms so that posted session updates run before the state and poll checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(PlaybackState.STATE_PLAYING, state(browser));
        assertTrue(pollPending(browser));
    }

    private boolean press(RadioPlayerService service, int action, int code, int repeat) {
        // Wraps a key event with the given action, code and repeat count in a media-button intent,
        // and returns whether the callback handled it.
        return callback(service).onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, code, repeat)));
    }

    @Test
    public void mediaButtonsActOncePerPress() {
        // Preload creates the service without playing, so the first play/pause press starts
        // playback.
        app.startService(new Intent(app, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_PRELOAD));
        AppHost.pump(20);
        RadioPlayerService service = AppHost.service(RadioPlayerService.class);
        // A first key-down with repeat 0 sends the matching service action; play/pause and the
        // headset hook toggle, and the others are fixed.
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        assertEquals(RadioPlayerService.ACTION_PLAY, started().getAction());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        assertEquals(RadioPlayerService.ACTION_PAUSE, started().getAction());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        assertEquals(RadioPlayerService.ACTION_PLAY, started().getAction());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
        assertEquals(RadioPlayerService.ACTION_PAUSE, started().getAction());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0));
        assertEquals(RadioPlayerService.ACTION_STOP, started().getAction());
        // A repeated key-down (repeat 1) followed by its key-up must send nothing, even after a
        // second of clock.
        for (int code : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP}) {
            press(service, KeyEvent.ACTION_DOWN, code, 1);
            press(service, KeyEvent.ACTION_UP, code, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(KeyEvent.keyCodeToString(code), shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        RadioPlayerService service = playStream(0.85f);
        AudioManager.OnAudioFocusChangeListener focus = focus();
        // A transient loss pauses the player, and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.pump(100);
        assertFalse(player(service).getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player(service).getPlayWhenReady());
        // Ducking keeps playing at a lower level, where 0.136 is 0.85 × 0.16; the gain that
        // follows restores 0.85.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.136f, player(service).getVolume(), 0.001f);
        assertTrue(player(service).getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.85f, player(service).getVolume(), 0.001f);
        // A permanent loss stops playback, broadcasts the status message and clears the wanted
        // flag.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.pump(100);
        assertEquals("Another app is using audio", lastStatusMessage());
        assertFalse(RadioPlayerService.isPlaybackWanted(service));
    }

    @Test
    public void playAfterPausingDuringAFocusLossIsHeard() {
        playStream(0.85f);
        // Pausing during a transient loss and then playing again must leave the player playing;
        // playStream's wait fails otherwise.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        app.startService(new Intent(app, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_PAUSE));
        AppHost.pump(100);
        playStream(0.85f);
    }

    @Test
    public void duckedVolumeHasAFloorAndHoldsWhenPlayStartsAgain() {
        RadioPlayerService service = playStream(0.3f);
        AudioManager.OnAudioFocusChangeListener focus = focus();
        // At 0.3 a factor of 0.16 would give 0.048, so the expected 0.08 is the floor.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.08f, player(service).getVolume(), 0.001f);
        // Playing again at 0.5 while still ducked keeps the ducked 0.08, not the new volume.
        playStream(0.5f);
        assertEquals(0.08f, player(service).getVolume(), 0.001f);
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() {
        RadioPlayerService service = playStream(0.85f);
        // The becoming-noisy broadcast stands for unplugged headphones.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Waits for the status message, then checks that playback is neither wanted nor running.
        AppHost.pumpUntil(() -> "Headphones disconnected".equals(lastStatusMessage()), 20000);
        assertFalse(RadioPlayerService.isPlaybackWanted(service));
        assertFalse(playing(service));
    }
}
