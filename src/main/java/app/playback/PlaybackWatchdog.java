/*
 * A Runnable that does one of three jobs, chosen by mode, on the service's handler, and posts
 * itself again while it still has work. Mode 0 checks the active player every 5 s and rebuilds the
 * live stream when it stays buffering, ready but silent, idle, or stuck at one position for too
 * long. Mode 1 updates playback progress every 2 s. Other modes wait for a usable connection after
 * a network change and then reconnect. The timestamps it reads live on RadioPlayerService and are
 * also written by PlayerEventListener, where 0 means unset.
 */
package app.playback;

import android.os.SystemClock;
import android.util.Log;

import com.tellelor.radio.RadioPlayerService;

import androidx.media3.common.Player;

public final class PlaybackWatchdog implements Runnable {
	public final int mode;
	public final RadioPlayerService service;

	public PlaybackWatchdog(RadioPlayerService service, int mode) {
		this.mode = mode;
		this.service = service;
	}

	public final void run() {
		switch(mode)
		{
			case 0:
				// When playback is not wanted the check ends without posting again. A missing
				// player is rebuilt at once.
				if (!RadioPlayerService.isPlaybackWanted(service)) {
				} else if (RadioPlayerService.getActivePlayer(service) == null) {
					RadioPlayerService.rebuildLiveStream(service);
				} else {
					try {
						long currentTime = System.currentTimeMillis();
						int state = RadioPlayerService.getActivePlayer(service).getPlaybackState();
						long currentPos = RadioPlayerService.getActivePlayer(service).getCurrentPosition();

						// While paused for focus, all three timers are cleared so the paused time
						// counts toward none of the limits.
						if (RadioPlayerService.isFocusPaused(service)) {
							RadioPlayerService.setIdleSince(service, 0L);
							RadioPlayerService.setBufferingSince(service, 0L);
							RadioPlayerService.setReadySince(service, 0L);
							RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
						}
						else if (RadioPlayerService.getActivePlayer(service).isPlaying()) {
							ReconnectState reconnectState = RadioPlayerService.getReconnectState(service);
							long currentRealTime = SystemClock.elapsedRealtime();
							if (reconnectState.playingSince < 0L) {
								reconnectState.playingSince = currentRealTime;
							}
							// A negative playingSince means unset and starts the window now.
							// Attempts are reset once 60 s have passed since that time.
							if (currentRealTime - reconnectState.playingSince >= 60000L) {
								reconnectState.attempts = 0;
							}
							RadioPlayerService.setBufferingSince(service, 0L);
							RadioPlayerService.setReadySince(service, 0L);
							RadioPlayerService.setIdleSince(service, 0L);

							// Position counts as progress only on the first sample (negative
							// lastPosition) or when it moved more than 250 ms. With a last
							// position of 10000, a reading of 10200 is not progress, but 10300 is.
							if (RadioPlayerService.getLastPosition(service) < 0L || currentPos > RadioPlayerService.getLastPosition(service) + 250L) {
								RadioPlayerService.setLastProgressAt(service, currentTime);
							}
							RadioPlayerService.setLastPosition(service, currentPos);

							// With progress last seen at t=0 and checks every 5 s, the checks at
							// 5, 10, 15 and 20 s pass and the one at 25 s rebuilds, since 25000 >
							// 22000. A branch that rebuilds does not post again.
							if (RadioPlayerService.getLastProgressAt(service) > 0L && currentTime - RadioPlayerService.getLastProgressAt(service) > 22000L) {
								Log.w("StreamPlayer", "Playback position stalled; rebuilding the live stream");
								RadioPlayerService.broadcastStatus(service, "reconnecting", "Audio stalled. Reconnecting...");
								RadioPlayerService.rebuildLiveStream(service);
							} else {
								RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
							}
						}
						else if (state == Player.STATE_BUFFERING) {
							RadioPlayerService.setReadySince(service, 0L);
							// Only the first buffering sample sets the start time, so the 20 s
							// limit runs from when buffering began, not from the latest check.
							if (RadioPlayerService.getBufferingSince(service) == 0L) {
								RadioPlayerService.setBufferingSince(service, currentTime);
							}
							if (currentTime - RadioPlayerService.getBufferingSince(service) > 20000L) {
								Log.w("StreamPlayer", "Buffering exceeded the recovery window; rebuilding the live stream");
								RadioPlayerService.broadcastStatus(service, "reconnecting", "Connection stalled. Reconnecting...");
								RadioPlayerService.rebuildLiveStream(service);
							} else {
								RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
							}
						}
						else {
							RadioPlayerService.setBufferingSince(service, 0L);
							if (state == Player.STATE_READY) {
								// Ready but not playing: each check asks the player to play, and
								// the stream is rebuilt once this has lasted more than 15 s.
								if (RadioPlayerService.getReadySince(service) == 0L) {
									RadioPlayerService.setReadySince(service, currentTime);
								}
								if (currentTime - RadioPlayerService.getReadySince(service) > 15000L) {
									Log.w("StreamPlayer", "Player stayed ready without producing audio; rebuilding the live stream");
									RadioPlayerService.broadcastStatus(service, "reconnecting", "Audio paused unexpectedly. Reconnecting...");
									RadioPlayerService.rebuildLiveStream(service);
								} else {
									RadioPlayerService.ensurePlaying(service, RadioPlayerService.getActivePlayer(service));
									RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
								}
							} else {
								if (RadioPlayerService.getIdleSince(service) == 0L) {
									RadioPlayerService.setIdleSince(service, currentTime);
								}
								// Idle for more than 10 s rebuilds only if canReconnect allows it.
								// Otherwise polling continues with idleSince kept, so a later
								// check can still reconnect.
								if (currentTime - RadioPlayerService.getIdleSince(service) > 10000L && RadioPlayerService.canReconnect(service)) {
									RadioPlayerService.broadcastStatus(service, "reconnecting", "Reconnecting...");
									RadioPlayerService.rebuildLiveStream(service);
								} else {
									RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
								}
							}
						}
					}
					catch (Exception e) {
						// Any exception thrown during the check rebuilds the stream if allowed;
						// otherwise the check is retried in 5 s.
						Log.w("StreamPlayer", "Playback watchdog failed", e);
						if (RadioPlayerService.canReconnect(service)) {
							RadioPlayerService.rebuildLiveStream(service);
						} else {
							RadioPlayerService.getHandler(service).postDelayed(this, 5000L);
						}
					}
				}

				break;
			case 1:
				RadioPlayerService.updatePlaybackProgress(service);
				// Progress updates post again only while playback is wanted, so they stop on their
				// own once it is not.
				if (RadioPlayerService.isPlaybackWanted(service)) {
					RadioPlayerService.getHandler(service).postDelayed(this, 2000L);
				}

				break;
			default:
				if (RadioPlayerService.isPlaybackWanted(service)) {
					// A healthy stream only clears the network-changed flag. With offline playback
					// or a network available, the flag is cleared and a reconnect is attempted if
					// allowed. Otherwise the check repeats every 3 s.
					if (RadioPlayerService.isStreamHealthy(service)) {
						RadioPlayerService.setNetworkChanged(service, false);
					}
					else if (RadioPlayerService.isOfflinePlayback(service) || RadioPlayerService.hasNetworkConnection(service)) {
						RadioPlayerService.setNetworkChanged(service, false);
						if (RadioPlayerService.canReconnect(service)) {
							RadioPlayerService.broadcastStatus(service, "reconnecting", "Connection changed. Reconnecting...");
							RadioPlayerService.rebuildLiveStream(service);
						}
					}
					else {
						RadioPlayerService.broadcastStatus(service, "reconnecting", "Waiting for a stable connection...");
						RadioPlayerService.getHandler(service).postDelayed(this, 3000L);
					}
				}
		}
	}
}
