/*
 * Holds the playback core's shared state and is built once from a PlaybackCoreConfig. The context,
 * sticky flag, bandwidth meter and video graph loader are copied from the config. A PlayerGraph is
 * then built from the config's graph source and that same meter. The constructor puts state at 0
 * and lastIndex at -1; nothing shown here changes any field after that.
 */
package app.dispatch;

import X0.Y;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import androidx.media3.common.C;

import java.util.concurrent.CopyOnWriteArraySet;

public final class PlaybackCore {

    public final Context context;

    public int state;
    public int lastIndex;
    public long lastTimestamp;

    public W.e_2 volumeHolder;
    /**
     * A copy-on-write set lets code walk the listeners while others are being added or removed,
     * without a ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet listeners;
    public final boolean sticky;
    public final PlayerGraph playerGraph;
    public final k.u_2 bandwidthMeter;
    public final SparseArray streamSlots;
    public final VideoGraphLoader loader;

    public Pair pendingPair;
    public k.w_2 callback;
    public int pendingFlags;

    public PlaybackCore(PlaybackCoreConfig config) {
        this.context = (Context) config.context;
        this.volumeHolder = new W.e_2(1, false);
        VideoGraphLoader graphLoader = (VideoGraphLoader) config.videoGraphLoader;
        k.a_2.k(graphLoader);
        this.loader = graphLoader;
        this.streamSlots = new SparseArray<>();
        X0.E_2 extractor = X0.G_2.d;
        Y defaultValue = Y.g;
        this.sticky = config.sticky;
        this.bandwidthMeter = (k.u_2) config.bandwidthMeter;
        // Reads the bandwidthMeter field set on the line above; putting this line first would pass
        // null to PlayerGraph.
        this.playerGraph = new PlayerGraph((PlayerGraphSource) config.graphSource, bandwidthMeter);
        this.listeners = new CopyOnWriteArraySet<>();
        new h.n_2().a();
        // An unset timestamp and an index of -1 are start values that no real timestamp or index
        // can take.
        this.lastTimestamp = C.TIME_UNSET;
        this.lastIndex = -1;
        this.state = 0;
    }
}
