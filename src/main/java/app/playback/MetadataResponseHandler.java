package app.playback;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioPlayerService;

import org.json.JSONObject;

import database.DatabaseOperation;
import logging.LogReason;
import scheduling.EventQueue;
import scheduling.QueuedEvent;
import scheduling.Task;
import transport.EventSource;
import uploads.EventScheduler;

/**
 * Applies Now Playing metadata only when the response belongs to the latest request for the
 * current source; also records dropped log events and schedules queued events.
 */
public final class MetadataResponseHandler implements JsonResponseListener, DatabaseOperation, Task {
    /**
     * What these three fields hold depends on the constructor. value is a drop count, a
     * request id or a delay in milliseconds, and source and owner change type to match.
     */
    public final Object source;
    public final Object owner;
    public final long value;

    /** Persists the incremented drop counter for one log source and reason. */
    public MetadataResponseHandler(long droppedCount, String logSource, LogReason reason) {
        this.source = logSource;
        this.owner = reason;
        this.value = droppedCount;
    }

    /**
     * requestId ties this response to one metadata request; onResponse drops it unless it is still
     * the latest.
     */
    public MetadataResponseHandler(MainActivity activity, long requestId, String source) {
        this.owner = activity;
        this.value = requestId;
        this.source = source;
    }

    /**
     * The due time of the queued event is worked out when the task runs, not when it is built.
     */
    public MetadataResponseHandler(EventScheduler scheduler, EventSource eventSource, long delayMillis) {
        this.owner = scheduler;
        this.source = eventSource;
        this.value = delayMillis;
    }

    @Override
    public Object apply(Object database) {
        SQLiteDatabase db = (SQLiteDatabase) database;
        LogReason reason = (LogReason) owner;
        String rawReason = Integer.toString(reason.code);
        String logSource = (String) source;
        boolean exists;
        try (Cursor cursor = db.rawQuery(
                "SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?",
                new String[]{ logSource, rawReason })) {
            // The reason is matched by its numeric code written as text, and the same form is used
            // in the UPDATE.
            exists = cursor.getCount() > 0;
        }
        long droppedCount = this.value;
        if (exists) {
            // An existing row is incremented rather than replaced. For example, a stored 4 plus
            // droppedCount 3 gives 7.
            db.execSQL("UPDATE log_event_dropped SET events_dropped_count = "
                            + "events_dropped_count + " + droppedCount
                            + " WHERE log_source = ? AND reason = ?",
                    new String[]{ logSource, Integer.toString(reason.code) });
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("log_source", logSource);
        values.put("reason", reason.code);
        values.put("events_dropped_count", droppedCount);
        db.insert("log_event_dropped", null, values);
        return null;
    }

    @Override
    public Object runTask() {
        EventScheduler scheduler = (EventScheduler) owner;
        // For example, a clock time of 1000 plus a delay of 500 gives a due time of 1500.
        long dueTimestamp = scheduler.clock.getTime() + value;
        EventQueue queue = (EventQueue) scheduler.queue;
        queue.record(new QueuedEvent(dueTimestamp, (EventSource) source));
        return null;
    }

    @Override
    public void onResponse(JSONObject body) {
        MainActivity a = (MainActivity) owner;
        // This is cleared before the staleness check, so a discarded response still ends the
        // pending state.
        a.metadataPending = false;
        // A response from an older request, or for a source that is no longer current, is ignored.
        if (value != a.metadataRequestId || !((String) source).equals(a.currentSource())) return;
        // When the server reports expired listener state, custom playback is dropped and the
        // station reverts to live.
        if (body.optBoolean("listenerStateExpired", false) && a.customPlayback) {
            a.customPlayback = false;
            a.stationMode = "live";
            a.prefs.edit().putBoolean("listener_custom_playback", false)
                    .putString("station_mode", "live").apply();
            String expiredModeUrl = a.buildStreamUrl(true);
            // A stream that is running is restarted on the live URL; an idle one only has its URL
            // changed.
            if (a.playing || a.connecting) {
                a.play(expiredModeUrl);
            } else {
                a.setStreamUrl(expiredModeUrl);
            }
        }

        // Prefer metadata from the audible stream; otherwise use the track info in the response.
        JSONObject audibleMetadata = RadioPlayerService.audibleMetadata(a.currentSource());
        if (audibleMetadata != null) {
            a.applyNowPlaying(audibleMetadata);
            return;
        }

        JSONObject nowPlaying = body.optJSONObject("currentTrack");
        if (nowPlaying == null) nowPlaying = body.optJSONObject("nowPlaying");
        if (nowPlaying == null) {
            a.titleText.setText("Song information reconnecting...");
            TextView miniTitle = a.miniTitle;
            // The mini player mirrors the main title.
            if (miniTitle != null) miniTitle.setText(a.titleText.getText());
        } else {
            a.applyNowPlaying(nowPlaying);
        }
    }
}
