/*
 * Runs as a self-rescheduling job on the main handler, with the mode choosing one of three loops.
 * Mode 0 refreshes now-playing data every 2 s and has no stop condition of its own. Mode 1 steps
 * the light-show animation every 500 ms until animation or the light show is switched off. Any
 * other mode polls the DownloadManager every 1.5 s for the pending APK download. Each loop
 * continues only by posting this same instance again, so returning without posting ends it.
 */
package app.playback;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.tellelor.radio.MainActivity;

// Timed app services for metadata, light-show animation and install polling.
public final class MainActivityPoller implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public MainActivityPoller(MainActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final MainActivity activity = this.activity;
        activity.refreshNowPlaying();
        activity.mainHandler.postDelayed(this, 2000);
                return;
            }
            case 1: {
                final MainActivity activity = this.activity;
        if (!activity.animating || !activity.isLightShowActive()) {
            activity.animating = false;
            activity.resetGlow();
            return;
        }

        // Frames cycle through 18 phases at one every 500 ms, so the pattern repeats every 9 s.
        final int frame = activity.animationFrame++;
        final int phase = frame % 18;
        final boolean midLevel = phase == 6 || phase == 14;
        // The lights run left (phases 0 and 8), centre (2, 10 and 16) and right (4 and 12) at near
        // full alpha. Phases 6 and 14 light all three at mid level, and the rest dim them to about
        // 0.04; for example, phase 3 leaves every glow dim.
        final float leftAlpha = phase == 0 || phase == 8 ? .94f : midLevel ? .58f : .045f;
        final float centerAlpha = phase == 2 || phase == 10 || phase == 16 ? 1f : midLevel ? .72f : .035f;
        final float rightAlpha = phase == 4 || phase == 12 ? .94f : midLevel ? .58f : .045f;
        activity.glowLeft.setAlpha(      leftAlpha);
        activity.glowCenter.setAlpha(centerAlpha);
        activity.glowRight.setAlpha(   rightAlpha);

        // The artwork grows by 1.8% on any lit phase and returns to full size on the dim ones.
        final float pulse = (leftAlpha > .2f || centerAlpha > .2f || rightAlpha > .2f) ? 1.018f : 1f;
        activity.artworkView.setScaleX(pulse);
        activity.artworkView.setScaleY(pulse);

        for (int index = 0; index < activity.lightShowBars.size(); index++) {
            // Each bar is offset three phases from its neighbour, giving heights from 0.35 to
            // 1.25. At phase 2, bar 0 gets 2/10 × 0.9 = 0.18, so its height is 0.53; bar 3 gets (2
            // + 9) % 11 = 0, so its height is 0.35.
            final float height = .35f + (((phase + index * 3) % 11) / 10f) * .9f;
            activity.lightShowBars.get(index).setScaleY(height);
        }
        activity.mainHandler.postDelayed(this, 500);
                return;
            }
            default: {
                final MainActivity activity = this.activity;
        // With no download in progress, the loop stops without rescheduling.
        if (activity.downloadId <= 0) return;
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) return;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(activity.downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                try (cursor) {
                    // A missing row, a missing status column (read as -1), or a pending, running
                    // or paused status falls through and counts as another poll.
                    if (cursor.moveToFirst()) {
                        int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int status = statusColumn >= 0 ? cursor.getInt(statusColumn) : -1;
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            activity.checkDownloadedApk();
                            return;
                        }
                        if (status == DownloadManager.STATUS_FAILED) {
                            // A reason of 0 is reported when the reason column is absent.
                            int reason = reasonColumn >= 0 ? cursor.getInt(reasonColumn) : 0;
                            MainActivity.showInstallProblem(activity, "Download failed. Opening the install page instead. Code: " + reason);
                            return;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        activity.downloadPollCount++;
        // Gives up after 120 polls, about 3 minutes at 1.5 s each.
        if (activity.downloadPollCount >= 120) {
            MainActivity.showInstallProblem(activity, "Download is taking too long. Opening the install page instead.");
            return;
        }
        // Refreshes the message on every fifth poll, which is roughly every 7.5 s.
        if (activity.updateMessage != null && activity.downloadPollCount % 5 == 0) {
            activity.updateMessage.setText("Still downloading. When it finishes, the app will scan the APK and then open Android install.");
        }
        activity.mainHandler.postDelayed(this, 1500);
                return;
            }
        }
    }
}
