package app.playback;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class FixedSizePolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public final int getMinimumLoadableRetryCount(int targetSize) {
        return 8;
    }
}
