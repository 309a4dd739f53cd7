package app.playback;

import android.content.Intent;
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
 * Bound to one player instance. Callbacks drop events unless session is still the active player,
 * so a replaced player's late events change nothing. The offline error path is the one exception.
 */
public final class PlayerEventListener implements Player.Listener {
	public final RadioPlayerService player;
	public final ExoPlayer session;

	public PlayerEventListener(RadioPlayerService instance, ExoPlayer target) {
		player = instance;
		session = target;
	}

	@Override
	public final void onPlayWhenReadyChanged(boolean needed, int state) {
		// State 3 with needed false on the active session pauses playback, drops focus, then posts
		// the headphone-disconnect stop.
		if (RadioPlayerService.getActivePlayer(player) == session && !needed
				&& state == 3) {
			RadioPlayerService.pausePlayback(player);
			RadioPlayerService.abandonAudioFocus(player);
			RadioPlayerService.getHandler(player)
					.post(new PlayerMessage(this, 3));
		}
	}

	@Override
	public final void onPlaybackStateChanged(int state) {
		if (RadioPlayerService.getActivePlayer(player) != session) {
			return;
		}

		if (state == 2) {
			// Entering state 2 marks the reconnect window unset. It is set again once playback is
			// seen playing.
			RadioPlayerService.getReconnectState(player).lastAttemptTime = -1L;
			RadioPlayerService.setBuffering(player, true);
			RadioPlayerService.setReadySince(player, 0L);
			if (RadioPlayerService.getBufferingSince(player) == 0L) {
				RadioPlayerService.setBufferingSince(player, System.currentTimeMillis());
			}
			// Status is published only when playback is wanted and the player is not playing. The
			// text depends on whether a ready state was ever reached.
			if (RadioPlayerService.isPlaybackWanted(player) && !((Player) RadioPlayerService.getActivePlayer(player)).isPlaying()) {
				RadioPlayerService.updateSessionState(player, 6);
				String state2 = RadioPlayerService.hasConnected(player) ? "buffering" : "connecting";
				String message = RadioPlayerService.hasConnected(player) ? "Buffering audio..." : "Connecting to radio...";
				RadioPlayerService.broadcastStatus(player, state2, message);
			}
		}
		else if (state == 3) {
			RadioPlayerService.setBuffering(player, false);
			RadioPlayerService.setConnected(player, true);
			RadioPlayerService.setIdleSince(player, 0L);
			RadioPlayerService.setBufferingSince(player, 0L);
			RadioPlayerService.setReadySince(player, 0L);
			// Resetting position and progress time here gives the stall watchdog a fresh 22 s
			// window from ready.
			RadioPlayerService.setLastPosition(player, ((ExoPlayer) session).getCurrentPosition());
			RadioPlayerService.setLastProgressAt(player, System.currentTimeMillis());

			if (RadioPlayerService.isPlaybackWanted(player) && !RadioPlayerService.isFocusPaused(player)) {
				RadioPlayerService.ensurePlaying(player, session);
			} else {
				RadioPlayerService.ensurePaused(player, session);
			}
		}
		else if (state == 4) {
			// State 4: offline audio stops, and live playback returns to the station or else
			// rebuilds. An inactive replay is ended.
			if (RadioPlayerService.isOfflinePlayback(player)) {
				RadioPlayerService.getHandler(player).post(new PlayerMessage(this, 1));
			}
			else if (RadioPlayerService.isPlaybackWanted(player)) {
				if (!RadioPlayerService.returnToLiveStation(
						player,
						"Replay finished. Returning to your station...")) {
					RadioPlayerService.getHandler(player).post(new PlayerCommand(player, 6));
				}
			}
			else if (RadioPlayerService.isReplayActive(player)) {
				RadioPlayerService.getHandler(player).post(new PlayerMessage(this, 2));
			}
		}
	}

	@Override
	public final void onPlayerError(PlaybackException error) {
		// Offline errors stop playback even if this session is no longer the active one.
		if (RadioPlayerService.isOfflinePlayback(player)) {
			RadioPlayerService.getHandler(player).post(new PlayerMessage(this, 0));
			return;
		}
		if (RadioPlayerService.getActivePlayer(player) != session) {
			return;
		}
		Log.w("StreamPlayer", "ExoPlayer stream error ".concat(error.getErrorCodeName()), error);
		RadioPlayerService.recordStreamError(player, error.getErrorCodeName());
		RadioPlayerService.setBuffering(player, false);
		RadioPlayerService.setConnected(player, false);

		RadioPlayerService.broadcastStatus(player, "reconnecting", "Stream interrupted. Reconnecting...");
		// Reconnects only if playback is wanted and canReconnect allows it. returnToLiveStation is
		// tried before a rebuild.
		if (RadioPlayerService.isPlaybackWanted(player) && RadioPlayerService.canReconnect(player)) {
			if (!RadioPlayerService.returnToLiveStation(player, "Replay was unavailable. Returning to your station...")) {
				RadioPlayerService.getHandler(player).post(new PlayerCommand(player, 6));
			}
		}
	}

	@Override
	public final void onMetadata(Metadata metadata) {
		if (RadioPlayerService.getActivePlayer(player) != session || metadata == null) {
			return;
		}

		for (int i = 0; i < metadata.length(); i++) {
			Metadata.Entry entry = metadata.get(i);

			if (entry instanceof IcyInfo) {
				IcyInfo frame = (IcyInfo) entry;
				String streamTitle = frame.title;
				JSONObject current = null;
				if (streamTitle != null && !streamTitle.trim().isEmpty()) {
					// Stream titles come as "Artist - Title"
					String title = streamTitle.trim();
					// Splits at the first " - " only, so "A - B - C" gives artist A and title "B -
					// C". Without a separator, the whole text is the title.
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
						// For URLs on that host, query parameters override the parsed title and
						// artist. trackId stays empty otherwise.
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
					RadioPlayerService.clearNowPlaying(player);

					RadioPlayerService.setNowPlaying(player, current);

					RadioPlayerService.recordHistory(player, RadioPlayerService.getNowPlaying(player));

					RadioPlayerService.updateSessionMetadata(
							player,
							current.optString("title"),
							current.optString("artist"));

					RadioPlayerService.updateNotification(player);

					// The broadcast is limited to this app's own package.
					player.sendBroadcast(
							new Intent("com.tellelor.radio.NOW_PLAYING")
									.setPackage(player.getPackageName()));
				}
			}
		}
	}

	@Override
	public final void onIsPlayingChanged(boolean playing) {
		if (RadioPlayerService.getActivePlayer(player) != session || !playing || !RadioPlayerService.isPlaybackWanted(player)) {
			return;
		}
		RadioPlayerService.setBuffering(player, false);
		RadioPlayerService.onPlaybackStarted(player);
		ReconnectState reconnectState = RadioPlayerService.getReconnectState(player);
		long currentRealTime = SystemClock.elapsedRealtime();
		if (reconnectState.lastAttemptTime < 0L) {
			reconnectState.lastAttemptTime = currentRealTime;
		}
		// Same 60 s attempt reset as the watchdog, applied once playback actually starts.
		if (currentRealTime - reconnectState.lastAttemptTime >= 60000L) {
			reconnectState.attempts = 0;
		}
		RadioPlayerService.setBufferingSince(player, 0L);
		RadioPlayerService.setReadySince(player, 0L);
		RadioPlayerService.setLastPosition(player, ((ExoPlayer) session).getCurrentPosition());
		RadioPlayerService.setLastProgressAt(player, System.currentTimeMillis());
		RadioPlayerService.updateSessionState(player, 3);
		RadioPlayerService.broadcastStatus(player, "playing", "Playing live");
	}
}
