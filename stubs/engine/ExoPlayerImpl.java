// Stand-in for a player library internal: only the members this app's code touches.
package engine;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Timeline.Period;

import stats.AnalyticsCollector;

public final class ExoPlayerImpl {
    public AnalyticsCollector analytics;
    public MessageHandler messageHandler;
    public int pendingOperations;
    public long pendingSeekPositionUs;
    public boolean hasPendingSeek;
    public PlaybackPosition playbackInfo;
    public int currentWindowIndex;
    public long currentPositionUs;
    public final List<MediaPeriodHolder> periods = new ArrayList<>();
    public final Period period = new Period();

    /**
     * Only stores the position and ignores the other four arguments, whereas the player's own
     * method also notifies listeners.
     */
    public void updatePlaybackInfo(PlaybackPosition playbackInfo, int reason, boolean positionDiscontinuity, long seekPositionUs, long discontinuityPositionUs) {
        this.playbackInfo = playbackInfo;
    }
}
