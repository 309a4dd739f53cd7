/*
 * Offers the station's listening modes to media browser clients and drives playback through a
 * MediaSession. onCreate builds the session, its callback and the mode table, and browse clients
 * receive a flat list of seven playable items. Choosing a mode or skipping sends a play intent
 * with a stream URL to RadioPlayerService and restarts the metadata poll on the main-thread
 * handler. Track metadata comes first from the stream itself; otherwise it comes from the server's
 * now-playing endpoint, fetched on a worker thread. The static helpers let other classes reach
 * private members and state.
 */
package com.tellelor.radio;

import app.dispatch.DispatchTask;

import app.playback.DeferredTask;
import app.playback.MediaSessionCallback;
import app.playback.BackgroundTask;

import android.content.Intent;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RadioMediaBrowserService extends MediaBrowserService {
  private static final String ROOT_ID = "stars_stripes_radio_root";
  private static final String BASE_URL = "https://radio-station.example";
  private static final String LISTENER_ID = "android_auto";

  private MediaSession mediaSession;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The same instance is posted by startMetadataPoll and removed in onDestroy, because
   * removeCallbacks only finds the exact Runnable object that was posted.
   */
  private final Runnable metadataPoll = new DeferredTask(0, this);
  /**
   * Maps each mode key to its display title; it is filled in onCreate, and playMode uses it to
   * validate requested modes.
   */
  private final Map<String, String> stationModes = new HashMap<>();
  /**
   * The last mode chosen by playMode; fetchNowPlayingMetadata builds both of its URLs from it, so
   * it starts as live before any choice is made.
   */
  private String activeMode = "live";

  public static void setPlaybackStateCode(RadioMediaBrowserService service, int state) {
    service.updatePlaybackState(state);
  }

  public static void refreshMetadata(RadioMediaBrowserService service, String streamUrl, String fallbackTitle, String fallbackArtist) {
    service.loadMetadata(streamUrl, fallbackTitle, fallbackArtist);
  }

  public static void refreshNowPlaying(RadioMediaBrowserService service) {
    service.fetchNowPlayingMetadata();
  }

  public static Handler getHandler(RadioMediaBrowserService service) {
    return service.handler;
  }

  public static Runnable getMetadataPoll(RadioMediaBrowserService service) {
    return service.metadataPoll;
  }

  public static void switchPlayMode(RadioMediaBrowserService service, String mode) {
    service.playMode(mode);
  }

  public static void requestSkip(RadioMediaBrowserService service) {
    service.sendSkipRequestAsync();
  }

  public static void sendSkipRequest(RadioMediaBrowserService service) {
    service.sendSkipRequest();
  }

  public static void sendPlayerAction(RadioMediaBrowserService service, String action) {
    service.controlPlayer(action, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    seedStationModes();
    mediaSession = new MediaSession(this, "TelleLorRadioAutoSession");
    mediaSession.setCallback(new MediaSessionCallback(this, 0));
    mediaSession.setActive(true);
    // Publishing the session token lets browser clients connect to this session's transport
    // controls.
    setSessionToken(mediaSession.getSessionToken());
    updateMetadata("Stars & Stripes Radio", "Live Radio");
    // The session starts STOPPED with placeholder metadata until a mode is played.
    updatePlaybackState(PlaybackState.STATE_STOPPED);
  }

  @Override
  public void onDestroy() {
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
      // Clearing the field turns later updateMetadata and updatePlaybackState calls into no-ops.
      mediaSession = null;
    }
    // Drops any pending poll so it cannot run after the service is destroyed.
    handler.removeCallbacks(metadataPoll);
    super.onDestroy();
  }

  @Override
  public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    // Every client gets the same root whatever its package or uid.
    return new BrowserRoot(ROOT_ID, null);
  }

  @Override
  public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
    // parentId is ignored, so the same seven items are returned for any id.
    List<MediaBrowser.MediaItem> items = new ArrayList<>();
    // These ids carry a "mode:" prefix that the stationModes keys lack; playMode falls back to
    // live for any key not in the map, the prefixed id included.
    items.add(playableItem("mode:live", "Live Radio", "Main live Stars & Stripes Radio feed"));
    items.add(playableItem("mode:new", "New Music", "Recently added approved tracks"));
    items.add(playableItem("mode:requests", "Most Requested", "Songs listeners ask for most"));
    items.add(playableItem("mode:staff", "Staff Picks", "Owner-picked station highlights"));
    items.add(playableItem("mode:country", "Country", "Country rotation"));
    items.add(playableItem("mode:rock", "Rock", "Rock rotation"));
    items.add(playableItem("mode:rap", "Rap", "Rap rotation"));
    result.sendResult(items);
  }

  private void playMode(String requestedMode) {
    // For example, "rock" is kept and plays as Rock, while "jazz" or null falls back to "live".
    String mode = stationModes.containsKey(requestedMode) ? requestedMode : "live";
    activeMode = mode;
    String title = stationModes.get(mode);
    // Mode rock gives .../radio/stream.mp3?listenerId=android_auto&fast=1&live=1&mode=rock; the
    // mode is not URL-encoded here, but it is always a key from stationModes.
    String streamUrl = BASE_URL + "/radio/stream.mp3?listenerId=" + LISTENER_ID + "&fast=1&live=1&mode=" + mode;
    updateMetadata(title, "Stars & Stripes Radio");
    updatePlaybackState(PlaybackState.STATE_BUFFERING);
    controlPlayer(RadioPlayerService.ACTION_PLAY, streamUrl);
    startMetadataPoll();
    // The state moves from BUFFERING to PLAYING right after the intent is sent, without waiting
    // for the player to report anything.
    updatePlaybackState(PlaybackState.STATE_PLAYING);
  }

  private void seedStationModes() {
    stationModes.put("live", "Live Radio");
    stationModes.put("new", "New Music");
    stationModes.put("requests", "Most Requested");
    stationModes.put("staff", "Staff Picks");
    stationModes.put("country", "Country");
    stationModes.put("rock", "Rock");
    stationModes.put("rap", "Rap");
  }

  private MediaBrowser.MediaItem playableItem(String mediaId, String title, String subtitle) {
    MediaDescription description = new MediaDescription.Builder()
      .setMediaId(mediaId)
      .setTitle(title)
      .setSubtitle(subtitle)
      .setIconUri(Uri.parse(BASE_URL + "/assets/radio-app/radio-logo-master.png"))
      .build();
    return new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE);
  }

  private void loadMetadata(String streamUrl, String fallbackTitle, String fallbackArtist) {
    // Metadata read from the stream wins, and the fallbacks are used only when the lookup returns
    // null; missing keys become empty strings through optString.
    JSONObject parsed = RadioPlayerService.audibleMetadata(streamUrl);
    if (parsed != null) {
      updateMetadata(parsed.optString("title"), parsed.optString("artist"));
      return;
    }
    updateMetadata(fallbackTitle, fallbackArtist);
  }

  private void startMetadataPoll() {
    // Removing before posting keeps at most one pending copy of the poll, so repeated mode changes
    // do not stack polls.
    handler.removeCallbacks(metadataPoll);
    handler.post(metadataPoll);
  }

  private void fetchNowPlayingMetadata() {
    // This is the same URL that playMode plays for the active mode, so the stream lookup targets
    // what is currently playing.
    String streamUrl = BASE_URL + "/radio/stream.mp3?listenerId=" + LISTENER_ID + "&fast=1&live=1&mode=" + activeMode;
    JSONObject parsed = RadioPlayerService.audibleMetadata(streamUrl);
    if (parsed != null) {
      updateMetadata(parsed.optString("title"), parsed.optString("artist"));
      return;
    }
    // The delay is sent as a Java double, so a value of 4 reaches the server as delaySeconds=4.0.
    final double delay = RadioPlayerService.metadataDelaySeconds(streamUrl);
    new Thread(() -> {
      try {
        // Unlike the stream URL, this query encodes the mode with Uri.encode.
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/api/radio/now-playing?listenerId=" + LISTENER_ID + "&fast=1&mode=" + Uri.encode(activeMode) + "&delaySeconds=" + delay).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        String body = read(conn);
        JSONObject payload = new JSONObject(body);
        JSONObject current = payload.optJSONObject("currentTrack");
        // A reply without currentTrack, or any network or parse failure, ends the thread with no
        // metadata change.
        if (current == null) return;
        // The title falls back to originalName and then to the station name; the artist falls back
        // to "Live Radio".
        String title = current.optString("title", current.optString("originalName", "Stars & Stripes Radio"));
        String artist = current.optString("artist", "Live Radio");
        // Re-checks the stream's own metadata on the main thread before falling back to the server's track
        handler.post(new BackgroundTask(this, streamUrl, title, artist, 1));
      } catch (Exception ignored) {
      }
    }).start();
  }

  private void updateMetadata(String title, String artist) {
    // Calls after onDestroy, or any made before onCreate builds the session, do nothing.
    if (mediaSession == null) return;
    MediaMetadata metadata = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
      .putString(MediaMetadata.METADATA_KEY_ALBUM, "Stars & Stripes Radio")
      .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist)
      .build();
    mediaSession.setMetadata(metadata);
  }

  private void updatePlaybackState(int state) {
    if (mediaSession == null) return;
    PlaybackState playbackState = new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
      .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
      .build();
    mediaSession.setPlaybackState(playbackState);
  }

  private void sendSkipRequestAsync() {
    new Thread(new DispatchTask(3, this)).start();
  }

  private void sendSkipRequest() {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/api/radio/skip").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(6000);
      conn.setReadTimeout(6000);
      conn.setDoOutput(true);
      conn.setRequestProperty("content-type", "application/json");
      // This body repeats the fixed value of LISTENER_ID.
      byte[] body = "{\"listenerId\":\"android_auto\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
      OutputStream stream = conn.getOutputStream();
      stream.write(body);
      stream.close();
      // Reading the response code completes the request; its value and any failure are ignored,
      // and playback restarts either way.
      conn.getResponseCode();
    } catch (Exception ignored) {
    }
    // The skip stream uses listenerMode=custom with no mode parameter and leaves activeMode
    // unchanged, so later polls still build URLs for the old mode.
    controlPlayer(RadioPlayerService.ACTION_PLAY, BASE_URL + "/radio/stream.mp3?listenerId=" + LISTENER_ID + "&listenerMode=custom&fast=1");
    startMetadataPoll();
    updatePlaybackState(PlaybackState.STATE_PLAYING);
  }

  private void controlPlayer(String action, String streamUrl) {
    Intent intent = new Intent(this, RadioPlayerService.class);
    intent.setAction(action);
    // A null URL omits the extra; sendPlayerAction uses this to send bare actions.
    if (streamUrl != null) intent.putExtra(RadioPlayerService.EXTRA_STREAM_URL, streamUrl);
    startService(intent);
  }

  private String read(HttpURLConnection conn) throws IOException {
    // Codes of 400 and above read the error stream instead. A null stream yields "", which the
    // JSONObject constructor in fetchNowPlayingMetadata rejects, ending that thread quietly.
    InputStream stream = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
    if (stream == null) return "";
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    StringBuilder body = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) body.append(line);
    return body.toString();
  }
}
