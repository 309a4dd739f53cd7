/*
 * Reacts to one ExoPlayer's events by updating the shared timing and status fields on
 * RadioPlayerService, moving the media session state and broadcasting status text. State changes
 * feed the bufferingSince, readySince, idleSince, lastPosition and lastProgressAt values that the
 * watchdog reads. The playing callback opens the reconnect window, whose attempts reset after 60
 * s. Work that stops or rebuilds playback is posted to the service handler as a PlayerMessage or
 * PlayerCommand, so it runs after the callback returns.
 */
package app.playback;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.tellelor.radio.RadioPlayerService;

import org.json.JSONObject;

import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

/**
 * Bound to one player instance. Callbacks drop events unless exoPlayer is still the active player,
 * so a replaced player's late events change nothing. The offline error path is the one exception.
 */
public final class PlayerEventListener implements Player.Listener {
	public final RadioPlayerService service;
	public final ExoPlayer exoPlayer;

	public PlayerEventListener(RadioPlayerService service, ExoPlayer exoPlayer) {
		this.service = service;
		this.exoPlayer = exoPlayer;
	}

	@Override
	public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
		// A pause on the active player because audio became noisy pauses playback, drops focus, then
		// posts the headphone-disconnect stop.
		if (RadioPlayerService.getActivePlayer(service) == exoPlayer && !playWhenReady
				&& reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
			RadioPlayerService.pausePlayback(service);
			RadioPlayerService.abandonAudioFocus(service);
			RadioPlayerService.getHandler(service)
					.post(new PlayerMessage(this, 3));
		}
	}

	@Override
	public final void onPlaybackStateChanged(int state) {
		if (RadioPlayerService.getActivePlayer(service) != exoPlayer) {
			return;
		}

		if (state == Player.STATE_BUFFERING) {
			// Entering buffering marks the reconnect window unset. It is set again once playback is
			// seen playing.
			RadioPlayerService.getReconnectState(service).playingSince = -1L;
			RadioPlayerService.setBuffering(service, true);
			RadioPlayerService.setReadySince(service, 0L);
			// Only the first buffering event sets the start time, so repeated buffering events
			// keep the original start that the watchdog's 20 s limit measures from.
			if (RadioPlayerService.getBufferingSince(service) == 0L) {
				RadioPlayerService.setBufferingSince(service, System.currentTimeMillis());
			}
			// Status is broadcast only while playback is wanted and not yet audible. hasConnected
			// picks "buffering" after an earlier connection and "connecting" before one.
			if (RadioPlayerService.isPlaybackWanted(service) && !RadioPlayerService.getActivePlayer(service).isPlaying()) {
				RadioPlayerService.updateSessionState(service, PlaybackState.STATE_BUFFERING);
				String status = RadioPlayerService.hasConnected(service) ? "buffering" : "connecting";
				String message = RadioPlayerService.hasConnected(service) ? "Buffering audio..." : "Connecting to radio...";
				RadioPlayerService.broadcastStatus(service, status, message);
			}
		}
		else if (state == Player.STATE_READY) {
			RadioPlayerService.setBuffering(service, false);
			RadioPlayerService.setConnected(service, true);
			RadioPlayerService.setIdleSince(service, 0L);
			RadioPlayerService.setBufferingSince(service, 0L);
			RadioPlayerService.setReadySince(service, 0L);
			// Seeding the position and progress time here starts the watchdog's 22 s stall window
			// at the moment the player became ready.
			RadioPlayerService.setLastPosition(service, exoPlayer.getCurrentPosition());
			RadioPlayerService.setLastProgressAt(service, System.currentTimeMillis());

			// On ready, the player is made to play only if playback is wanted and not paused for
			// focus; otherwise it is held paused.
			if (RadioPlayerService.isPlaybackWanted(service) && !RadioPlayerService.isFocusPaused(service)) {
				RadioPlayerService.ensurePlaying(service, exoPlayer);
			} else {
				RadioPlayerService.ensurePaused(service, exoPlayer);
			}
		}
		else if (state == Player.STATE_ENDED) {
			// Ended: offline audio stops, and live playback returns to the station or else
			// rebuilds. An inactive replay is ended.
			if (RadioPlayerService.isOfflinePlayback(service)) {
				RadioPlayerService.getHandler(service).post(new PlayerMessage(this, 1));
			}
			else if (RadioPlayerService.isPlaybackWanted(service)) {
				// When returnToLiveStation returns false, a rebuild is posted as command 6.
				if (!RadioPlayerService.returnToLiveStation(
						service,
						"Replay finished. Returning to your station...")) {
					RadioPlayerService.getHandler(service).post(new PlayerCommand(service, 6));
				}
			}
			else if (RadioPlayerService.isReplayActive(service)) {
				RadioPlayerService.getHandler(service).post(new PlayerMessage(this, 2));
			}
		}
	}

	@Override
	public final void onPlayerError(PlaybackException error) {
		// Offline errors stop playback even if this player is no longer the active one.
		if (RadioPlayerService.isOfflinePlayback(service)) {
			RadioPlayerService.getHandler(service).post(new PlayerMessage(this, 0));
			return;
		}
		if (RadioPlayerService.getActivePlayer(service) != exoPlayer) {
			return;
		}
		Log.w("StreamPlayer", "ExoPlayer stream error ".concat(error.getErrorCodeName()), error);
		// The error is recorded by its code name before the flags are cleared and the status is
		// sent.
		RadioPlayerService.recordStreamError(service, error.getErrorCodeName());
		RadioPlayerService.setBuffering(service, false);
		RadioPlayerService.setConnected(service, false);

		// The reconnecting status is sent even when no reconnect follows, that is, when playback
		// is not wanted or canReconnect refuses.
		RadioPlayerService.broadcastStatus(service, "reconnecting", "Stream interrupted. Reconnecting...");
		if (RadioPlayerService.isPlaybackWanted(service) && RadioPlayerService.canReconnect(service)) {
			if (!RadioPlayerService.returnToLiveStation(service, "Replay was unavailable. Returning to your station...")) {
				RadioPlayerService.getHandler(service).post(new PlayerCommand(service, 6));
			}
		}
	}

	@Override
	public final void onMetadata(Metadata metadata) {
		if (RadioPlayerService.getActivePlayer(service) != exoPlayer || metadata == null) {
			return;
		}

		for (int i = 0; i < metadata.length(); i++) {
			Metadata.Entry entry = metadata.get(i);

			if (entry instanceof IcyInfo) {
				IcyInfo frame = (IcyInfo) entry;
				String streamTitle = frame.title;
				JSONObject current = null;
				// A null or blank title leaves current null, so that entry changes nothing.
				if (streamTitle != null && !streamTitle.trim().isEmpty()) {
					// Stream titles come as "Artist - Title"
					String title = streamTitle.trim();
					// The split limit of 2 keeps later separators in the title: "A - B - C" gives
					// artist "A" and title "B - C". Without a separator the whole string is the
					// title and the artist falls back to "Hometown Broadcast".
					String[] parts = title.split(" - ", 2);
					String artist;
					if (parts.length == 2) {
						artist = parts[0].trim();
						title = parts[1].trim();
					} else {
						artist = "Hometown Broadcast";
					}
					String url = frame.url;
					String trackId = "";
					if (url == null) {
						url = "";
					}
					try {
						Uri uri = Uri.parse(url);
						// The host is matched case-insensitively. Each query parameter that is
						// present overrides the parsed value, and trackId stays "" when it is
						// absent. Any parse or JSON failure leaves current null.
						if ("metadata.example".equalsIgnoreCase(uri.getHost())) {
							if (uri.getQueryParameter("title") != null) {
								title = uri.getQueryParameter("title");
							}
							if (uri.getQueryParameter("artist") != null) {
								artist = uri.getQueryParameter("artist");
							}
							if (uri.getQueryParameter("trackId") != null) {
								trackId = uri.getQueryParameter("trackId");
							}
						}
						current = new JSONObject().put("id", trackId).put("title", title).put("artist", artist);
					} catch (Exception e) {
						// Metadata that cannot be parsed is skipped
					}
				}
				if (current != null) {
					// The old entry is cleared before the new one is stored. History records the
					// stored value, and the broadcast is limited to this app's own package by
					// setPackage.
					RadioPlayerService.clearNowPlaying(service);

					RadioPlayerService.setNowPlaying(service, current);

					RadioPlayerService.recordHistory(service, RadioPlayerService.getNowPlaying(service));

					RadioPlayerService.updateSessionMetadata(
							service,
							current.optString("title"),
							current.optString("artist"));

					RadioPlayerService.updateNotification(service);

					service.sendBroadcast(
							new Intent(RadioPlayerService.ACTION_NOW_PLAYING)
									.setPackage(service.getPackageName()));
				}
			}
		}
	}

	@Override
	public final void onIsPlayingChanged(boolean playing) {
		// Only a start of playing on the active player while playback is wanted is handled. Pauses
		// and stops arrive through the other callbacks.
		if (RadioPlayerService.getActivePlayer(service) != exoPlayer || !playing || !RadioPlayerService.isPlaybackWanted(service)) {
			return;
		}
		RadioPlayerService.setBuffering(service, false);
		RadioPlayerService.onPlaybackStarted(service);
		ReconnectState reconnectState = RadioPlayerService.getReconnectState(service);
		long currentRealTime = SystemClock.elapsedRealtime();
		if (reconnectState.playingSince < 0L) {
			reconnectState.playingSince = currentRealTime;
		}
		// This is the same rule the watchdog applies. With playingSince at 100000 ms, playing
		// again at 160000 ms resets attempts to 0. A buffering event in between sets playingSince
		// to -1, so the window restarts.
		if (currentRealTime - reconnectState.playingSince >= 60000L) {
			reconnectState.attempts = 0;
		}
		RadioPlayerService.setBufferingSince(service, 0L);
		RadioPlayerService.setReadySince(service, 0L);
		RadioPlayerService.setLastPosition(service, exoPlayer.getCurrentPosition());
		RadioPlayerService.setLastProgressAt(service, System.currentTimeMillis());
		RadioPlayerService.updateSessionState(service, PlaybackState.STATE_PLAYING);
		RadioPlayerService.broadcastStatus(service, "playing", "Playing live");
	}
}
