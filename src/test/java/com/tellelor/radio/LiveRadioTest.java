/*
 * Drives the launched MainActivity and RadioPlayerService end to end under Robolectric and checks
 * playback, now-playing text, volume, stream URLs and reconnects. Each test launches the activity
 * through AppHost and acts through views, notification actions, session callbacks or service
 * intents. It then pumps the main looper until the service's player and the activity's
 * playbackState agree. The helpers at the bottom read the service's active player and the posted
 * notification. tearDown shuts AppHost down so that no service or player carries into the next
 * test.
 */
package com.tellelor.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import app.playback.MediaSessionCallback;
import app.playback.MetadataResponseHandler;
import app.playback.PlayerEventListener;
import app.playback.StationResponseHandler;
import app.dispatch.DispatchTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {
    /**
     * Robolectric's application for this test, used to reach system services and to start the
     * service directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @After
    public void tearDown() {
        // Shuts down what AppHost launched, so the next test starts with no running service or
        // player.
        AppHost.shutdown();
    }

    @Test
    public void playAndPauseFromTheScreenButtons() {
        // get() returns the created activity; the tests read its public state fields after each
        // pump.
        a = AppHost.launch().get();
        AppHost.findText(a.getWindow().getDecorView(), Button.class, "Play").performClick();
        awaitPlaying();
        assertEquals("Playing live", a.statusText.getText().toString());
        // Expects the Wi-Fi label for the network the test starts on.
        assertEquals("Wi-Fi", a.connectionStatusText.getText().toString());
        assertTrue(a.animating);

        // Searches only the mini player's container for the Pause button.
        AppHost.findText((View) a.miniTitle.getParent(), Button.class, "Pause").performClick();
        awaitStopped("paused");
        assertEquals("Paused", a.statusText.getText().toString());
        assertNotNull(AppHost.findText(a.getWindow().getDecorView(), Button.class, "Play"));
        assertFalse(a.animating);
        // The notification stays posted while paused and keeps the station name as its title.
        assertEquals("Stars & Stripes Radio", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playAndPauseFromTheNotificationAndTheMediaSession() throws Exception {
        a = AppHost.launch().get();
        a.playStation();
        awaitPlaying();
        // Fetched after awaitPlaying so that the service exists; the session callback below is
        // built on it.
        RadioPlayerService s = AppHost.service(RadioPlayerService.class);
        // While playing, action 1 of the notification pauses; the next send uses action 0, which
        // resumes once paused.
        notification().actions[1].actionIntent.send();
        awaitStopped("paused");
        notification().actions[0].actionIntent.send();
        awaitPlaying();

        // A callback built directly on the service, so session commands are tested without a
        // system session.
        MediaSessionCallback session = new MediaSessionCallback(s, 1);
        session.onPause();
        awaitStopped("paused");
        // A search for country also starts playback; the test checks only that playing resumes.
        session.onPlayFromSearch("country", null);
        awaitPlaying();
        session.onStop();
        awaitStopped("stopped");
        // Stop, unlike pause, removes notification 1776.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1776));
        // Play still works after stop, when the notification is gone.
        session.onPlay();
        awaitPlaying();
    }

    @Test
    public void nowPlayingTakesTheStreamTitleOverTheApiTrack() {
        a = AppHost.launch().get();
        // Waits for an API track id with the t prefix before playback, so the later stream title
        // has an API title to win over.
        AppHost.pumpUntil(() -> a.currentTrackId.startsWith("t"), 20_000);
        a.playStation();
        awaitPlaying();
        AppHost.awaitStreamTrack(a);
        // audibleMetadata gives the artist and title parsed from the stream for this source URL;
        // the screen, mini player, notification text and saved last_title must all follow it.
        JSONObject icy = RadioPlayerService.audibleMetadata(a.currentSource());
        assertEquals(icy.optString("title"), a.titleText.getText().toString());
        // The mini title joins artist and title with a space, a dash and a space.
        assertEquals(icy.optString("artist") + " - " + icy.optString("title"), a.miniTitle.getText().toString());
        assertEquals(a.miniTitle.getText().toString(), notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(icy.optString("title"), a.prefs.getString("last_title", ""));
    }

    @Test
    public void volumeSliderSetsThePlayerAtOnceAndIsKeptForTheNextStart() {
        a = AppHost.launch().get();
        a.playStation();
        ExoPlayer first = awaitPlaying();
        // The slider is the second child of the row holding the 85% label, found by that label's
        // starting text.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) AppHost.findText(a.getWindow().getDecorView(), TextView.class, "85%").getParent()).getChildAt(1);
        // Two left presses take 85% to 75%, so each key step is five percent.
        for (int i = 0; i < 2; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Pumps 100 so the change reaches the service's player.
        AppHost.pump(100);
        assertEquals(0.75f, first.getVolume(), 0.001f);
        assertNotNull(AppHost.findText((View) bar.getParent(), TextView.class, "75%"));

        // Pause and play build a new player, which must start at the kept 0.75.
        a.togglePlayback();
        awaitStopped("paused");
        a.togglePlayback();
        assertEquals(0.75f, awaitPlaying().getVolume(), 0.001f);
        // The slider value is also saved under the volume preference.
        assertEquals(0.75f, a.prefs.getFloat("volume", 0), 0.001f);
    }

    @Test
    public void droppedStreamReconnectsAndPlaysAgain() {
        a = AppHost.launch().get();
        a.playStation();
        ExoPlayer first = awaitPlaying();
        // Reports the default network as lost through the registered callbacks.
        network(false);
        // On loss the player is released, and the activity shows reconnecting before any new
        // player exists.
        AppHost.pumpUntil(() -> player() == null && "reconnecting".equals(a.playbackState), 20_000);
        assertEquals("Reconnecting...", a.statusText.getText().toString());
        network(true);
        // A different player instance is expected after the network returns.
        assertNotSame(first, awaitPlaying());
        assertEquals("Playing live", a.statusText.getText().toString());
    }

    @Test
    public void listenerAndQualityReachThePlayerUrlAndTheNowPlayingRequest() throws Exception {
        a = AppHost.launch().get();
        a.playStation();
        // Reads the query parameters of the URL the player actually loaded.
        Uri played = uri(awaitPlaying());
        assertEquals(a.listenerId(), played.getQueryParameter("listenerId"));
        assertEquals("live", played.getQueryParameter("mode"));
        assertEquals("high", played.getQueryParameter("quality"));
        // From the live stream the service builds a now-playing request with the same listener and
        // mode, plus fast=1 and a delaySeconds value.
        Uri request = Uri.parse(nowPlayingUrl(a.currentSource()));
        assertEquals("/api/radio/now-playing", request.getPath());
        assertEquals(a.listenerId(), request.getQueryParameter("listenerId"));
        assertEquals("live", request.getQueryParameter("mode"));
        assertEquals("1", request.getQueryParameter("fast"));
        assertNotNull(request.getQueryParameter("delaySeconds"));
        // A custom stream keeps its own listenerMode, live, quality and fast values in the
        // request.
        Uri custom = Uri.parse(nowPlayingUrl("https://radio-service.example/radio/stream.mp3?listenerId=x&listenerMode=custom&live=1&quality=low&fast=0"));
        assertEquals("custom", custom.getQueryParameter("listenerMode"));
        assertEquals("1", custom.getQueryParameter("live"));
        assertEquals("low", custom.getQueryParameter("quality"));
        assertEquals("0", custom.getQueryParameter("fast"));
        // A single-track URL becomes a replay request by trackId, with the mode replaced and
        // listenerId dropped.
        Uri replay = Uri.parse(nowPlayingUrl("https://radio-service.example/radio/tracks/t03?listenerId=x&mode=new"));
        assertEquals("t03", replay.getQueryParameter("trackId"));
        assertEquals("replay", replay.getQueryParameter("mode"));
        assertNull(replay.getQueryParameter("listenerId"));
    }

    // ---- rules ----

    @Test
    public void volumeIsClampedAndSilenceIsKeptOnlyFromTheSlider() {
        a = AppHost.launch().get();
        a.playStation();
        ExoPlayer p = awaitPlaying();
        // Sent 1.7 is clamped to 1.0, NaN falls back to 0.85, and a low but non-zero 0.03 is
        // applied as given.
        volume(1.7f);
        assertEquals(1f, p.getVolume(), 0.001f);
        volume(Float.NaN);
        assertEquals(0.85f, p.getVolume(), 0.001f);
        volume(0.03f);
        assertEquals(0.03f, p.getVolume(), 0.001f);
        // After a pause, 0.03 written straight into the activity field is not honoured and the
        // next start uses 0.85; near-silence is kept only from a slider change.
        a.togglePlayback();
        awaitStopped("paused");
        a.volume = 0.03f;
        a.togglePlayback();
        assertEquals(0.85f, awaitPlaying().getVolume(), 0.001f);
    }

    @Test
    public void qualityTierInThePlayerUrlFollowsNetworkAndDataSaver() {
        a = AppHost.launch().get();
        // Switches to cellular before starting, so the quality rule sees it.
        AppHost.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // quality=high is appended to a URL that already carries a quality; the player URL must
        // then hold exactly one quality, medium.
        a.startPlayback(a.currentSource() + "&quality=high", null);
        assertEquals(List.of("medium"), uri(awaitPlaying()).getQueryParameters("quality"));
        a.togglePlayback();
        awaitStopped("paused");
        // With data saver on, the next start drops to low.
        a.prefs.edit().putBoolean("low_data", true).apply();
        a.togglePlayback();
        assertEquals("low", uri(awaitPlaying()).getQueryParameter("quality"));
    }

    @Test
    public void reconnectBacksOffAndDropsToLowQualityAndStopsWhenTurnedOff() throws Exception {
        a = AppHost.launch().get();
        // An unreachable host, so each load fails and the service retries.
        a.play("https://offline.example/radio/stream.mp3?listenerId=x&mode=live");
        // Each entry is the clock time from one player being released to the next one appearing.
        long[] delays = new long[3];
        for (int n = 0; n < 3; n++) {
            // failing is the player for this attempt; fastUntil is used because the waits run
            // several seconds of clock.
            ExoPlayer failing = fastUntil(() -> player() != null);
            fastUntil(() -> player() == null);
            long down = SystemClock.uptimeMillis();
            fastUntil(() -> player() != null && player() != failing);
            delays[n] = SystemClock.uptimeMillis() - down;
        }
        // Backoff doubles, about 1 s, 2 s, then 4 s; 60 ms of tolerance covers the 20 ms clock
        // steps.
        assertEquals(1000, delays[0], 60);
        assertEquals(2000, delays[1], 60);
        assertEquals(4000, delays[2], 60);
        // After repeated failures the retry URL asks for low quality.
        assertEquals("low", uri(player()).getQueryParameter("quality"));

        a.prefs.edit().putBoolean("auto_reconnect", false).apply();
        ExoPlayer last = player();
        // Waits for the last player to fail while the activity still reports reconnecting.
        fastUntil(() -> "reconnecting".equals(a.playbackState) && last.getPlayerError() != null);
        // 300 steps move the clock 6 s, and the same player must still be active, so no retry
        // replaced it.
        for (int i = 0; i < 300; i++) step();
        assertSame(last, player());
    }

    @Test
    public void staleOrFailedNowPlayingResponsesAreHandled() throws Exception {
        a = AppHost.launch().get();
        // Waits for the first metadata request to finish, so metadataRequestId holds the latest
        // request.
        AppHost.pumpUntil(() -> !a.metadataPending && a.currentTrackId.startsWith("t"), 20_000);
        String title = a.titleText.getText().toString();
        JSONObject other = new JSONObject().put("currentTrack", new JSONObject().put("id", "zz").put("title", "Other").put("artist", "X"));
        // A response tagged with an older request id must be dropped.
        new MetadataResponseHandler(a, a.metadataRequestId - 1, a.currentSource()).onResponse(other);
        // A response with the current id but for a different source (mode=new added) must also be
        // dropped.
        new MetadataResponseHandler(a, a.metadataRequestId, a.currentSource() + "&mode=new").onResponse(other);
        assertEquals(title, a.titleText.getText().toString());
        // Only the current id and the current source together update the title.
        new MetadataResponseHandler(a, a.metadataRequestId, a.currentSource()).onResponse(other);
        assertEquals("Other", a.titleText.getText().toString());
        // Runs a DispatchTask wrapping a StationResponseHandler, both given 2, on this thread; the
        // reconnecting placeholder title is expected afterwards.
        new DispatchTask(2, new StationResponseHandler(a, 2)).run();
        assertEquals("Song information reconnecting...", a.titleText.getText().toString());
    }

    @Test
    public void icyTitleSplitsAtTheFirstSeparator() {
        a = AppHost.launch().get();
        a.playStation();
        ExoPlayer p = awaitPlaying();
        RadioPlayerService s = AppHost.service(RadioPlayerService.class);
        // A listener bound to the service and the current player, fed ICY metadata directly.
        PlayerEventListener listener = new PlayerEventListener(s, p);
        // Only the first separator splits: the artist is before it, and the rest, including the
        // second separator, is the title.
        listener.onMetadata(new Metadata(new IcyInfo(new byte[0], "Glass Foxes - Northbound - Live", null)));
        JSONObject track = RadioPlayerService.audibleMetadata(a.currentSource());
        assertEquals("Glass Foxes", track.optString("artist"));
        assertEquals("Northbound - Live", track.optString("title"));
        // With no separator the whole text is the title, and the artist falls back to the
        // station's name.
        listener.onMetadata(new Metadata(new IcyInfo(new byte[0], "Station Jingle", null)));
        track = RadioPlayerService.audibleMetadata(a.currentSource());
        assertEquals("Station Jingle", track.optString("title"));
        assertEquals("Hometown Broadcast", track.optString("artist"));
    }

    /**
     * Returns null when no service instance exists; the service's active player may itself be null
     * while stopped or reconnecting.
     */
    private ExoPlayer player() {
        RadioPlayerService s = AppHost.service(RadioPlayerService.class);
        return s == null ? null : RadioPlayerService.getActivePlayer(s);
    }

    private ExoPlayer awaitPlaying() {
        // Needs all three: a player exists, ExoPlayer reports playing, and the activity has seen
        // it.
        AppHost.pumpUntil(() -> player() != null && player().isPlaying() && a.playing, 20_000);
        // Reads the player after the wait, so callers get the instance that is playing now.
        return player();
    }

    private void awaitStopped(String state) {
        // state is the activity's playbackState string, such as paused, stopped or reconnecting;
        // the player must be gone too.
        AppHost.pumpUntil(() -> player() == null && state.equals(a.playbackState), 20_000);
    }

    private static Uri uri(ExoPlayer player) {
        // The URI of the media item the player was given, carrying the query the service built.
        return player.getCurrentMediaItem().localConfiguration.uri;
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1776);
    }

    private void volume(float level) {
        // Sends ACTION_VOLUME straight to the service, bypassing the slider, then pumps 40 so the
        // volume is applied.
        app.startService(new Intent(app, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_VOLUME).putExtra(RadioPlayerService.EXTRA_VOLUME, level));
        AppHost.pump(40);
    }

    /** The service's own now-playing request for a stream (private, so called reflectively). */
    private static String nowPlayingUrl(String stream) throws Exception {
        // Looked up by name and signature on each call; a rename or a parameter change breaks this
        // at run time, not at compile time.
        Method build = RadioPlayerService.class.getDeclaredMethod("nowPlayingUrl", String.class);
        build.setAccessible(true);
        // Invoked on the running service instance, so the calling test must start the service
        // first.
        return (String) build.invoke(AppHost.service(RadioPlayerService.class), stream);
    }

    /** Makes the device's default network go away or come back, as Android reports it to its callbacks. */
    private void network(boolean up) {
        ShadowConnectivityManager shadow = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Marks the network active first, so getActiveNetwork returns a Network to hand to the
        // callbacks even when it is going down.
        shadow.setDefaultNetworkActive(true);
        Network network = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        shadow.setDefaultNetworkActive(up);
        // Iterates a copy, so a callback that registers or unregisters during the loop does not
        // change the list being walked.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (up) callback.onAvailable(network); else callback.onLost(network);
        }
    }

    /** Like AppHost.pumpUntil, but 20 ms of clock per 2 ms of real time, to get through the player's load retries. */
    private ExoPlayer fastUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 6000 steps give 120 s of looper clock before giving up.
            if (i > 6000) throw new AssertionError("condition not reached");
            step();
        }
        return player();
    }

    private static void step() throws InterruptedException {
        // Started-service intents are delivered before each clock step, so retries sent through
        // intents run.
        AppHost.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The 2 ms real sleep lets work off the main looper progress between clock steps.
        Thread.sleep(2);
    }
}
