/*
 * Connectivity callback with two modes. Mode 0 posts a ConnectionStateTask onto the activity's UI
 * thread, with 0 for available and 1 for lost. Any other mode runs RadioPlayerService's reconnect
 * logic directly through the service's static accessors. The remembered current network and the
 * network-changed flag are the state shared between onAvailable and onLost. Handler tasks are
 * always removed before being posted again, so repeated callbacks replace a pending run instead of
 * adding a second one.
 */
package app.playback;

import android.content.ContextWrapper;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Network;

import app.dispatch.DispatchTask;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

/**
 * ConnectivityManager.NetworkCallback that forwards network availability and
 * loss either to the activity's UI (mode 0) or to the player service.
 */
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final ContextWrapper context;

    public NetworkMonitor(ContextWrapper context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (mode) {
            case 0: {
                ((MainActivity) context).runOnUiThread(new ConnectionStateTask(this, 0));
                break;
            }
            default: {
                RadioPlayerService service = (RadioPlayerService) context;
            if (RadioPlayerService.isOfflineFallback(service)) {
                // Returns to live only when reconnecting is allowed, playback is wanted and a live
                // stream exists; otherwise playback stays on the fallback.
                if (RadioPlayerService.canReconnect(service) && RadioPlayerService.isPlaybackWanted(service) && RadioPlayerService.hasLiveStream(service)) {
                    RadioPlayerService.clearOfflineFallback(service);
                    RadioPlayerService.setStreamSource(service, RadioPlayerService.getLiveSource(service));
                    RadioPlayerService.setStreamGeneration(service, RadioPlayerService.getStreamGeneration(service));
                    RadioPlayerService.broadcastStatus(service, "connecting", "Internet restored; returning to live radio...");
                    // The restart itself is posted onto the service handler as DispatchTask mode 4
                    // rather than run inside the callback.
                    RadioPlayerService.getHandler(service).post(new DispatchTask(4, this));
                }
                // Both paths return here, so while on the fallback the remembered network and the
                // reconnect timers are left untouched.
                return;
            }

            if (!RadioPlayerService.isPlaybackWanted(service)) return;
            Network previousNetwork = RadioPlayerService.getCurrentNetwork(service);
            // The first network seen (previousNetwork is null) does not count as a change.
            boolean changed = previousNetwork != null && !previousNetwork.equals(network);
            RadioPlayerService.setCurrentNetwork(service, network);
            // A real change waits 7000 ms before reconnecting and schedules a stall check at 12000
            // ms. For example, two different networks appearing 5 s apart leave one reconnect, 7 s
            // after the second.
            if (changed) {
                RadioPlayerService.setNetworkChanged(service, true);
                RadioPlayerService.getHandler(service).removeCallbacks(RadioPlayerService.getReconnectTask(service));
                RadioPlayerService.getHandler(service).postDelayed(RadioPlayerService.getReconnectTask(service), 7000L);
                RadioPlayerService.getHandler(service).removeCallbacks(RadioPlayerService.getStallCheckTask(service));
                RadioPlayerService.getHandler(service).postDelayed(RadioPlayerService.getStallCheckTask(service), 12000L);
            } else if (RadioPlayerService.isFocusPaused(service)) {
                RadioPlayerService.setNetworkChanged(service, false);
            } else {
                // changed is always false in this branch, so the existing flag is kept. The
                // recovery task is cancelled and a quick reconnect is posted 400 ms out.
                RadioPlayerService.setNetworkChanged(service, RadioPlayerService.isNetworkChanged(service) || changed);
                RadioPlayerService.getHandler(service).removeCallbacks(RadioPlayerService.getNetworkRecoveryTask(service));
                RadioPlayerService.clearReconnectPending(service);
                RadioPlayerService.getHandler(service).removeCallbacks(RadioPlayerService.getReconnectTask(service));
                RadioPlayerService.getHandler(service).postDelayed(RadioPlayerService.getReconnectTask(service), 400L);
            }
            break;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (mode) {
            case 0: {
                ((MainActivity) context).runOnUiThread(new ConnectionStateTask(this, 1));
                break;
            }
            default: {
                RadioPlayerService service = (RadioPlayerService) context;
            if (RadioPlayerService.isOfflineFallback(service)) return;
            if (!RadioPlayerService.isPlaybackWanted(service)) return;
            // A loss of a network other than the remembered one is ignored; if none is remembered,
            // any loss is handled.
            if (RadioPlayerService.getCurrentNetwork(service) != null && !RadioPlayerService.getCurrentNetwork(service).equals(network)) return;
            RadioPlayerService.setCurrentNetwork(service, null);
            RadioPlayerService.setNetworkChanged(service, true);
            // While focus is paused, only the state is recorded. If focus is still paused when the
            // next onAvailable comes, it finds no previous network and clears the flag again.
            if (!RadioPlayerService.isFocusPaused(service)) {
                RadioPlayerService.updateSessionState(service, PlaybackState.STATE_BUFFERING);
                RadioPlayerService.broadcastStatus(service, "reconnecting", "Reconnecting…");
                RadioPlayerService.getHandler(service).removeCallbacks(RadioPlayerService.getReconnectTask(service));
                // A network that returns within 3 s finds no previous network and takes the 400 ms
                // branch, which replaces this 3000 ms reconnect.
                RadioPlayerService.getHandler(service).postDelayed(RadioPlayerService.getReconnectTask(service), 3000L);
            }
            break;
            }
        }
    }
}
