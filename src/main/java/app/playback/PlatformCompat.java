/*
 * Static helpers that each make one platform call on the builder or manager passed in. They keep
 * no state and need no particular call order.
 */
package app.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;

public abstract class PlatformCompat {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createHdPerformancePoint() {
        // A fixed point of 1280 by 720 at 60 frames per second. createPerformancePoint takes the
        // same three values from the caller.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void disableContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    public static void noop() {
    }

    public static void setSystemContextualActions(Notification.Builder builder, boolean enabled) {
        builder.setAllowSystemGeneratedContextualActions(enabled);
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Sets the notification delegate to a fixed package name. clearNotificationDelegate undoes
        // this by passing null.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder) {
        // The capture policy value is fixed, so callers cannot choose it.
        builder.setAllowedCapturePolicy(1);
    }

    public static void setOffloadedPlayback(AudioTrack.Builder builder, boolean enabled) {
        builder.setOffloadedPlayback(enabled);
    }

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
