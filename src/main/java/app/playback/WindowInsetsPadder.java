/*
 * Sets the view's padding from the insets on each dispatch, with one path for API 30 and newer and
 * a fallback for older releases, and returns the insets unconsumed.
 */
package app.playback;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Applies system bar, cutout and keyboard insets as padding so content stays clear of them. */
public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
            // The larger bottom inset wins rather than the sum, so an open keyboard pads content
            // above itself without adding the navigation bar height.
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
                    Math.max(systemInsets.bottom, imeInsets.bottom));
        } else {
            // Before API 30 the system window insets supply all four sides; cutout and keyboard
            // are not read separately.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
