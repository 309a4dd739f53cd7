/*
 * Uses a minimum retry count of 8 for every data type, in place of the library's per-type
 * defaults.
 */
package app.playback;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class FixedRetryCountPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public final int getMinimumLoadableRetryCount(int dataType) {
        return 8;
    }
}
