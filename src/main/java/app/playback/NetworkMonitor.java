package app.playback;

import android.content.ContextWrapper;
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
                ConnectionStateTask task = new ConnectionStateTask(this, 0);
                ((MainActivity) context).runOnUiThread(task);
                break;
            }
            default: {
                RadioPlayerService s = (RadioPlayerService) context;
            // In fallback mode the only action is a return to live radio, and only when resume is
            // enabled, wanted and a live stream exists.
            if (RadioPlayerService.isOfflineFallback(s)) {
                if (RadioPlayerService.canReconnect(s) && RadioPlayerService.isPlaybackWanted(s) && RadioPlayerService.hasLiveStream(s)) {
                    RadioPlayerService.clearOfflineFallback(s);
                    RadioPlayerService.setStreamSource(s, RadioPlayerService.getLiveSource(s));
                    RadioPlayerService.setStreamGeneration(s, RadioPlayerService.getStreamGeneration(s));
                    RadioPlayerService.broadcastStatus(s, "connecting", "Internet restored; returning to live radio...");
                    RadioPlayerService.getHandler(s).post(new DispatchTask(4, this));
                }
                return;
            }

            if (!RadioPlayerService.isPlaybackWanted(s)) return;
            Network old = RadioPlayerService.getCurrentNetwork(s);
            // The first network seen (old is null) does not count as a change.
            boolean changed = old != null && !old.equals(network);
            RadioPlayerService.setCurrentNetwork(s, network);
            if (changed) {
                RadioPlayerService.setNetworkChanged(s, true);
                // Removing before posting keeps one pending copy of each task; on a switch they
                // run after 7 s and 12 s.
                RadioPlayerService.getHandler(s).removeCallbacks(RadioPlayerService.getReconnectTask(s));
                RadioPlayerService.getHandler(s).postDelayed(RadioPlayerService.getReconnectTask(s), 7000L);
                RadioPlayerService.getHandler(s).removeCallbacks(RadioPlayerService.getStallCheckTask(s));
                RadioPlayerService.getHandler(s).postDelayed(RadioPlayerService.getStallCheckTask(s), 12000L);
            } else if (RadioPlayerService.isFocusPaused(s)) {
                RadioPlayerService.setNetworkChanged(s, false);
            } else {
                RadioPlayerService.setNetworkChanged(s, RadioPlayerService.isNetworkChanged(s) || changed);
                RadioPlayerService.getHandler(s).removeCallbacks(RadioPlayerService.getNetworkRecoveryTask(s));
                RadioPlayerService.clearReconnectPending(s);
                RadioPlayerService.getHandler(s).removeCallbacks(RadioPlayerService.getReconnectTask(s));
                // changed is false on this branch, so the reconnect runs after 400 ms.
                RadioPlayerService.getHandler(s).postDelayed(RadioPlayerService.getReconnectTask(s), changed ? 1200L : 400L);
            }
            break;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (mode) {
            case 0: {
                ConnectionStateTask task = new ConnectionStateTask(this, 1);
                ((MainActivity) context).runOnUiThread(task);
                break;
            }
            default: {
                RadioPlayerService s = (RadioPlayerService) context;
            if (RadioPlayerService.isOfflineFallback(s)) return;
            if (!RadioPlayerService.isPlaybackWanted(s)) return;
            // Loss of a network other than the tracked one is ignored, since playback runs on the
            // tracked network.
            if (RadioPlayerService.getCurrentNetwork(s) != null && !RadioPlayerService.getCurrentNetwork(s).equals(network)) return;
            RadioPlayerService.setCurrentNetwork(s, null);
            RadioPlayerService.setNetworkChanged(s, true);
            if (!RadioPlayerService.isFocusPaused(s)) {
                RadioPlayerService.updateSessionState(s, 6);
                RadioPlayerService.broadcastStatus(s, "reconnecting", "Reconnecting…");
                // Replaces any pending reconnect with one that runs in 3 s.
                RadioPlayerService.getHandler(s).removeCallbacks(RadioPlayerService.getReconnectTask(s));
                RadioPlayerService.getHandler(s).postDelayed(RadioPlayerService.getReconnectTask(s), 3000L);
            }
            break;
            }
        }
    }
}
