/*
 * Runs one of four background jobs chosen by mode, and casts the four Object fields to different
 * types for each job. Mode 0 fetches a JSON document over HTTP with up to three attempts, then
 * posts either the result or a failure task to the UI thread. Mode 1 passes three strings to the
 * media browser service's metadata refresh. Mode 2 flushes and releases an AudioTrack, then
 * decrements a shared release counter that shuts the release executor down when it reaches zero.
 * Any other mode decorates a transport event through its registered backend and queues it under
 * the scheduler's guard.
 */
package app.playback;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Handler;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioMediaBrowserService;

import app.dispatch.ArgumentDispatchTask;
import app.dispatch.DispatchTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import org.json.JSONObject;

import audio.ListenerEvent;
import audio.ProgressTracker;
import backend.Backend;
import callbacks.ScheduleCallback;
import delivery.DeliveryBackend;
import persistence.EventQueue;
import scheduling.EventScheduler;
import sink.MessagingTokenRegistry;
import synchronization.SectionGuard;
import transport.EventSource;
import transport.TransportEvent;

// Runnable whose work depends on mode: metadata fetch with retries, media service refresh,
// audio track release, or event scheduling.
public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run: 0, 1 and 2 are explicit cases, and every other value takes the
     * event-scheduling branch.
     */
    public final int mode;

    /**
     * Holds the MainActivity in mode 0, the RadioMediaBrowserService in mode 1, the AudioTrack to
     * release in mode 2, and the EventScheduler in other modes.
     */
    public final Object owner;

    /**
     * Holds the URL string in mode 0, the first refresh string in mode 1, the registry posted as
     * finalizer in mode 2, and the EventSource in other modes.
     */
    public final Object payload;

    /**
     * Holds the JsonResponseListener for success in mode 0, the main-thread Handler in mode 2, and
     * the ScheduleCallback in other modes.
     */
    public final Object handle;

    /**
     * Holds the StationResponseHandler notified after the last failed attempt in mode 0, where it
     * may be null; the ListenerEvent handed to the finalizer in mode 2; and the TransportEvent in
     * other modes.
     */
    public final Object callback;

    public BackgroundTask(Object owner, Object payload, Object handle, Object callback, int mode) {
        this.mode = mode;

        this.owner = owner;
        this.payload = payload;
        this.handle = handle;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                String url = (String) payload;
        final JsonResponseListener listener = (JsonResponseListener) handle;
        MainActivity activity = (MainActivity) owner;
        int attempts = 0;
        while (attempts < 3) {
            try {
                // The backoff grows with the attempt count: no wait before the first try, 280 ms
                // before the second and 560 ms before the third. An interrupted sleep lands in the
                // catch and also counts as an attempt.
                if (attempts > 0) Thread.sleep(280L * attempts);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                SharedPreferences prefs = activity.prefs;
                // Sends the stored session cookie when one exists; a missing prefs object or
                // missing key just means no Cookie header is set.
                String cookie = prefs == null ? "" : prefs.getString("session_cookie", "");
                if (!cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                String body = MainActivity.readResponse(connection);
                // Saves any session cookie from the response before parsing, so the cookie is kept
                // even when the body then fails to parse as JSON.
                activity.storeSessionCookie(connection);
                JSONObject data = new JSONObject(body);
                activity.runOnUiThread(new JsonResultPoster(listener, data, 0));
                // Returning here skips the failure path; any exception from connecting, reading or
                // parsing instead moves on to the next attempt.
                return;
            } catch (Exception ignored) { attempts++; }
        }
        // Reached only after three failed attempts; with a null handler nothing is posted.
        StationResponseHandler failure = (StationResponseHandler) callback;
        if (failure != null) {
            activity.runOnUiThread(new DispatchTask(2, failure));
        }
                return;
            }
            case 1: {
                RadioMediaBrowserService.refreshMetadata((RadioMediaBrowserService) owner, (String) payload, (String) handle, (String) callback);
                return;
            }
            case 2: {
                AudioTrack audioTrack = (AudioTrack) owner;
                MessagingTokenRegistry finalizer = (MessagingTokenRegistry) payload;
                Handler mainHandler = (Handler) handle;
                ListenerEvent listenerEvent = (ListenerEvent) callback;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // Runs even if flush or release throws. The finalizer is posted only while the
                    // main looper's thread is still alive, so nothing is posted to a handler whose
                    // thread has ended.
                    if (finalizer != null && mainHandler.getLooper().getThread().isAlive()) {
                        mainHandler.post(new ArgumentDispatchTask(finalizer, listenerEvent, 25));
                    }
                    // The counter tracks outstanding releases across tasks; the task that brings
                    // it to zero shuts the shared executor down and clears the reference, so a
                    // later release cannot reuse it.
                    synchronized (ProgressTracker.releaseLock) {
                        if (--ProgressTracker.pendingReleases == 0) {
                            ProgressTracker.releaseExecutor.shutdown();
                            ProgressTracker.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            default: {
                EventSource eventSource = (EventSource) payload;
        ScheduleCallback scheduleCallback = (ScheduleCallback) handle;
        TransportEvent event = (TransportEvent) callback;
        EventScheduler scheduler = (EventScheduler) owner;
        Logger logger = EventScheduler.LOGGER;
        try {
            // Look up the backend registered under the source's name
            Backend backend = scheduler.backendRegistry.get(eventSource.backendName);
            // An unknown backend name is only logged, and the event is not scheduled.
            if (backend == null) {
                String message = "Transport backend '" + eventSource.backendName + "' is not registered";
                logger.warning(message);
                new IllegalArgumentException(message);
                scheduleCallback.getClass();
            } else {
                // Let the backend decorate the event
                TransportEvent decoratedEvent = ((DeliveryBackend) backend).decorate(event);

                // The decorated event, not the original, is queued, and the queue task runs
                // through the guard's runLocked, which relies on the guard being an EventQueue.
                SectionGuard queue = scheduler.guard;
                ((EventQueue) queue).runLocked(new com.google.firebase.messaging.p_2(scheduler, eventSource, decoratedEvent, 1));
                scheduleCallback.getClass();
            }
        } catch (Exception e) {
            // Failures in lookup, decoration or queuing are logged with their message rather than
            // rethrown.
            logger.warning("Error scheduling event " + e.getMessage());
            scheduleCallback.getClass();
        }
                return;
            }

        }
    }
}
