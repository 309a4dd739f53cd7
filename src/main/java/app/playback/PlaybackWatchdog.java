package app.playback;

import android.os.SystemClock;
import android.util.Log;

import com.tellelor.radio.RadioPlayerService;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Self-rescheduling checks on the service handler. Mode 0 checks for stalls every 5 s, mode 1
 * updates progress every 2 s, and other modes poll for network every 3 s. A loop ends once
 * playback is inactive or it triggers a rebuild.
 */
public final class PlaybackWatchdog implements Runnable {
	public final int mode;
	public final RadioPlayerService player;

	public PlaybackWatchdog(RadioPlayerService instance, int id) {
		mode = id;
		player = instance;
	}

	public final void run() {
		switch(mode)
		{
			case 0:
				// When playback is inactive, nothing is rescheduled and the loop ends.
				if (!RadioPlayerService.isPlaybackWanted(player)) {
				} else if (RadioPlayerService.getActivePlayer(player) == null) {
					RadioPlayerService.rebuildLiveStream(player);
				} else {
					try {
						long currentTime = System.currentTimeMillis();
						int state = ((ExoPlayer) RadioPlayerService.getActivePlayer(player)).getPlaybackState();
						long currentPos = ((ExoPlayer) RadioPlayerService.getActivePlayer(player)).getCurrentPosition();

						// While suspended, all stall timers are zeroed, so each timeout starts
						// fresh once watching resumes.
						if (RadioPlayerService.isFocusPaused(player)) {
							RadioPlayerService.setIdleSince(player, 0L);
							RadioPlayerService.setBufferingSince(player, 0L);
							RadioPlayerService.setReadySince(player, 0L);
							RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
						}
						else if (((Player) RadioPlayerService.getActivePlayer(player)).isPlaying()) {
							ReconnectState reconnectstate = RadioPlayerService.getReconnectState(player);
							long currentRealTime = SystemClock.elapsedRealtime();
							if (reconnectstate.lastAttemptTime < 0L) {
								reconnectstate.lastAttemptTime = currentRealTime;
							}
							// A negative lastAttemptTime means unset and starts the window now.
							// Attempts are reset once 60 s have passed since that time.
							if (currentRealTime - reconnectstate.lastAttemptTime >= 60000L) {
								reconnectstate.attempts = 0;
							}
							RadioPlayerService.setBufferingSince(player, 0L);
							RadioPlayerService.setReadySince(player, 0L);
							RadioPlayerService.setIdleSince(player, 0L);

							// Progress counts only if the position moves more than 250 ms past the
							// last sample; 10,000 then 10,200 still counts as stalled. The first
							// sample (last < 0) always counts.
							if (RadioPlayerService.getLastPosition(player) < 0L || currentPos > RadioPlayerService.getLastPosition(player) + 250L) {
								RadioPlayerService.setLastProgressAt(player, currentTime);
							}
							RadioPlayerService.setLastPosition(player, currentPos);

							// A zero lastProgressAt means there is no reference yet, so no stall
							// is declared. Otherwise more than 22 s without progress rebuilds.
							if (RadioPlayerService.getLastProgressAt(player) > 0L && currentTime - RadioPlayerService.getLastProgressAt(player) > 22000L) {
								Log.w("StreamPlayer", "Playback position stalled; rebuilding the live stream");
								RadioPlayerService.broadcastStatus(player, "reconnecting", "Audio stalled. Reconnecting...");
								RadioPlayerService.rebuildLiveStream(player);
							} else {
								RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
							}
						}
						else if (state == 2) {
							RadioPlayerService.setReadySince(player, 0L);
							if (RadioPlayerService.getBufferingSince(player) == 0L) {
								RadioPlayerService.setBufferingSince(player, currentTime);
							}
							if (currentTime - RadioPlayerService.getBufferingSince(player) > 20000L) {
								Log.w("StreamPlayer", "Buffering exceeded the recovery window; rebuilding the live stream");
								RadioPlayerService.broadcastStatus(player, "reconnecting", "Connection stalled. Reconnecting...");
								RadioPlayerService.rebuildLiveStream(player);
							} else {
								RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
							}
						}
						else {
							RadioPlayerService.setBufferingSince(player, 0L);
							// Ready but not playing: playback is nudged each tick and the stream
							// is rebuilt after 15 s.
							if (state == 3) {
								if (RadioPlayerService.getReadySince(player) == 0L) {
									RadioPlayerService.setReadySince(player, currentTime);
								}
								if (currentTime - RadioPlayerService.getReadySince(player) > 15000L) {
									Log.w("StreamPlayer", "Player stayed ready without producing audio; rebuilding the live stream");
									RadioPlayerService.broadcastStatus(player, "reconnecting", "Audio paused unexpectedly. Reconnecting...");
									RadioPlayerService.rebuildLiveStream(player);
								} else {
									RadioPlayerService.ensurePlaying(player, RadioPlayerService.getActivePlayer(player));
									RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
								}
							} else {
								if (RadioPlayerService.getIdleSince(player) == 0L) {
									RadioPlayerService.setIdleSince(player, currentTime);
								}
								// Any other state rebuilds after 10 s, and only if canReconnect
								// allows another attempt.
								if (currentTime - RadioPlayerService.getIdleSince(player) > 10000L && RadioPlayerService.canReconnect(player)) {
									RadioPlayerService.broadcastStatus(player, "reconnecting", "Reconnecting...");
									RadioPlayerService.rebuildLiveStream(player);
								} else {
									RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
								}
							}
						}
					}
					catch (Exception e) {
						// Any failure while probing the player is logged and treated as grounds to
						// rebuild, still subject to canReconnect.
						Log.w("StreamPlayer", "Playback watchdog failed", e);
						if (RadioPlayerService.canReconnect(player)) {
							RadioPlayerService.rebuildLiveStream(player);
						} else {
							RadioPlayerService.getHandler(player).postDelayed(this, 5000L);
						}
					}
				}

				break;
			case 1:
				RadioPlayerService.updatePlaybackProgress(player);
				if (RadioPlayerService.isPlaybackWanted(player)) {
					RadioPlayerService.getHandler(player).postDelayed(this, 2000L);
				}

				break;
			default:
				if (RadioPlayerService.isPlaybackWanted(player)) {
					// A healthy stream, or a network that is back, clears the waiting flag. With
					// no network it keeps polling.
					if (RadioPlayerService.isStreamHealthy(player)) {
						RadioPlayerService.setNetworkChanged(player, false);
					}
					else if (RadioPlayerService.isOfflinePlayback(player) || RadioPlayerService.hasNetworkConnection(player)) {
						RadioPlayerService.setNetworkChanged(player, false);
						if (RadioPlayerService.canReconnect(player)) {
							RadioPlayerService.broadcastStatus(player, "reconnecting", "Connection changed. Reconnecting...");
							RadioPlayerService.rebuildLiveStream(player);
						}
					}
					else {
						RadioPlayerService.broadcastStatus(player, "reconnecting", "Waiting for a stable connection...");
						RadioPlayerService.getHandler(player).postDelayed(this, 3000L);
					}
				}
		}
	}
}
