/*
 * Runs one deferred action chosen by an integer kind, applying it to a target with an argument.
 * The actions include posting player messages and analytics events, importing picked audio into an
 * offline catalog, completing pending results, setting thread priority, detecting the network
 * type, applying playback info updates, forwarding media metrics, and finishing a scheduled job.
 * The constructor fixes all three fields. run() casts target and argument to whatever the selected
 * case expects, so pairing a kind with the wrong objects fails with ClassCastException. Kinds 0 to
 * 27 have their own cases, and every other value falls through to the job-finishing default.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioFirebaseMessagingService;

import app.playback.ImportResultUpdater;
import app.playback.StationReceiver;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline.Period;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import media.TimelineSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import engine.ExoPlayerImpl;
import engine.MessageException;
import engine.MessageHandler;
import engine.PlaybackPosition;
import engine.PlayerLock;
import engine.PlayerMessage;
import engine.PlayerMessageTask;
import engine.PlayerState;
import engine.Timeline;
import engine.ValueFunction;

import stats.AnalyticsCollector;
import stats.ListenerEvent;
import stats.MetricsReporter;

import audio.AudioEvent;
import audio.ConfigState;
import audio.ListenerEventTask;

import mediasource.PlayerListener;

import selection.TrackSelection;
import futures.ResultStateFactory;
import executors.PriorityTask;
import executors.ResultState;
import components.ListResultHolder;
import components.ProvideSource;
import events.AnalyticsEventTask;
import sound.AudioManagerHolder;
import playbackinfo.PlaybackInfoUpdate;
import util.SessionCallback;
import util.SessionHolder;
import util.VolumeTask;
import util.ListenerDispatcher;
import util.TelephonyListener;
import util.NetworkCallbackHolder;
import util.Handler2;
import providers.ResultHolder;
import tasks.PendingTaskSource;
import registries.MessagingTokenRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several deferred actions, chosen by {@link #kind}. */
public final class ArgumentDispatchTask implements Runnable {
    /**
     * Selects the case in run(); any value outside 0 to 27, including negatives, reaches the
     * default branch.
     */
    public final int kind;
    /**
     * Its runtime type depends on kind, for example PlayerHost for kinds 1 and 2, MainActivity for
     * 3 to 5, and MetricsReporter for 19 to 23.
     */
    public final Object target;
    public final Object argument;

    /**
     * The parameters come in the order target, argument, kind, which differs from the field
     * declaration order.
     */
    public ArgumentDispatchTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Used by kind 24. It follows the same steps as kind 2 but sends event 1013 with a plain
     * ListenerEvent(8) and does not pass the lock on.
     */
    private final void reportState() {
        PlayerHost host = (PlayerHost) target;
        PlayerLock lock = (PlayerLock) argument;
        // Calling getClass() here only forces a NullPointerException when the target is null.
        host.getClass();
        // The empty block acquires and releases the lock's monitor, so it waits for any thread
        // currently holding the lock. Writes made under that lock are then visible before the
        // analytics state is read.
        synchronized (lock) {
        }
        PlayerState state = host.state;
        AnalyticsCollector analytics = state.player.analytics;
        // The event time is generated for the period id currently held by the analytics queue.
        analytics.notifyListeners(analytics.generateEventTime((MediaPeriodId) analytics.queue.periodId), 1013, new ListenerEvent(8));
    }

    @Override public final void run() {
        switch (kind) {
            // Kind 0 hands the media item to the controller's dispatcher, reached through the
            // service reference held in target.
            case 0:
                ((PlayerController) ((ServiceRef) target).controller).dispatcher.handle((MediaItem) argument);

                return;
            case 1: {
                PlayerHost host = (PlayerHost) target;
                host.getClass();
                ExoPlayerImpl player = host.state.player;
                player.getClass();
                // The media item is wrapped in a message task and sent to the player's message
                // handler as message 25.
                PlayerMessageTask message = new PlayerMessageTask((MediaItem) argument);
                player.messageHandler.sendMessage(25, message);

                return;
            }
            // Kind 2 builds one event time and uses it both as the notification time and inside
            // the AnalyticsEventTask, which also carries the lock and the tag 18.
            case 2: {
                PlayerHost host = (PlayerHost) target;
                PlayerLock lock = (PlayerLock) argument;
                host.getClass();
                synchronized (lock) {
                }
                PlayerState state = host.state;
                AnalyticsCollector analytics = state.player.analytics;
                EventTime eventTime = analytics.generateEventTime((MediaPeriodId) analytics.queue.periodId);
                // Listeners are notified with event 1020.
                analytics.notifyListeners(eventTime, 1020, new AnalyticsEventTask(eventTime, lock, 18));

                return;
            }
            // Kind 3 passes the Uri to the activity's installer launch.
            case 3: {
                ((MainActivity) target).launchInstaller((Uri) argument);

                return;
            }
            case 4: {
                // Copies the picked audio files into the offline catalog.
                ArrayList uris = (ArrayList) argument;
                MainActivity activity = (MainActivity) target;
                activity.getClass();
                // The total is taken before the loop so the outer catch can still report how many
                // files were attempted.
                int total = uris.size();
                int success = 0;
                int failed = 0;

                try {
                    // The catalog is read once and new entries are appended in memory. It is
                    // written back only after the loop finishes, so a failed save loses every
                    // entry added in this run.
                    JSONArray catalog = activity.readOfflineCatalog();

                    Iterator iterator = uris.iterator();

                    while (iterator.hasNext()) {
                        Uri uri = (Uri) iterator.next();

                        // The catalog holds at most 40 entries, and each Uri beyond that counts as
                        // failed without being copied. For example, with 38 entries and 5 picked
                        // files, two are saved and three fail.
                        if (catalog.length() >= 40) {
                            failed += 1;
                            continue;
                        }

                        // The suffix is the success count, so two files saved within the same
                        // millisecond still get different ids. A failed file does not advance the
                        // count, but its files are deleted first.
                        String id = "offline_" + System.currentTimeMillis() + "_" + success;
                        // The copy goes to a dot-prefixed .tmp file and is renamed to .audio only
                        // after it passes the duration check.
                        File tempFile = new File(activity.offlineDir(), "." + id + ".tmp");
                        File audioFile = new File(activity.offlineDir(), id + ".audio");
                        // This default name is kept when the query returns no cursor or no row,
                        // lacks a _display_name column, or holds null in that column.
                        String name = "Saved audio";

                        try {
                            ContentResolver contentResolver = activity.getContentResolver();

                            // try-with-resources closes the cursor even when the query throws, and
                            // it accepts a null cursor.
                            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int dn = cursor.getColumnIndex("_display_name");

                                    if (dn >= 0 && cursor.getString(dn) != null) {
                                        name = cursor.getString(dn);
                                    }
                                }
                            }

                            // The byte count returned by the copy is stored as the entry's size.
                            long size = activity.copyToFile(uri, tempFile);
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            try {
                                retriever.setDataSource(tempFile.getAbsolutePath());
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                                // A file is rejected when it has no duration or when the duration
                                // is under 1000 ms. A non-numeric duration makes parseLong throw,
                                // and the catch below handles that the same way.
                                if (duration == null || Long.parseLong(duration) < 1000L) {
                                    throw new IOException("Not a playable audio file");
                                }
                            } finally {
                                // Releasing in finally frees the retriever whether or not the
                                // check passed.
                                retriever.release();
                            }

                            // REPLACE_EXISTING lets the rename overwrite a file that already has
                            // the same id.
                            Files.move(tempFile.toPath(), audioFile.toPath(), new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
                            JSONObject item = new JSONObject();
                            item.put("id", id);
                            item.put("name", name);
                            item.put("file", audioFile.getName());
                            item.put("size", size);
                            // addedAt is read separately from the clock and can differ from the
                            // timestamp inside the id.
                            item.put("addedAt", System.currentTimeMillis());
                            catalog.put(item);
                            success += 1;
                        } catch (Exception e) {
                            // Both the temporary and the final file are removed so that a failed
                            // entry leaves nothing on disk, and the loop moves on to the next Uri.
                            tempFile.delete();
                            audioFile.delete();
                            failed += 1;
                        }
                    }

                    // The save happens even when nothing succeeded, which rewrites an unchanged
                    // catalog.
                    activity.saveOfflineCatalog(catalog);
                } catch (Exception e) {
                    // A catalog read or write failure saves no file, so every file counts as
                    // failed, and always at least one. For example, 3 files give 3.
                    success = 0;
                    failed = Math.max(1, total);
                }

                // The success and failure counts go to ImportResultUpdater on the UI thread.
                activity.runOnUiThread(new ImportResultUpdater(activity, success, failed));
                return;
            }
            // Kind 5 shows the exception message in the status text. A null message is printed as
            // the word null by string concatenation.
            case 5:
                ((MainActivity) target).statusText.setText("Request failed: " + ((Exception) argument).getMessage());

                return;
            // Kind 6 uploads the token string using the given context.
            case 6:
                RadioFirebaseMessagingService.uploadToken((Context) target, (String) argument);

                return;
            // Kind 7 completes the pending source with the result of a(). Any exception thrown
            // instead becomes the source's failure.
            case 7: {
                FirebaseMessaging messaging = (FirebaseMessaging) target;
                PendingTaskSource source = (PendingTaskSource) argument;

                try {
                    source.complete(messaging.a());
                } catch (Exception e) {
                    source.completionSource.setException(e);
                }

                return;
            }
            // Kind 8 follows the same completion pattern as kind 7 with a different target type.
            case 8: {
                com.google.firebase.messaging.s_2 messaging = (com.google.firebase.messaging.s_2) target;
                PendingTaskSource source = (PendingTaskSource) argument;

                try {
                    source.complete(messaging.a());
                } catch (Exception e) {
                    source.completionSource.setException(e);
                }

                return;
            }
            // Kind 9 allows only one provide call. The check runs before locking, so a second call
            // throws without touching the listener.
            case 9: {
                ProvideSource source = (ProvideSource) target;
                ResultHolder result = (ResultHolder) argument;
                ListenerEvent listener;

                if (source.state != ProvideSource.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }

                // The listener is taken and cleared in the same lock that publishes the result, so
                // it is handed out at most once.
                synchronized (source) {
                    listener = source.listener;
                    source.listener = null;
                    source.state = result;
                }

                // This throws NullPointerException when no listener was registered.
                listener.getClass();

                return;
            }
            // Kind 10 collects a result. While values is still null the holder is queued in
            // pending; otherwise get() is called at once and its value appended.
            case 10: {
                ListResultHolder holder = (ListResultHolder) target;
                ResultHolder result = (ResultHolder) argument;

                synchronized (holder) {
                    if (holder.values == null) {
                        holder.pending.add(result);
                    } else {
                        holder.values.add(result.get());
                    }
                }

                return;
            }
            // Kind 11 sets the current thread's priority and optional StrictMode policy before
            // running the wrapped Runnable, so the work runs under both. A null policy leaves the
            // thread's policy unchanged.
            case 11: {
                PriorityTask task = (PriorityTask) target;

                android.os.Process.setThreadPriority(task.priority);

                StrictMode.ThreadPolicy policy = task.policy;

                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }

                ((Runnable) argument).run();

                return;
            }
            // Kind 12 runs the callable and publishes its value into the registry's result state,
            // or records the exception in the registry.
            case 12: {
                Callable callable = (Callable) target;
                MessagingTokenRegistry registry = (MessagingTokenRegistry) argument;

                try {
                    Object value = callable.call();
                    ResultState state = (ResultState) registry.state;

                    state.getClass();

                    // A null value is replaced by the nullValue sentinel, so that null can keep
                    // meaning the state is unset.
                    if (value == null) {
                        value = ResultStateFactory.nullValue;
                    }

                    // Only the first compareAndSet from null succeeds, so dispatch happens once. A
                    // state that is already completed is left unchanged.
                    if (ResultStateFactory.updater.compareAndSet(state, null, value)) {
                        ResultStateFactory.dispatch(state);
                    }
                } catch (Exception e) {
                    registry.setException(e);
                }

                return;
            }
            case 13:
                // The AudioManager is stored in the static holder first, so it is in place when
                // the volume task's apply() runs.
                AudioManagerHolder.audioManager = (AudioManager) ((Context) target).getSystemService("audio");

                ((VolumeTask) argument).apply();

                return;
            // Kind 14 replaces the holder's value with the function's result and then notifies the
            // holder's handler of the new value.
            case 14: {
                SessionHolder holder = (SessionHolder) target;
                Object current = holder.value;
                Object updated = ((ValueFunction) argument).apply(current);

                holder.value = updated;

                SessionCallback callback = new SessionCallback(holder, updated, 1);
                Handler2 handler = (Handler2) holder.handler;

                // The callback is posted only while the handler's looper thread is alive.
                // Otherwise the value still changes, but no callback runs.
                if (handler.looperHandler.getLooper().getThread().isAlive()) {
                    handler.post(callback);
                }

                return;
            }
            // Kind 15 registers a StationReceiver for the holder on the argument context,
            // listening for connectivity change broadcasts.
            case 15: {
                NetworkCallbackHolder holder = (NetworkCallbackHolder) target;

                holder.getClass();

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                StationReceiver receiver = new StationReceiver(1, holder);

                ((Context) argument).registerReceiver(receiver, filter);

                return;
            }
            case 16: {
                // Kind 16 runs from that receiver. It computes a network code from the active
                // connection and passes it to the holder.
                NetworkCallbackHolder holder = (NetworkCallbackHolder) ((StationReceiver) target).target;

                holder.getClass();

                Context context = (Context) argument;
                // The code stays 0 when there is no ConnectivityManager or when reading the active
                // network throws SecurityException.
                int network = 0;

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");

                detectNetwork:
                if (connectivityManager != null) {
                    NetworkInfo info;

                    try {
                        info = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException e) {
                        // Without the permission the network type stays unknown.
                        break detectNetwork;
                    }

                    // A missing or disconnected network gives 1.
                    if (info == null || !info.isConnected()) {
                        network = 1;
                    } else {
                        int type = info.getType();

                        // Types 0, 4 and 5 are classified by subtype below. Otherwise type 1 gives
                        // 2, type 6 gives 5, type 9 gives 7, and any other type gives 8.
                        if (type != 0 && type != 4 && type != 5) {
                            if (type == 1) {
                                network = 2;
                            } else if (type != 6) {
                                if (type == 9) {
                                    network = 7;
                                } else {
                                    network = 8;
                                }
                            } else {
                                network = 5;
                            }
                        } else {
                            // For example, subtype 13 gives 5 and subtype 2 gives 3. Subtype 20
                            // gives 9 only from API level Q; below that it leaves the code at 0.
                            // Any unlisted subtype gives 6.
                            switch (info.getSubtype()) {
                                case 1:
                                case 2:
                                    network = 3;
                                    break;
                                case 13:
                                    network = 5;
                                    break;
                                case 18:
                                    network = 2;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    network = 4;

                                    break;
                                case 20:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        network = 9;
                                    }

                                    break;
                                default:
                                    network = 6;

                                    break;
                            }
                        }
                    }
                }

                int targetNetwork = network;

                // Below API level S, and for every code except 5, the code is passed on directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || targetNetwork != 5) {
                    holder.update(targetNetwork);

                    return;
                }

                // On API level S and above, code 5 registers a telephony callback and unregisters
                // it straight away; this case itself calls no update afterwards. Any
                // RuntimeException, including the NullPointerException from a missing telephony
                // service, falls back to updating with 5.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");

                    telephonyManager.getClass();

                    TelephonyListener callback = new TelephonyListener(holder);

                    telephonyManager.registerTelephonyCallback(holder.executor, callback);
                    telephonyManager.unregisterTelephonyCallback(callback);
                } catch (RuntimeException e) {
                    holder.update(5);
                }

                return;
            }
            // Kind 17 applies a playback info update. Each update lowers the player's pending
            // operation count by the number of operations it covers.
            case 17: {
                ExoPlayerImpl player = (ExoPlayerImpl) target;
                PlaybackInfoUpdate update = (PlaybackInfoUpdate) argument;
                int remaining = player.pendingOperations - update.operations;

                player.pendingOperations = remaining;

                // A discontinuity position is kept even when other operations are still pending,
                // so it survives until the count reaches zero.
                if (update.hasPositionDiscontinuity) {
                    player.pendingSeekPositionUs = update.discontinuityPositionUs;
                    player.hasPendingSeek = true;
                }

                // The update is applied only when the count reaches exactly zero. For example, 3
                // pending minus 2 leaves 1, and nothing beyond the seek fields is applied yet.
                if (remaining == 0) {
                    TimelineSnapshot timeline = update.playbackInfo.timeline;

                    // Moving from a non-empty to an empty timeline resets the window index to -1
                    // and the position to 0.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.currentWindowIndex = -1;
                        player.currentPositionUs = 0L;
                    }

                    if (!timeline.isEmpty()) {
                        List<TimelineSnapshot> timelines = Arrays.asList(((Timeline) timeline).periods);

                        // The new timeline must have one period per tracked period, because they
                        // are copied across by index.
                        Assertions.checkArgument(timelines.size() == player.periods.size());

                        for (int i = 0; i < timelines.size(); i += 1) {
                            player.periods.get(i).timeline = timelines.get(i);
                        }
                    }

                    long discontinuityPositionUs = C.TIME_UNSET;
                    boolean positionDiscontinuity = false;

                    if (player.hasPendingSeek) {
                        // A pending seek counts as a discontinuity when the new period differs
                        // from the current one, or when the new position is not the requested one.
                        if (!update.playbackInfo.periodId.equals(player.playbackInfo.periodId) || update.playbackInfo.positionUs != player.playbackInfo.requestedPositionUs) {
                            positionDiscontinuity = true;
                        }

                        if (positionDiscontinuity) {
                            // For ad periods and for an empty timeline, the raw position is used
                            // without a window offset.
                            if (!timeline.isEmpty() && !update.playbackInfo.periodId.isAd()) {
                                PlaybackPosition position = update.playbackInfo;
                                MediaPeriodId periodId = position.periodId;
                                long positionUs = position.positionUs;
                                Object periodUid = periodId.periodUid;
                                Period period = player.period;

                                timeline.getPeriodByUid(periodUid, period);

                                // The reported position is the period-relative position plus the
                                // period's offset in its window, e.g. 2,000,000 + 500,000 = 2,500,000.
                                discontinuityPositionUs = positionUs + period.positionInWindowUs;
                            } else {
                                discontinuityPositionUs = update.playbackInfo.positionUs;
                            }
                        }
                    }

                    // The pending seek flag is cleared whether or not a discontinuity was found.
                    player.hasPendingSeek = false;
                    player.updatePlaybackInfo(update.playbackInfo, 1, positionDiscontinuity, player.pendingSeekPositionUs, discontinuityPositionUs);
                }

                return;
            }
            // Kind 18 delivers a player message on the current thread, after waiting briefly on
            // the message's monitor.
            case 18: {
                PlayerMessage message = (PlayerMessage) argument;

                ((MessageHandler) target).getClass();

                try {
                    synchronized (message) {
                    }

                    try {
                        message.target.deliver(message.type, message.payload);
                    } finally {
                        // The message is marked processed in finally, so it is marked even when
                        // delivery throws.
                        message.markProcessed(true);
                    }
                } catch (MessageException e) {
                    // A MessageException is logged and rethrown unchecked, so it propagates to
                    // whatever runs this task.
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }

                return;
            }
            // Kinds 19 to 23 each forward one kind of media metrics event to the reporter's
            // session.
            case 19:
                ((MetricsReporter) target).session.reportTrackChangeEvent((TrackChangeEvent) argument);

                return;
            case 20:
                ((MetricsReporter) target).session.reportNetworkEvent((NetworkEvent) argument);

                return;
            case 21:
                ((MetricsReporter) target).session.reportPlaybackErrorEvent((PlaybackErrorEvent) argument);

                return;
            case 22:
                ((MetricsReporter) target).session.reportPlaybackMetrics((PlaybackMetrics) argument);

                return;
            case 23:
                ((MetricsReporter) target).session.reportPlaybackStateEvent((PlaybackStateEvent) argument);

                return;
            // Kind 24 reports player state through reportState().
            case 24:
                reportState();

                return;
            // Kind 25 posts the audio event to the player host's handler. When there is no
            // handler, the event is dropped.
            case 25: {
                AudioEvent event = (AudioEvent) argument;
                PlayerHost host = ((ConfigState) ((MessagingTokenRegistry) target).state).playerHost;
                Handler handler = host.handler;

                if (handler != null) {
                    handler.post(new ListenerEventTask(host, event, 9));
                }

                return;
            }
            // Kind 26 hands the argument to the dispatcher unchanged.
            case 26:
                ((ListenerDispatcher) target).dispatch(argument);

                return;
            // Kind 27 passes the track selection to the player listener.
            case 27:
                ((PlayerListener) target).onTrackSelection((TrackSelection) argument);

                return;
            // Every unmatched kind finishes the job with no reschedule requested.
            default: {
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
            }
        }
    }
}
