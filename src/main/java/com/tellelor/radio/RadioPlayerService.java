/*
 * Runs a background Android service that streams a live radio station, a replay track or a saved
 * offline file through an ExoPlayer, controlled by start intents that carry an action and extras.
 * onStartCommand handles each action; play requests set shouldPlay and call startPlayback.
 * startPlayback builds a new player for the URL from playbackUrl, which adds the locked quality
 * tier, unless the current player is already bound to that URL. A main-looper handler runs the
 * watchdog, reconnect, network-recovery and now-playing poll tasks, and all of them share this
 * instance's fields. stopPlayback and scheduleReconnect tear down the player and reset the stall
 * timers. Status goes out as package-scoped broadcasts and through the MediaSession and
 * notification, and static accessors let helper classes in another package read and change the
 * live instance.
 */
package com.tellelor.radio;

import app.playback.FixedRetryCountPolicy;
import app.playback.MediaSessionCallback;
import app.playback.NetworkMonitor;
import app.playback.PlayerEventListener;
import app.playback.ReconnectState;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Within this class, fields change only in lifecycle methods, handler tasks and the network
 * callback registered on the same handler, so they all run on the main looper. The metadata thread
 * touches only captured final values and posts its results back through the handler.
 */
public class RadioPlayerService extends Service {
    /**
     * Actions read by onStartCommand. An intent whose action matches none of the explicit checks,
     * or has no action at all, falls through to the play path.
     */
    public static final String ACTION_PLAY = "com.tellelor.radio.PLAY";
    public static final String ACTION_PAUSE = "com.tellelor.radio.PAUSE";
    public static final String ACTION_STOP = "com.tellelor.radio.STOP";
    public static final String ACTION_PRELOAD = "com.tellelor.radio.PRELOAD";
    public static final String ACTION_VOLUME = "com.tellelor.radio.VOLUME";
    public static final String ACTION_REFRESH_SETTINGS = "com.tellelor.radio.REFRESH_SETTINGS";
    /**
     * Broadcast action sent by broadcastPlaybackStatus, limited to this package and carrying the
     * three EXTRA_ keys below.
     */
    public static final String ACTION_PLAYBACK_STATUS = "com.tellelor.radio.PLAYBACK_STATUS";
    public static final String ACTION_NOW_PLAYING = "com.tellelor.radio.NOW_PLAYING";
    public static final String EXTRA_PLAYBACK_STATUS = "playback_status";
    public static final String EXTRA_PLAYBACK_MESSAGE = "playback_message";
    public static final String EXTRA_ACTIVE_STREAM_URL = "active_stream_url";
    /**
     * Base endpoint for track metadata; nowPlayingUrl appends query parameters derived from the
     * stream URL.
     */
    private static final String NOW_PLAYING_URL = "https://broadcast.example/api/radio/now-playing";

    public static final String EXTRA_STREAM_URL = "stream_url";
    public static final String EXTRA_FALLBACK_STREAM_URL = "fallback_stream_url";
    public static final String EXTRA_VOLUME = "volume";

    /**
     * Channel and id shared by startForeground, notify and cancel, so every update replaces the
     * same notification.
     */
    private static final String CHANNEL_ID = "stars_stripes_radio_playback";
    private static final int NOTIFICATION_ID = 1776;

    /**
     * Default stream, which normalizedStreamUrl substitutes for a null or blank URL.
     */
    private static final String STREAM_URL = "https://broadcast.example/radio/stream.mp3";
    private static final String LOG_TAG = "SSMRadioPlayer";
    /**
     * Buffer durations passed to DefaultLoadControl when the extra_buffer preference is off.
     * START_BUFFER_MS applies in both modes.
     */
    private static final int START_BUFFER_MS = 1500;
    private static final int MIN_BUFFER_MS = 6000;
    private static final int MAX_BUFFER_MS = 20000;
    private static final int REBUFFER_MS = 3000;
    /**
     * Stall limits checked by playerStillHealthy. Once a player is healthy the watchdog re-checks
     * every WATCHDOG_INTERVAL_MS, so a stall is caught within one interval after its limit passes.
     */
    private static final long PLAYBACK_STALL_TIMEOUT_MS = 22000;
    private static final long BUFFERING_STALL_TIMEOUT_MS = 20000;
    private static final long READY_NOT_PLAYING_TIMEOUT_MS = 15000;
    private static final long WATCHDOG_INTERVAL_MS = 5000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance; the
     * static lookups below read it to answer for the running service.
     */
    private static RadioPlayerService activeService;

    private ExoPlayer player;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private WifiManager.WifiLock wifiLock;
    private MediaSession mediaSession;
    private BassBoost bassBoost;
    private Equalizer equalizer;
    private LoudnessEnhancer loudnessEnhancer;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * User volume in 0..1. While ducked, the player gets max(0.08, volume * 0.16) instead.
     */
    private float volume = 0.85f;
    /**
     * Quality tier fixed for the current session so that rebuilding the player produces the same
     * URL. Null means no tier is chosen yet. scheduleReconnect forces "low" after repeated
     * attempts, and stopPlayback clears it once playback is no longer wanted.
     */
    private String lockedQuality;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Its attempts count drives the reconnect backoff. reconnectAttempts below only mirrors it.
     */
    private final ReconnectState reconnectState = new ReconnectState();
    private int reconnectAttempts = 0;
    /**
     * Keeps scheduleReconnect from queuing a second reconnect. It is cleared when
     * reconnectRunnable runs and by stopPlayback and startPlayback.
     */
    private boolean reconnectPending = false;
    /**
     * The user's wish to play. It is persisted as service_should_play so that a sticky restart
     * with a null intent can resume.
     */
    private boolean shouldPlay = false;
    /**
     * True while a transient focus loss holds the player paused; playerStillHealthy then reports
     * healthy so the watchdog does not reconnect.
     */
    private boolean focusPaused = false;
    private boolean ducked = false;
    /**
     * Lifecycle of the current player: preparing is set when it is built, and prepared is set
     * through the ensurePlaying and ensurePaused bridges.
     */
    private boolean playerPrepared = false;
    private boolean playerPreparing = false;
    /**
     * Reset for every new player and set through the bridges once it plays. It chooses between
     * "playing" and "connecting" wording and gates the now-playing poll.
     */
    private boolean producedAudio = false;
    /**
     * True while a prepared player is kept running muted, without focus, although playback is not
     * wanted.
     */
    private boolean warmPreloadActive = false;
    /**
     * Set when startPlayback switched to a saved file for lack of network. While it holds,
     * onAvailable hands the event to NetworkMonitor.
     */
    private boolean automaticOfflineFallback = false;
    /**
     * Set when the default network changes or disappears; networkRecoveryRunnable then rebuilds
     * the player instead of trusting the old connection.
     */
    private boolean networkTransitionPending = false;
    private Network activePlaybackNetwork;
    /**
     * Stall timestamps in epoch milliseconds, where 0 means not started.
     * lastObservedPlayerPositionMs uses -1 for "no baseline yet".
     */
    private long notPlayingSinceMs = 0;
    private long bufferingSinceMs = 0;
    private long readyNotPlayingSinceMs = 0;
    private long lastObservedPlayerPositionMs = -1;
    private long lastPositionAdvanceAtMs = 0;
    private String currentTitle = "Stars & Stripes Radio";
    private String currentArtist = "Live Radio";
    private String currentStreamUrl = STREAM_URL;
    private String fallbackStreamUrl = STREAM_URL;
    /**
     * URL the current player was prepared with, or "" when no player is bound. startPlayback
     * compares it with playbackUrl to decide whether to reuse the player.
     */
    private String activePlayerUrl = "";
    /**
     * Incremented on every real change of currentStreamUrl. A metadata response is applied only if
     * the generation it captured still matches.
     */
    private long streamGeneration = 0;
    /**
     * Incremented for each metadata request, on a source change and when polling stops, so only
     * the newest response can be applied.
     */
    private long metadataRequestSequence = 0;
    private boolean metadataRequestInFlight = false;
    /**
     * Set when in-stream track metadata arrives through setNowPlaying. From then on, HTTP metadata
     * no longer overrides a live stream's title.
     */
    private boolean receivedStreamMetadata = false;
    /**
     * Track reported by the stream, together with the URL it belongs to; audibleMetadata hands it
     * out only for that URL.
     */
    private JSONObject audibleTrack;
    private String audibleTrackStreamUrl;
    /**
     * Audio session the effects are attached to, or -1 when none are attached.
     */
    private int audioEffectsSessionId = -1;
    /**
     * Last diagnostic line, kept so that identical consecutive events are written only once.
     */
    private String lastDiagnostic = "";

    public RadioPlayerService() {
        // Starts playingSince at -1, the same value scheduleReconnect writes when it begins a new
        // attempt.
        reconnectState.playingSince = -1L;
    }

    /**
     * Returns the URL the player actually opened, with app and quality parameters, when the
     * running service is on this station and has a bound player; otherwise returns the argument
     * unchanged. For example, for the current station it might return
     * "...?app=android-service&quality=high".
     */
    public static String resolvedPlaybackUrl(String streamUrl) {
        RadioPlayerService service = RadioPlayerService.activeService;
        return service != null
            && service.currentStreamUrl.equals(streamUrl)
            && !service.activePlayerUrl.isEmpty()
            ? service.activePlayerUrl
            : streamUrl;
    }

    /**
     * Null unless the service wants to play and the stored track was captured while this same URL
     * was current.
     */
    public static JSONObject audibleMetadata(String streamUrl) {
        RadioPlayerService service = RadioPlayerService.activeService;
        return service != null
            && service.shouldPlay
            && streamUrl.equals(service.audibleTrackStreamUrl)
            ? service.audibleTrack : null;
    }

    /**
     * Seconds of audio buffered ahead of the play position, clamped to 0..180. For example, 12_500
     * ms buffered gives 12.5, and anything over three minutes gives 180. It returns 0 when the URL
     * is not the current stream or there is no player.
     */
    public static double metadataDelaySeconds(String streamUrl) {
        RadioPlayerService service = RadioPlayerService.activeService;
        if (service == null || service.player == null || !service.currentStreamUrl.equals(streamUrl)) {
            return 0;
        }
        return Math.max(0, Math.min(180, service.player.getTotalBufferedDuration() / 1_000.0));
    }

    /**
     * Static bridges for the player listener, watchdog, commands and callbacks. None of them checks
     * service for null.
     */
    public static ExoPlayer getActivePlayer(RadioPlayerService service) { return service.player; }
    public static Handler getHandler(RadioPlayerService service) { return service.handler; }
    public static ReconnectState getReconnectState(RadioPlayerService service) { return service.reconnectState; }
    public static boolean isPlaybackWanted(RadioPlayerService service) { return service.shouldPlay; }
    public static boolean isOfflinePlayback(RadioPlayerService service) { return service.isOfflineAudio(); }
    public static boolean isReplayActive(RadioPlayerService service) { return service.isDirectTrackUrl(service.currentStreamUrl); }
    public static boolean hasNetworkConnection(RadioPlayerService service) { return service.hasNetwork(); }
    public static boolean isStreamHealthy(RadioPlayerService service) { return service.playerStillHealthy(); }
    public static boolean isFocusPaused(RadioPlayerService service) { return service.focusPaused; }
    public static boolean canReconnect(RadioPlayerService service) { return service.autoReconnectEnabled(); }

    public static long getBufferingSince(RadioPlayerService service) { return service.bufferingSinceMs; }
    public static void setBufferingSince(RadioPlayerService service, long value) { service.bufferingSinceMs = value; }
    public static long getReadySince(RadioPlayerService service) { return service.readyNotPlayingSinceMs; }
    public static void setReadySince(RadioPlayerService service, long value) { service.readyNotPlayingSinceMs = value; }
    public static long getIdleSince(RadioPlayerService service) { return service.notPlayingSinceMs; }
    public static void setIdleSince(RadioPlayerService service, long value) { service.notPlayingSinceMs = value; }
    public static long getLastPosition(RadioPlayerService service) { return service.lastObservedPlayerPositionMs; }
    public static void setLastPosition(RadioPlayerService service, long value) { service.lastObservedPlayerPositionMs = value; }
    public static long getLastProgressAt(RadioPlayerService service) { return service.lastPositionAdvanceAtMs; }
    public static void setLastProgressAt(RadioPlayerService service, long value) { service.lastPositionAdvanceAtMs = value; }

    /**
     * ensurePlaying marks the player prepared and makes it audible. ensurePaused marks it prepared
     * and then either keeps it running muted for a warm preload or pauses it.
     */
    public static void ensurePlaying(RadioPlayerService service, ExoPlayer target) { service.playerPrepared = true; service.playerPreparing = false; service.beginAudiblePlayback(target); }
    public static void ensurePaused(RadioPlayerService service, ExoPlayer target) { service.playerPrepared = true; if (service.warmPreloadActive) service.beginWarmPreload(target); else target.pause(); }
    public static void setConnected(RadioPlayerService service, boolean value) { service.producedAudio = value; }
    public static boolean hasConnected(RadioPlayerService service) { return service.producedAudio; }
    public static void onPlaybackStarted(RadioPlayerService service) { service.producedAudio = true; }
    public static void setBuffering(RadioPlayerService service, boolean value) { service.playerPreparing = value; }

    public static void broadcastStatus(RadioPlayerService service, String status, String message) { service.broadcastPlaybackStatus(status, message); }
    public static void updateSessionState(RadioPlayerService service, int state) { service.updatePlaybackState(state); }
    public static void updateSessionMetadata(RadioPlayerService service, String title, String artist) { service.updateMediaMetadata(title, artist); }
    public static void updateNotification(RadioPlayerService service) { service.updateNotification(); }
    public static void abandonAudioFocus(RadioPlayerService service) { service.abandonAudioFocus(); }
    public static void pausePlayback(RadioPlayerService service) { service.player.pause(); }
    public static void pauseWithMessage(RadioPlayerService service, String message) { service.pauseWithStatus(message); }
    public static void rebuildLiveStream(RadioPlayerService service) { service.scheduleReconnect(); }
    public static boolean returnToLiveStation(RadioPlayerService service, String message) { return service.returnFromDirectTrack(message); }
    /**
     * Switches back to the remembered live station, then either rebuilds playback or only
     * republishes the current status.
     */
    public static void endReplay(RadioPlayerService service, boolean play) { service.setCurrentStreamUrl(service.fallbackStreamUrl); if (play) service.startPlayback(); else service.publishPlayerState(); }

    /**
     * Binds the track to the URL current at this moment and sets receivedStreamMetadata, so later
     * HTTP polls no longer replace a live title.
     */
    public static void setNowPlaying(RadioPlayerService service, JSONObject track) { service.audibleTrack = track; service.audibleTrackStreamUrl = service.currentStreamUrl; service.receivedStreamMetadata = true; }
    public static void clearNowPlaying(RadioPlayerService service) { service.audibleTrack = null; service.audibleTrackStreamUrl = null; }
    public static JSONObject getNowPlaying(RadioPlayerService service) { return service.audibleTrack; }
    public static void recordHistory(RadioPlayerService service, JSONObject track) { service.recordDiagnostic("track", track.optString("artist") + " - " + track.optString("title")); }
    public static void recordStreamError(RadioPlayerService service, String error) { service.recordDiagnostic("stream error", error); }

    public static void handleStartCommand(RadioPlayerService service) { service.startPlayback(); }
    public static void handlePauseCommand(RadioPlayerService service) { service.pauseWithStatus("Paused"); }
    public static void handleStopCommand(RadioPlayerService service) { service.stopAndShutdown(); }
    /**
     * Reuses the focus-regain task: it asks for focus again and restores full volume and playback.
     */
    public static void handleResumeCommand(RadioPlayerService service) { service.regainFocusRunnable.run(); }
    public static void handleRefreshCommand(RadioPlayerService service) { service.adaptiveQualityRunnable.run(); }
    public static void handleReleaseCommand(RadioPlayerService service) { service.stopPlayback(); }
    public static void handleAudioFocusChange(RadioPlayerService service, int focusChange) { service.audioFocusChangeListener.onAudioFocusChange(focusChange); }
    /**
     * Runs the health check only for its side effect of moving the position baseline forward.
     */
    public static void updatePlaybackProgress(RadioPlayerService service) { service.playerStillHealthy(); }
    public static void setNetworkChanged(RadioPlayerService service, boolean value) { service.networkTransitionPending = value; }

    public static boolean isOfflineFallback(RadioPlayerService service) { return service.automaticOfflineFallback; }
    public static void clearOfflineFallback(RadioPlayerService service) { service.automaticOfflineFallback = false; }
    /**
     * A fallback beginning with "file:" is a saved file, not a live station.
     */
    public static boolean hasLiveStream(RadioPlayerService service) { return !service.fallbackStreamUrl.startsWith("file:"); }
    public static String getLiveSource(RadioPlayerService service) { return service.fallbackStreamUrl; }
    public static void setStreamSource(RadioPlayerService service, String streamUrl) { service.setCurrentStreamUrl(streamUrl); }
    public static long getStreamGeneration(RadioPlayerService service) { return service.streamGeneration; }
    public static void setStreamGeneration(RadioPlayerService service, long generation) { service.streamGeneration = generation; }
    /**
     * Records the change and runs network recovery at once, not after the usual 1.2 s delay.
     */
    public static void onNetworkChanged(RadioPlayerService service, boolean changed) { service.networkTransitionPending = changed; service.networkRecoveryRunnable.run(); }
    public static Network getCurrentNetwork(RadioPlayerService service) { return service.activePlaybackNetwork; }
    public static void setCurrentNetwork(RadioPlayerService service, Network network) { service.activePlaybackNetwork = network; }
    public static boolean isNetworkChanged(RadioPlayerService service) { return service.networkTransitionPending; }
    public static Runnable getReconnectTask(RadioPlayerService service) { return service.reconnectRunnable; }
    public static Runnable getStallCheckTask(RadioPlayerService service) { return service.playbackWatchdog; }
    public static Runnable getNetworkRecoveryTask(RadioPlayerService service) { return service.networkRecoveryRunnable; }
    public static void clearReconnectPending(RadioPlayerService service) { service.reconnectPending = false; }

    /**
     * Reschedules itself every WATCHDOG_INTERVAL_MS only while the player stays healthy. On
     * failure it does not repost; the rebuild in startPlayback restarts it.
     */
    private final Runnable playbackWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!shouldPlay) return;

            if (player == null || !playerStillHealthy()) {
                // A dead/buffering-forever player is treated the same way as the
                // network dropping.
                scheduleReconnect();
                return;
            }

            // Each healthy tick also refreshes metadata and the notification text.
            fetchNowPlayingMetadata();
            updateNotification();
            // Without a validated network nothing is broadcast, so an "offline" status from the
            // network callback is not overwritten.
            if (hasNetwork()) {
                broadcastPlaybackStatus(producedAudio ? "playing" : "connecting", producedAudio ? "Live and healthy" : "Connecting to radio...");
            }
            // This clears the local counter only. The backoff in scheduleReconnect reads
            // reconnectState.attempts, which is not touched here.
            reconnectAttempts = 0;
            handler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that a failure inside startPlayback can queue the next reconnect.
            reconnectPending = false;
            startPlayback();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any work so the static lookups can reach the service straight away.
        activeService = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SharedPreferences preferences = getSharedPreferences("ssm_radio_app", MODE_PRIVATE);
        // Restores the last shown track so the notification has a title before any metadata
        // arrives.
        currentTitle = preferences.getString("last_title", currentTitle);
        currentArtist = preferences.getString("last_artist", currentArtist);
        createChannel();
        createMediaSession();
        registerNetworkWatcher();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a system restart of the sticky service. It resumes only if the
        // persisted flag says playback was wanted, and otherwise removes the notification and
        // stops.
        if (intent == null) {
            SharedPreferences preferences = getSharedPreferences("ssm_radio_app", MODE_PRIVATE);
            if (!preferences.getBoolean("service_should_play", false)) {
                clearPlaybackNotification();
                stopSelf();
                return START_NOT_STICKY;
            }
            intent = new Intent(ACTION_PLAY);
        }
        final String action = intent.getAction() != null ? intent.getAction() : ACTION_PLAY;

        // Recomputes the quality tier and re-attaches effects with the current equalizer profile.
        // The player is rebuilt only while playing and when the tier changed or the rebuild_player
        // extra is set.
        if (ACTION_REFRESH_SETTINGS.equals(action)) {
            String previousQuality = lockedQuality;
            String qualityAtStart = networkQualityTier();
            lockedQuality = qualityAtStart;
            boolean qualityChanged = !qualityAtStart.equals(previousQuality);
            releaseAudioEffects();
            if (player != null) applyAudioEffects(player.getAudioSessionId());
            if (shouldPlay && (qualityChanged || intent.getBooleanExtra("rebuild_player", false))) {
                broadcastPlaybackStatus("connecting", "Applying playback settings...");
                // Clearing the bound URL forces startPlayback to rebuild even when the tier, and
                // so the URL, is unchanged.
                activePlayerUrl = "";
                startPlayback();
            } else {
                publishPlayerState();
            }
            return shouldPlay ? START_STICKY : START_NOT_STICKY;
        }

        // Silence is allowed here, so 0.02 stays 0.02, whereas the play path would turn it into
        // 0.85.
        if (ACTION_VOLUME.equals(action)) {
            volume = normalizeVolume(intent.getFloatExtra(EXTRA_VOLUME, volume), true);
            if (player != null) player.setVolume(volume);
            publishPlayerState();
            return shouldPlay ? START_STICKY : START_NOT_STICKY;
        }

        // Preload only records URLs and volume; it never builds a player or changes whether
        // playback is wanted.
        if (ACTION_PRELOAD.equals(action)) {
            // Preparing for a new station must not overwrite the URL that is
            // actively playing.
            if (!shouldPlay && intent.hasExtra(EXTRA_STREAM_URL)) {
                setCurrentStreamUrl(intent.getStringExtra(EXTRA_STREAM_URL));
            }
            // When no fallback is given, or playback is active, the current URL becomes the
            // fallback unless it is a replay track, so a replay can later return to it.
            if (!shouldPlay && intent.hasExtra(EXTRA_FALLBACK_STREAM_URL)) {
                fallbackStreamUrl = normalizedStreamUrl(intent.getStringExtra(EXTRA_FALLBACK_STREAM_URL));
            } else if (!isDirectTrackUrl(currentStreamUrl)) {
                fallbackStreamUrl = currentStreamUrl;
            }
            if (intent.hasExtra(EXTRA_VOLUME)) {
                volume = normalizeVolume(intent.getFloatExtra(EXTRA_VOLUME, volume), true);
                if (player != null) player.setVolume(volume);
            }

            // When not playing, the service only reports readiness and returns START_NOT_STICKY,
            // so the system will not restart it for this request.
            if (!shouldPlay) {
                warmPreloadActive = false;
                broadcastPlaybackStatus("ready", "Ready to play");
                return START_NOT_STICKY;
            }

            // While playing, it reports the existing player's state without touching the player;
            // an exception from the player just leaves the status as connecting.
            boolean playing = false;
            if (playerPrepared && player != null) {
                try {
                    playing = player.isPlaying();
                } catch (Exception ignored) { }
            }
            broadcastPlaybackStatus(
                playing ? "playing" : "connecting",
                playing ? "Playing live" : "Opening live audio..."
            );
            return START_STICKY;
        }

        if (ACTION_PAUSE.equals(action)) {
            pauseWithStatus("Paused");
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(action)) {
            stopAndShutdown();
            return START_NOT_STICKY;
        }

        // The play path: this is reached for ACTION_PLAY, for any unmatched action and for a
        // resumed sticky restart.
        if (intent.hasExtra(EXTRA_STREAM_URL)) {
            setCurrentStreamUrl(intent.getStringExtra(EXTRA_STREAM_URL));
        }
        if (intent.hasExtra(EXTRA_FALLBACK_STREAM_URL)) {
            fallbackStreamUrl = normalizedStreamUrl(intent.getStringExtra(EXTRA_FALLBACK_STREAM_URL));
        } else if (!isDirectTrackUrl(currentStreamUrl)) {
            fallbackStreamUrl = currentStreamUrl;
        }
        if (intent.hasExtra(EXTRA_VOLUME)) {
            // Silence is not allowed here, so a level below 0.05 becomes 0.85 and a play request
            // never starts muted.
            volume = normalizeVolume(intent.getFloatExtra(EXTRA_VOLUME, volume), false);
            if (player != null) player.setVolume(volume);
        }

        shouldPlay = true;
        persistShouldPlay(true);
        // Locks the tier now so that playbackUrl and the alreadyPlaying comparison below use the
        // same value.
        if (lockedQuality == null) lockedQuality = networkQualityTier();
        warmPreloadActive = false;
        focusPaused = false;
        updateMediaMetadata(currentTitle, currentArtist);
        // Treated as already playing only when the running player is bound to exactly the URL that
        // would be built now.
        boolean alreadyPlaying = player != null && player.isPlaying()
            && playbackUrl().equals(activePlayerUrl);
        updatePlaybackState(alreadyPlaying
            ? PlaybackState.STATE_PLAYING
            : PlaybackState.STATE_BUFFERING);
        broadcastPlaybackStatus(
            alreadyPlaying ? "playing" : "connecting",
            alreadyPlaying ? "Playing" : "Connecting to radio..."
        );
        // Android requires a started foreground service to call startForeground promptly, so this
        // happens before the possibly slow player setup.
        startForeground(NOTIFICATION_ID, buildNotification(
            alreadyPlaying ? "Stars & Stripes Radio" : "Connecting to radio"
        ));
        startPlayback();
        startNowPlayingPoll();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // While playback is wanted the service stays in the foreground after the app's task is
        // swiped away, and the watchdog and poll are restarted. Otherwise it shuts down
        // completely.
        if (shouldPlay) {
            // Keep playing in the foreground after the task is removed.
            persistShouldPlay(true);
            startForeground(NOTIFICATION_ID, buildNotification("Playing Stars & Stripes Radio"));
            startPlaybackWatchdog();
            startNowPlayingPoll();
        } else {
            stopAndShutdown();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Clears the static pointer only if it still refers to this instance, so a newer instance
        // created meanwhile is not cut off.
        if (activeService == this) {
            activeService = null;
        }
        handler.removeCallbacks(adaptiveQualityRunnable);
        // The network callback is unregistered before the player is torn down, so it cannot
        // schedule a reconnect against a dying service.
        unregisterNetworkWatcher();
        stopPlayback();
        releaseMediaSession();
        super.onDestroy();
    }

    private void startPlayback() { startPlayback(true); }

    /**
     * allowReconnect false means a failure here will not queue another attempt. The
     * single-argument form passes true.
     */
    private void startPlayback(boolean allowReconnect) {
        try {
            // Without a validated network, a live or replay source is swapped for the first usable
            // saved file, and the old source is kept as the fallback. With no saved file, it waits
            // for the network through scheduleReconnect.
            if (!isOfflineAudio() && !hasNetwork()) {
                String offlineUrl = offlineFallbackUrl();
                if (offlineUrl.isEmpty()) {
                    if (allowReconnect) scheduleReconnect();
                    return;
                }
                fallbackStreamUrl = currentStreamUrl;
                setCurrentStreamUrl(offlineUrl);
                automaticOfflineFallback = true;
                broadcastPlaybackStatus("playing", "Internet unavailable; playing saved audio");
            }

            // Computing the URL may also lock the quality tier when playback is wanted.
            final String targetStreamUrl = playbackUrl();
            // Offline files carry no stream metadata, so the saved name recorded by
            // offlineFallbackUrl is shown instead.
            if (isOfflineAudio()) {
                updateMediaMetadata(
                    getSharedPreferences("ssm_radio_app", MODE_PRIVATE)
                        .getString("offline_audio_name", "Saved audio"),
                    "Offline audio"
                );
            }

            // Reuses the bound player: it is made audible if playback is wanted, kept muted for a
            // preload, or left buffering with a status update if it is still preparing.
            if (player != null && targetStreamUrl.equals(activePlayerUrl)) {
                // Never rebuild a player that is already bound to this URL.
                if (playerPrepared && shouldPlay) {
                    beginAudiblePlayback(player);
                } else if (playerPrepared && warmPreloadActive) {
                    beginWarmPreload(player);
                } else if (playerPreparing && shouldPlay) {
                    updatePlaybackState(PlaybackState.STATE_BUFFERING);
                    broadcastPlaybackStatus("connecting", "Opening live audio...");
                }
                return;
            }

            // Pending reconnect and network-recovery tasks are cancelled before teardown so they
            // cannot trigger a second rebuild right after this one.
            handler.removeCallbacks(reconnectRunnable);
            reconnectPending = false;
            handler.removeCallbacks(networkRecoveryRunnable);
            // stopPlayback releases the old player and resets the timers. It also clears
            // lockedQuality when playback is not wanted, and targetStreamUrl was computed before
            // that.
            stopPlayback();
            SharedPreferences preferences = getSharedPreferences(
                "ssm_radio_app",
                MODE_PRIVATE
            );
            // With extra buffering on, durations become 12 s min, 60 s max and 4 s after a
            // rebuffer, against 6, 20 and 3 s without it. Playback can begin after 1.5 s in both
            // cases.
            boolean extraBufferEnabled = preferences.getBoolean("extra_buffer", true);
            int minBufferMs = extraBufferEnabled ? 12_000 : MIN_BUFFER_MS;
            int maxBufferMs = extraBufferEnabled ? 60_000 : MAX_BUFFER_MS;
            int rebufferMs = extraBufferEnabled ? 4_000 : REBUFFER_MS;
            // Prioritising time over size makes the player keep buffering up to the duration
            // limits even once its byte target is reached.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, START_BUFFER_MS, rebufferMs)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

            // The Icy-MetaData header asks ICY/Shoutcast-style servers to interleave stream titles
            // into the audio. The 90 s read timeout tolerates long gaps on slow links before a
            // load error is raised.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("TelleLorRadio/1.2.6")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(90_000)
                .setDefaultRequestProperties(java.util.Collections.singletonMap(
                    "Icy-MetaData",
                    "1"
                ));

            // DefaultDataSource wraps the HTTP factory, so file: URIs from the offline library
            // play through the same pipeline.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(this, httpFactory),
                new DefaultExtractorsFactory()
            ).setLoadErrorHandlingPolicy(new FixedRetryCountPolicy());

            player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
            // Fresh per-player state: the previous stream's track no longer applies, and
            // producedAudio stays false until the listener reports playback.
            activePlayerUrl = targetStreamUrl;
            receivedStreamMetadata = false;
            audibleTrack = null;
            audibleTrackStreamUrl = null;
            playerPreparing = true;
            playerPrepared = false;
            producedAudio = false;

            // Audio focus is handled by the service itself, not by the player.
            player.setAudioAttributes(
                new androidx.media3.common.AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false
            );
            // Network wake mode keeps the CPU and Wi-Fi awake while buffering. Handling the noisy
            // intent pauses the player when headphones are unplugged.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            player.setHandleAudioBecomingNoisy(true);
            player.setVolume(volume);
            // The listener reports state changes back through the static bridges, including
            // ensurePlaying, which makes the player audible once it is prepared.
            player.addListener(new PlayerEventListener(this, player));
            player.setMediaItem(MediaItem.fromUri(targetStreamUrl));
            player.prepare();
            // The first watchdog check comes 15 s later, giving the connection time to open.
            if (shouldPlay) startPlaybackWatchdog();
            if (allowReconnect || shouldPlay) startNowPlayingPoll();
        } catch (Exception error) {
            Log.w(LOG_TAG, "Unable to start the live stream", error);
            playerPreparing = false;
            playerPrepared = false;
            broadcastPlaybackStatus("reconnecting", "Audio could not start. Reconnecting…");
            if (allowReconnect && autoReconnectEnabled()) {
                if (!returnFromDirectTrack("Replay was unavailable. Returning to your station...")) {
                    scheduleReconnect();
                }
            }
        }
    }

    /**
     * Requires an immediate audio focus grant. Without it the player is not started and the status
     * reports blocked focus.
     */
    private void beginAudiblePlayback(final ExoPlayer target) {
        if (target == null) return;
        try {
            if (!requestAudioFocusForPlayback()) {
                updatePlaybackState(PlaybackState.STATE_PAUSED);
                broadcastPlaybackStatus("error", "Phone audio focus is blocked.");
                return;
            }
            // Ducked volume example: 0.85 gives 0.136, while 0.3 gives 0.048, which is raised to
            // the 0.08 floor.
            target.setVolume(ducked ? Math.max(0.08f, volume * 0.16f) : volume);
            applyAudioEffects(target.getAudioSessionId());
            if (!target.isPlaying()) target.play();
            acquireWifiLock();
            // Resets the progress baseline so the stall timer starts from this moment, not from an
            // earlier stall.
            lastObservedPlayerPositionMs = target.getCurrentPosition();
            lastPositionAdvanceAtMs = System.currentTimeMillis();
            // If the player is still buffering, the playing status is left to the listener once
            // audio actually starts.
            if (target.isPlaying()) {
                updatePlaybackState(PlaybackState.STATE_PLAYING);
                broadcastPlaybackStatus("playing", "Playing");
            }
            startPlaybackWatchdog();
            startNowPlayingPoll();
        } catch (Exception error) {
            broadcastPlaybackStatus("error", "Audio could not start. Retrying...");
            // The rebuild is posted, not called directly, so it runs after the current call has
            // finished.
            if (shouldPlay) handler.post(() -> startPlayback(true));
        }
    }

    /**
     * Runs a prepared player at zero volume without focus or Wi-Fi lock, so it is already decoding
     * when play is requested. It does nothing once playback is wanted.
     */
    private void beginWarmPreload(final ExoPlayer target) {
        if (target == null || shouldPlay) return;
        try {
            warmPreloadActive = true;
            releaseAudioEffects();
            abandonAudioFocus();
            target.setVolume(0f);
            if (!target.isPlaying()) target.play();
            releaseWifiLock();
            updatePlaybackState(PlaybackState.STATE_PAUSED);
            broadcastPlaybackStatus("ready", "Ready to play");
        } catch (Exception error) {
            warmPreloadActive = false;
        }
    }

    private void fetchNowPlayingMetadata() {
        // Offline files have no now-playing metadata to fetch.
        if (isOfflineAudio()) return;
        // Only one request runs at a time. The generation, URL and request id are captured here on
        // the main looper so a late response can be recognised as stale.
        if (metadataRequestInFlight) return;
        final long generation = streamGeneration;
        final String metadataStreamUrl = currentStreamUrl;
        final long requestId = ++metadataRequestSequence;
        final String nowPlaying = nowPlayingUrl(metadataStreamUrl);
        metadataRequestInFlight = true;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(nowPlaying).openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(7_000);
                // For a 4xx/5xx response read returns the error body, and an empty or non-JSON
                // body makes the parse throw into the silent catch below.
                JSONObject json = new JSONObject(read(connection));
                JSONObject track = json.optJSONObject("currentTrack");
                if (track == null) track = json.optJSONObject("nowPlaying");
                // A response without a track shows a reconnecting placeholder, but only while the
                // same source is current and the stream itself has sent no metadata.
                if (track == null) {
                    handler.post(() -> {
                        if (generation == streamGeneration && shouldPlay && !receivedStreamMetadata) {
                            updateMediaMetadata("Song information reconnecting", "Stars & Stripes Radio");
                            updateNotification();
                        }
                    });
                    return;
                }
                // Title falls back from "title" to "originalName" to the station default, and a
                // blank track title or artist uses the top-level field of the response.
                final String title = track.optString("title", track.optString("originalName", "Stars & Stripes Radio"));
                final String artist = track.optString("artist", "Live Radio");
                final String resolvedTitle = title == null || title.trim().isEmpty()
                    ? json.optString("title", "Stars & Stripes Radio") : title;
                final String resolvedArtist = artist == null || artist.trim().isEmpty()
                    ? json.optString("artist", "Live Radio") : artist;
                final String albumArt = track.optString("art", track.optString("coverArt", json.optString("art", "")));

                handler.post(() -> {
                    if (!shouldPlay) return;
                    // Stale results are dropped when a newer request was issued, the source
                    // changed or polling stopped.
                    if (requestId != metadataRequestSequence || generation != streamGeneration) return;
                    if (!metadataStreamUrl.equals(currentStreamUrl)) return;
                    // Live streams keep titles from their own metadata once any has arrived, while
                    // replay tracks still take the HTTP result.
                    if (receivedStreamMetadata && !isDirectTrackUrl(currentStreamUrl)) return;
                    updateMediaMetadata(resolvedTitle, resolvedArtist);
                    updateNotification();
                    if (albumArt != null && !albumArt.trim().isEmpty()) {
                        currentTitle = resolvedTitle;
                        currentArtist = resolvedArtist;
                    }
                });
            } catch (Exception ignored) {
                // Playback continues when metadata is unavailable.
            } finally {
                // Cleared on the main looper in every outcome, including errors and discarded
                // results, so the next poll can start a request.
                handler.post(() -> metadataRequestInFlight = false);
            }
        }).start();
    }

    /**
     * Cancels every queued task before releasing the player, so none of them can run against a
     * released or null player.
     */
    private void stopPlayback() {
        handler.removeCallbacks(regainFocusRunnable);
        handler.removeCallbacks(playbackWatchdog);
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(networkRecoveryRunnable);
        reconnectPending = false;
        notPlayingSinceMs = 0;
        bufferingSinceMs = 0;
        readyNotPlayingSinceMs = 0;
        lastObservedPlayerPositionMs = -1;
        lastPositionAdvanceAtMs = 0;
        playerPrepared = false;
        playerPreparing = false;
        warmPreloadActive = false;
        // The tier survives a rebuild while playback is wanted, so the new player reopens the same
        // quality URL.
        if (!shouldPlay) {
            lockedQuality = null;
        }
        activePlayerUrl = "";
        stopNowPlayingPoll();
        updatePlaybackState(PlaybackState.STATE_STOPPED);
        releaseWifiLock();
        releaseAudioEffects();
        abandonAudioFocus();
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) { }
            // release still runs when stop threw, and the field is nulled so later calls see no
            // player.
            player.release();
            player = null;
        }
    }

    private void releaseAudioEffects() {
        if (bassBoost != null) {
            try { bassBoost.release(); } catch (Exception ignored) { }
            bassBoost = null;
        }
        if (equalizer != null) {
            try { equalizer.release(); } catch (Exception ignored) { }
            equalizer = null;
        }
        if (loudnessEnhancer != null) {
            try { loudnessEnhancer.release(); } catch (Exception ignored) { }
            loudnessEnhancer = null;
        }
        audioEffectsSessionId = -1;
    }

    /**
     * Effects stay in place when they are already attached to this session. A session id of 0 or
     * less, or the "off" profile, leaves no effects at all.
     */
    private void applyAudioEffects(int sessionId) {
        if (sessionId > 0 && sessionId == audioEffectsSessionId
            && (bassBoost != null || equalizer != null || loudnessEnhancer != null)) return;
        releaseAudioEffects();
        if (sessionId <= 0) return;
        String profile = getSharedPreferences("ssm_radio_app", MODE_PRIVATE)
            .getString("equalizer_profile", "balanced");
        if ("off".equals(profile)) return;
        // Each effect is created in its own try, so a device that rejects one effect still gets
        // the others.
        audioEffectsSessionId = sessionId;
        try {
            bassBoost = new BassBoost(0, sessionId);
            bassBoost.setEnabled(true);
            // BassBoost strength is on a 0..1000 scale: 850 for bass, 650 for car, 100 for voice
            // and 380 for every other profile.
            short bass = (short) ("bass".equals(profile) ? 850 : "car".equals(profile) ? 650 : "voice".equals(profile) ? 100 : 380);
            bassBoost.setStrength(bass);
        } catch (Exception ignored) { bassBoost = null; }
        try {
            loudnessEnhancer = new LoudnessEnhancer(sessionId);
            // Target gain in millibels: 280 for car, 40 for night and 140 otherwise.
            int gain = "car".equals(profile) ? 280 : "night".equals(profile) ? 40 : 140;
            loudnessEnhancer.setTargetGain(gain);
            loudnessEnhancer.setEnabled(true);
        } catch (Exception ignored) { loudnessEnhancer = null; }
        try {
            equalizer = new Equalizer(0, sessionId);
            equalizer.setEnabled(true);
            short[] range = equalizer.getBandLevelRange();
            short minimum = range[0], maximum = range[1];
            short bands = equalizer.getNumberOfBands();
            for (short band = 0; band < bands; band++) {
                // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz for the band
                // thresholds below.
                int frequency = equalizer.getCenterFreq(band) / 1_000;
                int millibels;
                // Example for the default profile: a 60 Hz band gets +220 mB, a 230 Hz band +120
                // mB, a 14 kHz band +70 mB and a 1 kHz band 0. Voice boosts 300–3500 Hz by 420 mB.
                if ("voice".equals(profile)) millibels = (frequency >= 300 && frequency <= 3_500) ? 420 : (frequency <= 90 ? -180 : 0);
                else if ("car".equals(profile)) millibels = frequency <= 250 ? 420 : (frequency >= 2_500 ? 210 : 0);
                else if ("night".equals(profile)) millibels = (frequency <= 90 || frequency >= 6_000) ? -160 : 80;
                else if ("bass".equals(profile)) millibels = frequency <= 250 ? 650 : (frequency >= 6_000 ? 80 : 0);
                else millibels = frequency <= 90 ? 220 : (frequency <= 250 ? 120 : (frequency >= 6_000 ? 70 : 0));
                // Clamped to the device's reported band range, so a +650 mB bass boost on a device
                // limited to ±500 is set to 500.
                equalizer.setBandLevel(band, (short) Math.max(minimum, Math.min(maximum, millibels)));
            }
        } catch (Exception ignored) {
            if (equalizer != null) {
                try { equalizer.release(); } catch (Exception ignoredTwice) { }
                equalizer = null;
            }
        }
    }

    /**
     * apply() writes asynchronously; the in-memory value is visible to onStartCommand straight
     * away.
     */
    private void persistShouldPlay(boolean value) {
        getSharedPreferences("ssm_radio_app", MODE_PRIVATE)
            .edit()
            .putBoolean("service_should_play", value)
            .apply();
    }

    /**
     * Clears the wish to play first, so stopPlayback also drops the locked tier and no task
     * reschedules itself. The service then stops itself.
     */
    private void stopAndShutdown() {
        shouldPlay = false;
        persistShouldPlay(false);
        lockedQuality = null;
        warmPreloadActive = false;
        stopPlayback();
        broadcastPlaybackStatus("stopped", "Ready to play");
        clearPlaybackNotification();
        stopSelf();
    }

    private void clearPlaybackNotification() {
        // Leaves the foreground and also cancels the id directly, so the notification is gone even
        // if stopForeground throws.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) { }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    private void releaseMediaSession() {
        if (mediaSession == null) return;
        try {
            mediaSession.setActive(false);
            mediaSession.release();
        } catch (Exception ignored) { }
        mediaSession = null;
    }

    /**
     * Besides answering, it moves the progress baseline forward and starts the buffering or ready
     * timers. A player that is not playing, buffering or ready, or that throws, counts as
     * unhealthy.
     */
    private boolean playerStillHealthy() {
        if (player == null) return false;
        try {
            long now = System.currentTimeMillis();
            int state = player.getPlaybackState();
            if (focusPaused) return true;
            if (player.isPlaying()) {
                long position = player.getCurrentPosition();
                // Only an advance of more than 250 ms resets the stall timer. For example, if the
                // position stays at 10 000 ms with baseline 9 900, nothing changes, and 22 s later
                // the player reports unhealthy.
                if (lastObservedPlayerPositionMs < 0 || position > lastObservedPlayerPositionMs + 250) {
                    lastObservedPlayerPositionMs = position;
                    lastPositionAdvanceAtMs = now;
                }
                // A zero advance time means no baseline was recorded, which is treated as healthy.
                return lastPositionAdvanceAtMs == 0
                    || now - lastPositionAdvanceAtMs <= PLAYBACK_STALL_TIMEOUT_MS;
            }
            // Buffering counts as a stall after 20 s measured from the first check that saw it.
            if (state == Player.STATE_BUFFERING) {
                if (bufferingSinceMs == 0) bufferingSinceMs = now;
                return now - bufferingSinceMs <= BUFFERING_STALL_TIMEOUT_MS;
            }
            // Ready but not playing counts as a stall after 15 s.
            if (state == Player.STATE_READY) {
                if (readyNotPlayingSinceMs == 0) readyNotPlayingSinceMs = now;
                return now - readyNotPlayingSinceMs <= READY_NOT_PLAYING_TIMEOUT_MS;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void startPlaybackWatchdog() {
        handler.removeCallbacks(playbackWatchdog);
        // The first check is delayed three intervals, 15 s, and the watchdog then repeats every 5
        // s while healthy.
        handler.postDelayed(playbackWatchdog, WATCHDOG_INTERVAL_MS * 3);
    }

    /**
     * Auto-reconnect defaults to on when the preference has never been set.
     */
    private boolean autoReconnectEnabled() {
        return getSharedPreferences("ssm_radio_app", MODE_PRIVATE)
            .getBoolean("auto_reconnect", true);
    }

    /**
     * The lock is created once and not reference-counted, so repeated acquires are undone by a
     * single release.
     */
    private void acquireWifiLock() {
        try {
            if (wifiLock == null) {
                WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
                if (manager != null) {
                    wifiLock = manager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "TelleLorRadioPlayback"
                    );
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignored) { }
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) { }
    }

    /**
     * Tracks the system default network on the service handler, so both callbacks run on the main
     * looper with the other tasks.
     */
    private void registerNetworkWatcher() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null || networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // While on the automatic offline fallback, NetworkMonitor takes over handling of
                // the restored network.
                if (automaticOfflineFallback) { new NetworkMonitor(RadioPlayerService.this, 1).onAvailable(network); return; }
                // While a reconnect is queued, that reconnect will do the rebuild, so this event
                // is ignored.
                if (!shouldPlay || reconnectPending) return;
                // A different network means the old socket is likely dead; it is flagged so
                // recovery rebuilds the player, and the Wi-Fi lock is released before being taken
                // again.
                if (activePlaybackNetwork == null || !activePlaybackNetwork.equals(network)) {
                    networkTransitionPending = true;
                    releaseWifiLock();
                }
                activePlaybackNetwork = network;
                acquireWifiLock();
                // Removing the pending task first collapses a burst of events into one recovery,
                // 1.2 s after the last of them.
                handler.removeCallbacks(networkRecoveryRunnable);
                broadcastPlaybackStatus("connecting", "Connection restored. Resuming radio...");
                handler.postDelayed(networkRecoveryRunnable, 1_200);
            }
            @Override
            public void onLost(Network network) {
                if (!shouldPlay) return;
                activePlaybackNetwork = null;
                releaseWifiLock();
                broadcastPlaybackStatus("offline", "Connection lost. Finding another connection...");
                // With no validated network, scheduleReconnect uses a flat 5 s delay and does not
                // count an attempt.
                scheduleReconnect();
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback, handler);
    }

    /**
     * Also forgets the tracked network and any pending transition so a later registration starts
     * clean.
     */
    private void unregisterNetworkWatcher() {
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) { }
            networkCallback = null;
            activePlaybackNetwork = null;
            networkTransitionPending = false;
        }
    }

    private void setCurrentStreamUrl(String streamUrl) {
        String normalized = normalizedStreamUrl(streamUrl);
        // The same normalized URL changes nothing, so generation counters move only on a real
        // source change.
        if (normalized.equals(currentStreamUrl)) return;
        // Invalidate any metadata lookup for the old source.
        currentStreamUrl = normalized;
        streamGeneration++;
        metadataRequestSequence++;
    }

    /**
     * Tears down the player at once and queues startPlayback after a backoff. It does nothing for
     * offline files, when playback is unwanted or auto-reconnect is off, or when a reconnect is
     * already queued.
     */
    private void scheduleReconnect() {
        if (isOfflineAudio()) return;
        if (!shouldPlay || !autoReconnectEnabled()) return;
        if (reconnectPending) return;
        reconnectPending = true;
        if (hasNetwork()) {
            reconnectState.playingSince = -1L;
            // The attempt count rises only with a network and is capped at 10, so the delay below
            // doubles from 1 s: 1, 2, 4, 8, 16, then 20 s from the sixth attempt on.
            reconnectAttempts = reconnectState.attempts = Math.min(10, reconnectState.attempts + 1);
        }
        // From the second attempt on, live streams drop to the low tier. The next startPlayback
        // then builds a low-quality URL, because activePlayerUrl is cleared below.
        if (reconnectState.attempts >= 2 && !isDirectTrackUrl(currentStreamUrl)) {
            // After two failed attempts, recovery uses the low quality tier.
            lockedQuality = "low";
        }
        long delay = hasNetwork()
            ? Math.min(20_000L, 1_000L << Math.max(0, reconnectState.attempts - 1))
            : 5_000L;
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(playbackWatchdog);
        broadcastPlaybackStatus("reconnecting", "Reconnecting...");
        releaseWifiLock();
        releaseAudioEffects();
        abandonAudioFocus();
        // Releasing now stops a stalled player from holding the network and audio focus while the
        // service waits.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) { }
            try { player.release(); } catch (Exception ignored) { }
            player = null;
            playerPrepared = false;
            playerPreparing = false;
            activePlayerUrl = "";
        }
        bufferingSinceMs = 0;
        readyNotPlayingSinceMs = 0;
        lastObservedPlayerPositionMs = -1;
        lastPositionAdvanceAtMs = 0;
        handler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * Returns true and queues a rebuild only when the current source is a replay track different
     * from the remembered station. Callers fall back to scheduleReconnect when it returns false.
     */
    private boolean returnFromDirectTrack(String message) {
        if (!isDirectTrackUrl(currentStreamUrl) || currentStreamUrl.equals(fallbackStreamUrl)) {
            return false;
        }
        setCurrentStreamUrl(fallbackStreamUrl);
        broadcastPlaybackStatus("connecting", message);
        handler.post(() -> startPlayback(true));
        return true;
    }

    /**
     * Priority: not wanted, then actually playing, then no network for a non-file source, then a
     * queued reconnect, and finally buffering or connecting depending on whether audio was ever
     * produced.
     */
    private void publishPlayerState() {
        if (!shouldPlay) {
            broadcastPlaybackStatus("ready", "Ready to play");
            return;
        }
        if (player != null && player.isPlaying()) {
            broadcastPlaybackStatus("playing", "Playing");
        } else if (!hasNetwork() && !isOfflineAudio()) {
            broadcastPlaybackStatus("offline", "Waiting for a connection");
        } else if (reconnectPending) {
            broadcastPlaybackStatus("reconnecting", "Reconnecting...");
        } else {
            broadcastPlaybackStatus(
                producedAudio ? "buffering" : "connecting",
                producedAudio ? "Buffering audio..." : "Connecting to radio..."
            );
        }
    }

    /**
     * Replay track URLs map to trackId, mode=replay and fast=1. Live URLs copy their non-blank
     * listener, mode, source and quality parameters, default fast to 1 and add the buffered delay.
     * For example, "stream.mp3?listenerId=7" gives "listenerId=7&fast=1&delaySeconds=12.5".
     */
    private String nowPlayingUrl(String streamUrl) {
        try {
            Uri stream = Uri.parse(streamUrl);
            Uri.Builder api = Uri.parse(NOW_PLAYING_URL).buildUpon();

            String streamPath = stream.getPath() == null ? "" : stream.getPath();
            if (streamPath.startsWith("/radio/tracks/")) {
                String identifier = stream.getLastPathSegment();
                if (identifier != null && !identifier.trim().isEmpty()) {
                    api.appendQueryParameter("trackId", identifier.trim());
                }
                api.appendQueryParameter("mode", "replay");
                api.appendQueryParameter("fast", "1");
                return api.build().toString();
            }

            String listenerId = stream.getQueryParameter("listenerId");
            String mode = stream.getQueryParameter("mode");
            String listenerMode = stream.getQueryParameter("listenerMode");
            String live = stream.getQueryParameter("live");
            String source = stream.getQueryParameter("source");
            String fast = stream.getQueryParameter("fast");
            String quality = stream.getQueryParameter("quality");
            if (listenerId != null && !listenerId.trim().isEmpty()) {
                api.appendQueryParameter("listenerId", listenerId.trim());
            }
            if (mode != null && !mode.trim().isEmpty()) api.appendQueryParameter("mode", mode.trim());
            if (listenerMode != null && !listenerMode.trim().isEmpty()) {
                api.appendQueryParameter("listenerMode", listenerMode.trim());
            }
            if (live != null && !live.trim().isEmpty()) api.appendQueryParameter("live", live.trim());
            if (source != null && !source.trim().isEmpty()) api.appendQueryParameter("source", source.trim());
            if (quality != null && !quality.trim().isEmpty()) api.appendQueryParameter("quality", quality.trim());
            if (fast != null && !fast.trim().isEmpty()) {
                api.appendQueryParameter("fast", fast.trim());
            } else {
                api.appendQueryParameter("fast", "1");
            }
            api.appendQueryParameter("delaySeconds", String.valueOf(metadataDelaySeconds(streamUrl)));
            return api.build().toString();
        } catch (Exception ignored) {
            // Any parse failure still yields a usable request with only fast=1.
            return NOW_PLAYING_URL + "?fast=1";
        }
    }

    private String normalizedStreamUrl(String streamUrl) {
        return streamUrl == null || streamUrl.trim().isEmpty()
            ? STREAM_URL : streamUrl.trim();
    }

    /**
     * Replay tracks are recognised by their path alone; query and host do not matter.
     */
    private boolean isDirectTrackUrl(String streamUrl) {
        try {
            String path = Uri.parse(streamUrl == null ? "" : streamUrl).getPath();
            return path != null && path.startsWith("/radio/tracks/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isOfflineAudio() {
        return currentStreamUrl != null && currentStreamUrl.startsWith("file:");
    }

    /**
     * Returns the first catalog entry whose file exists under filesDir/offline-library and is
     * non-empty, and records its display name. It returns "" when the feature is off, no file
     * qualifies or the catalog fails to parse.
     */
    private String offlineFallbackUrl() {
        SharedPreferences preferences = getSharedPreferences("ssm_radio_app", MODE_PRIVATE);
        if (!preferences.getBoolean("offline_fallback", true)) return "";
        try {
            JSONArray catalog = new JSONArray(preferences.getString("offline_audio_catalog", "[]"));
            for (int index = 0; index < catalog.length(); index++) {
                JSONObject audio = catalog.optJSONObject(index);
                if (audio == null) continue;
                java.io.File file = new java.io.File(
                    new java.io.File(getFilesDir(), "offline-library"),
                    audio.optString("file", "")
                );
                if (file.isFile() && file.length() > 0) {
                    preferences.edit()
                        .putString("offline_audio_name", audio.optString("name", "Saved audio"))
                        .apply();
                    return Uri.fromFile(file).toString();
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    private final Runnable nowPlayingPoll = new Runnable() {
        @Override public void run() {
            // Stops rescheduling itself once playback is no longer wanted.
            if (!shouldPlay) return;
            // Metadata is fetched only once the stream has produced audio.
            if (producedAudio && (isOfflineAudio() || networkQualityTier().equals(lockedQuality))) {
                fetchNowPlayingMetadata();
            }
            // Saved files are polled every 60 s and live streams every 15 s.
            handler.postDelayed(this, isOfflineAudio() ? 60_000 : 15_000);
        }
    };

    private void startNowPlayingPoll() {
        // Removing first keeps a single poll chain, however often this is called.
        handler.removeCallbacks(nowPlayingPoll);
        handler.post(nowPlayingPoll);
    }

    private void stopNowPlayingPoll() {
        handler.removeCallbacks(nowPlayingPoll);
        // Bumping the sequence makes an in-flight response fail the staleness check.
        metadataRequestSequence++;
    }

    private String read(HttpURLConnection connection) throws IOException {
        // Error responses are read from the error stream so the body is still returned; a missing
        // stream gives "".
        java.io.InputStream stream = connection.getResponseCode() >= 400
            ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        return builder.toString();
    }

    private void createChannel() {
        // Low importance posts the ongoing notification without sound. Creating an existing
        // channel again leaves its importance unchanged.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Stars & Stripes Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps Stars & Stripes Radio playing in the background.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void createMediaSession() {
        if (mediaSession != null) return;
        mediaSession = new MediaSession(this, "TelleLorRadioSession");
        mediaSession.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        // Media buttons and transport controls are routed to MediaSessionCallback.
        mediaSession.setCallback(new MediaSessionCallback(this, 1));
        mediaSession.setActive(true);
        updateMediaMetadata(currentTitle, currentArtist);
        updatePlaybackState(PlaybackState.STATE_STOPPED);
    }

    private void updateMediaMetadata(String title, String artist) {
        // Blank values fall back to the station defaults. The result is persisted, and onCreate
        // restores it after a restart.
        currentTitle = title == null || title.trim().isEmpty()
            ? "Stars & Stripes Radio" : title.trim();
        currentArtist = artist == null || artist.trim().isEmpty()
            ? "Live Radio" : artist.trim();

        getSharedPreferences("ssm_radio_app", MODE_PRIVATE)
            .edit()
            .putString("last_title", currentTitle)
            .putString("last_artist", currentArtist)
            .apply();

        if (mediaSession == null) return;

        MediaMetadata metadata = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "Stars & Stripes Radio")
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, currentTitle)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist)
            .build();
        mediaSession.setMetadata(metadata);
    }

    private void updatePlaybackState(int state) {
        if (mediaSession == null) return;
        // Playback speed is 1 only in the playing state, and the position is unknown because the
        // stream is live.
        PlaybackState playbackState = new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_PLAY_FROM_SEARCH
            )
            .setState(
                state,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                state == PlaybackState.STATE_PLAYING ? 1f : 0f
            )
            .build();
        mediaSession.setPlaybackState(playbackState);
    }

    private void updateNotification() {
        // Nothing is posted unless playback is wanted, so a paused or stopped service does not
        // re-post its ongoing notification.
        if (!shouldPlay) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(notificationText()));
        }
    }

    private String notificationText() {
        // Shows "Artist - Title", except that an empty or default artist leaves the title alone.
        return currentArtist == null || currentArtist.isEmpty()
            || "Live Radio".equals(currentArtist)
            ? currentTitle : currentArtist + " - " + currentTitle;
    }

    private float normalizeVolume(float level, boolean allowSilence) {
        // NaN or infinite input resets to 0.85. Otherwise the level is clamped, so 1.4 becomes 1.0
        // and -0.2 becomes 0, which turns into 0.85 when silence is not allowed.
        if (Float.isNaN(level) || Float.isInfinite(level)) return 0.85f;
        float clamped = Math.max(0f, Math.min(1f, level));
        // Unless silence is allowed, near-zero levels fall back to the default volume.
        if (!allowSilence && clamped < 0.05f) return 0.85f;
        return clamped;
    }

    private boolean hasNetwork() {
        ConnectivityManager manager = connectivityManager != null ? connectivityManager : (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is assumed online; otherwise the network must
        // be both internet-capable and validated.
        if (manager == null) return true;
        Network activeNetwork = manager.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private final Runnable regainFocusRunnable = () -> {
        if (!shouldPlay) return;
        if (requestAudioFocusForPlayback()) unduckPlayback();
    };
    /**
     * Re-reads the active network. Without a validated connection it marks a transition and waits
     * through scheduleReconnect. Otherwise it resets the backoff, re-picks the tier and rebuilds
     * the player if it is missing, stalled or on a changed network.
     */
    private final Runnable networkRecoveryRunnable = () -> {
        if (!shouldPlay) return;
        ConnectivityManager manager = connectivityManager != null ? connectivityManager
            : (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activePlaybackNetwork = manager != null ? manager.getActiveNetwork() : null;
        if (!hasNetwork()) {
            networkTransitionPending = true;
            broadcastPlaybackStatus("offline", "Waiting for a data connection...");
            scheduleReconnect();
            return;
        }
        boolean networkChanged = networkTransitionPending;
        networkTransitionPending = false;
        // A restored connection starts the backoff from the first step again.
        reconnectState.reset();
        reconnectAttempts = 0;
        lockedQuality = networkQualityTier();
        if (player == null || !playerStillHealthy() || networkChanged) {
            startPlayback(true);
        } else {
            broadcastPlaybackStatus(producedAudio ? "playing" : "connecting", "Connection restored");
            startPlaybackWatchdog();
        }
    };

    /**
     * Rebuilds playback at the current network tier when it differs from the locked one; offline
     * files are never adjusted.
     */
    private final Runnable adaptiveQualityRunnable = () -> {
        if (!shouldPlay || isOfflineAudio()) return;
        String current = networkQualityTier();
        if (current.equals(lockedQuality)) return;
        lockedQuality = current;
        recordDiagnostic("quality", "Network stabilized; switching to " + current);
        broadcastPlaybackStatus("connecting", "Optimizing audio quality...");
        startPlayback(true);
    };

    /**
     * Appends a timestamped line to a rolling log of at most 40 lines. With 45 stored lines,
     * reading starts at index 6, keeping 39 and adding the new one. The locked tier is included so
     * quality changes show in the log.
     */
    private void recordDiagnostic(String status, String message) {
        String event = status + ": " + message + " [quality=" + lockedQuality + "]";
        if (event.equals(lastDiagnostic)) return;
        lastDiagnostic = event;
        SharedPreferences preferences = getSharedPreferences(
            "ssm_radio_app",
            MODE_PRIVATE
        );
        String[] lines = preferences.getString("playback_diagnostics", "")
            .split("\n");
        StringBuilder kept = new StringBuilder();
        // An empty stored log splits into one empty string, which the isEmpty check skips.
        for (int index = Math.max(0, lines.length - 39); index < lines.length; index++) {
            if (!lines[index].isEmpty()) kept.append(lines[index]).append('\n');
        }
        preferences.edit()
            .putString("playback_diagnostics", kept.append(System.currentTimeMillis())
                .append(' ').append(event).toString())
            .apply();
    }

    /**
     * User preferences come first: low_data forces "low" and disabling high quality caps at
     * "medium". Only Wi-Fi earns "high", and every other transport or missing information gives
     * "medium".
     */
    private String networkQualityTier() {
        SharedPreferences preferences = getSharedPreferences("ssm_radio_app", MODE_PRIVATE);
        if (preferences.getBoolean("low_data", false)) return "low";
        if (!preferences.getBoolean("quality_high", true)) return "medium";

        ConnectivityManager manager = connectivityManager != null ? connectivityManager
            : (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return "medium";
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) return "medium";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "high";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "medium";
        return "medium";
    }

    private String playbackUrl() {
        if (isOfflineAudio()) return currentStreamUrl;
        // Prefers the locked tier. If none is locked yet and playback is wanted, the freshly
        // computed tier is locked here.
        String quality = lockedQuality != null ? lockedQuality : networkQualityTier();
        // Lock the quality tier for the active playback session.
        if (shouldPlay && lockedQuality == null) lockedQuality = quality;
        try {
            Uri source = Uri.parse(currentStreamUrl);
            // Rebuilds the query without any quality values, keeps repeated parameters in order,
            // adds app when absent and appends the tier. For example,
            // "stream.mp3?quality=low&listenerId=7" at the high tier becomes
            // "stream.mp3?listenerId=7&app=android-service&quality=high".
            Uri.Builder builder = source.buildUpon().clearQuery();
            for (String name : source.getQueryParameterNames()) {
                if ("quality".equals(name)) continue;
                for (String value : source.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            if (source.getQueryParameter("app") == null) {
                builder.appendQueryParameter("app", "android-service");
            }
            builder.appendQueryParameter("quality", quality);
            return builder.build().toString();
        } catch (Exception ignored) {
            // If URI parsing fails, the parameters are appended textually without removing an
            // existing quality.
            String separator = currentStreamUrl.contains("?") ? "&" : "?";
            return currentStreamUrl + separator + "app=android-service&quality=" + quality;
        }
    }

    /**
     * Pausing is a full teardown: the player is released and resuming rebuilds it.
     * stopForeground(false) drops foreground status but leaves the notification showing.
     */
    private void pauseWithStatus(String message) {
        // Updated while shouldPlay still holds, as updateNotification does nothing after it.
        updateNotification();
        shouldPlay = false;
        persistShouldPlay(false);
        handler.removeCallbacks(regainFocusRunnable);
        warmPreloadActive = false;
        stopPlayback();
        updatePlaybackState(PlaybackState.STATE_PAUSED);
        broadcastPlaybackStatus("paused", message);
        stopForeground(false);
    }

    private Notification buildNotification(String text) {
        // Tapping the notification opens MainActivity.
        PendingIntent openApp = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Stars & Stripes Radio")
            .setContentText(text)
            .setSmallIcon(getResources().getIdentifier(
                "ic_radio_notification",
                "drawable",
                getPackageName()
            ))
            .setContentIntent(openApp)
            .setOngoing(true);

        if (mediaSession != null) {
            builder.setStyle(new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken()));
        }

        Intent playIntent = new Intent(this, RadioPlayerService.class).setAction(ACTION_PLAY);
        Intent pauseIntent = new Intent(this, RadioPlayerService.class).setAction(ACTION_PAUSE);
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, and FLAG_IMMUTABLE stops other
        // apps from altering the intent.
        PendingIntent playPending = PendingIntent.getService(
            this,
            11,
            playIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent pausePending = PendingIntent.getService(
            this,
            12,
            pauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.addAction(android.R.drawable.ic_media_play, "Play", playPending);
        builder.addAction(android.R.drawable.ic_media_pause, "Pause", pausePending);
        return builder.build();
    }

    private boolean requestAudioFocusForPlayback() {
        if (audioManager == null) return true;
        // Each request builds a new AudioFocusRequest and replaces the stored one, so
        // abandonAudioFocus releases the most recent request.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(playbackAudioAttributes())
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener, handler)
            .build();
        // Only an immediate grant counts as success.
        return audioManager.requestAudioFocus(audioFocusRequest)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private AudioAttributes playbackAudioAttributes() {
        return new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
        focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN -> unduckPlayback();
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> duckPlayback(false);
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                    duckPlayback(true);
                case AudioManager.AUDIOFOCUS_LOSS -> pauseWithStatus("Another app is using audio");
            }
        };

    /**
     * With canPause and audio playing, the player is held by setPlayWhenReady(false) and marked
     * focusPaused so the watchdog keeps it. Otherwise the volume drops to the ducked level.
     */
    private void duckPlayback(boolean canPause) {
        ducked = true;
        if (player == null) return;
        try {
            if (canPause && player.isPlaying()) {
                focusPaused = true;
                player.setPlayWhenReady(false);
            } else {
                player.setVolume(Math.max(0.08f, volume * 0.16f));
            }
            updatePlaybackState(PlaybackState.STATE_PLAYING);
            broadcastPlaybackStatus("playing", "Playing live");
        } catch (Exception ignored) { }
    }

    /**
     * Restores full volume. A player paused by focus loss, or not playing, is restarted only after
     * focus is granted again.
     */
    private void unduckPlayback() {
        ducked = false;
        if (!shouldPlay || player == null) return;
        try {
            player.setVolume(volume);
            if (focusPaused || !player.isPlaying()) {
                focusPaused = false;
                if (requestAudioFocusForPlayback()) player.play();
            }
            updatePlaybackState(PlaybackState.STATE_PLAYING);
            broadcastPlaybackStatus("playing", "Playing live");
        } catch (Exception ignored) { }
    }

    /**
     * Uses the stored request when there is one, and otherwise the listener-based abandon call.
     */
    private void abandonAudioFocus() {
        if (audioManager == null) return;
        try {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        } catch (Exception ignored) { }
    }

    private void broadcastPlaybackStatus(String status, String message) {
        // Every status change is also written to the diagnostics log, and consecutive duplicates
        // are skipped there.
        recordDiagnostic(status, message);
        Intent intent = new Intent(ACTION_PLAYBACK_STATUS);
        // Restricting the broadcast to this package keeps other apps from receiving playback
        // status.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_PLAYBACK_STATUS, status);
        intent.putExtra(EXTRA_PLAYBACK_MESSAGE, message);
        intent.putExtra(EXTRA_ACTIVE_STREAM_URL, currentStreamUrl);
        sendBroadcast(intent);
    }
}
