/*
 * Caps the container's width at the smaller of the observed view's width and 640dp each time that
 * view is laid out.
 */
package app.playback;

import android.view.View;
import android.widget.LinearLayout;

import com.tellelor.radio.MainActivity;

/** Keeps the content container no wider than 640dp. */
public final class WidthLimitLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final LinearLayout container;

    public WidthLimitLayoutListener(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = Math.min(right - left, activity.dp(640));
        // A zero or negative width is skipped, and requestLayout runs only when the width actually
        // changes, so a repeat callback with the same width requests no new layout.
        if (width > 0 && container.getLayoutParams().width != width) {
            container.getLayoutParams().width = width;
            container.requestLayout();
        }
    }
}
