/*
 * Callback that receives a frame's presentation time, nano timestamp, output object and
 * MediaFormat.
 */
package app.dispatch;

import android.media.MediaFormat;

public interface FrameCallback {
    void onFrame(long presentationTimeUs, long nanoTime, h.o_2 renderOutput, MediaFormat format);
}
