/*
 * Runs on the UI thread. NetworkMonitor's activity mode posts it with mode 0 when a network
 * becomes available and mode 1 when one is lost. The offlineRetryPending flag links the two runs:
 * a loss sets it while playing, and the next availability reads it and clears it.
 */
package app.playback;

import android.widget.TextView;

import com.tellelor.radio.MainActivity;

/**
 * Runnable for network state change handling — restores connection UI
 * and optional auto-reconnect (mode 0), or marks the connection as changing
 * and shows the retrying status (other modes). "file:" sources skip both.
 */
public final class ConnectionStateTask implements Runnable {
    public final int mode;
    public final NetworkMonitor owner;

    public ConnectionStateTask(NetworkMonitor owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        NetworkMonitor n = owner;

        switch (mode) {
            case 0:
                // The cast needs a NetworkMonitor built with a MainActivity as its context.
                MainActivity a = (MainActivity) n.context;
                if (a.currentSource().startsWith("file:")) return;
                if (a.connectionStatusText != null) a.connectionStatusText.setText(a.networkType());
                if (a.statusText != null) a.statusText.setText("Internet connected through " + a.networkType() + ".");
                a.refreshNowPlaying();
                a.loadStationSummary();
                // Restarts only if the auto_reconnect preference (default true) is on, a loss
                // flagged a retry, and nothing is already playing or connecting.
                boolean shouldReconnect = a.prefs.getBoolean("auto_reconnect", true) && a.offlineRetryPending && !a.playing && !a.connecting;
                // The flag is cleared whether or not a restart happens, so one loss leads to at
                // most one automatic restart.
                a.offlineRetryPending = false;
                if (shouldReconnect) a.playStation();
                break;

            default:
                MainActivity b = (MainActivity) n.context;
                if (b.currentSource().startsWith("file:")) return;
                // A second loss while already stopped keeps the earlier flag instead of resetting
                // it to false.
                b.offlineRetryPending = b.playing || b.offlineRetryPending;
                if (b.statusText != null) b.statusText.setText("Connection changed. Waiting for Wi-Fi or mobile data...");
                if (b.connectionStatusText != null) b.connectionStatusText.setText("Retrying");
                break;
        }
    }
}
