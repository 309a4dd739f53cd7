/*
 * Runs one deferred action per instance: the constructor stores a kind number and a target object,
 * and run switches on that kind, casts the target to the type the kind expects and acts on it.
 * Instances share no state with each other, and each case touches only its own target, taking that
 * target's monitor where the case needs a lock. A target of the wrong type for its kind fails with
 * a ClassCastException inside run, and any kind outside 0 to 12 falls to the default branch, which
 * expects an AsyncHolder.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioMediaBrowserService;
import com.tellelor.radio.RadioPlayerService;

import app.playback.NetworkMonitor;
import app.playback.StationResponseHandler;

import com.google.firebase.messaging.K_2;
import com.google.firebase.messaging.z_2;

import app.work.AnalyticsEventTask;
import app.audio.AudioManagerHolder;
import app.media.Handler2;
import app.media.ScanTask;
import app.media.SessionCallback;
import app.media.SessionHolder;
import app.player.BufferTask;
import app.player.ExoPlayerImpl;
import app.analytics.AnalyticsCollector;
import app.analytics.ListenerEvent;
import app.progress.ConfigState;
import app.progress.ProgressTracker;
import app.sync.ReleasableHolder;
import app.async.AsyncHolder;
import app.events.EventQueue;
import app.network.Owner;
import app.network.Session;
import app.network.Window;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

// Runnable that performs one of several small tasks on its target, selected by kind.
public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run; any value other than 0 through 12, negatives included, takes the
     * default branch.
     */
    public final int kind;
    /**
     * Object the chosen branch casts and acts on, so its runtime type must match the kind; for
     * example, kind 4 needs a NetworkMonitor whose context is a RadioPlayerService.
     */
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PlayerController) this.target).session.stop();
                return;
            case 1:
                ((PlaybackCore) this.target).pendingFlags--;
                return;
            case 2: {
                StationResponseHandler stationResponseHandler = (StationResponseHandler) this.target;
                // The handler carries its own kind: 1 handles the account result, and every other
                // value refreshes the now-playing metadata.
                switch (stationResponseHandler.kind) {
                    case 1:
                        MainActivity mainActivity = stationResponseHandler.activity;
                        // A non-null profile status shows the guest message and opens settings
                        // instead of loading the home screen.
                        if (mainActivity.profileStatus != null) {
                            mainActivity.showSignedOut("Listening as guest. Account service will retry later.");
                            mainActivity.showSettings(true);
                            return;
                        }
                        mainActivity.loadHome();
                        return;
                    default:
                        MainActivity activity = stationResponseHandler.activity;
                        // Cleared before the lookup, so the pending flag drops even when no
                        // metadata comes back.
                        activity.metadataPending = false;
                        JSONObject audibleMetadata = RadioPlayerService.audibleMetadata(activity.currentSource());
                        if (audibleMetadata != null) {
                            activity.applyNowPlaying(audibleMetadata);
                            return;
                        } else {
                            activity.titleText.setText("Song information reconnecting...");
                            return;
                        }
                }
            }
            case 3:
                RadioMediaBrowserService.sendSkipRequest((RadioMediaBrowserService) this.target);
                return;
            case 4:
                // Passes the monitor's context, cast to the player service, along with true.
                RadioPlayerService.onNetworkChanged((RadioPlayerService) ((NetworkMonitor) this.target).context, true);
                return;
            case 5:
                // Writes the queued items, each followed by the separator, to the preferences.
                z_2 queue = (z_2) this.target;
                // Holds the collection's monitor for the whole iteration and write, so code that
                // changes the collection under the same lock cannot interleave with it.
                synchronized (queue.f) {
                    SharedPreferences.Editor edit = queue.c.edit();
                    String key = queue.d;
                    StringBuilder sb = new StringBuilder();
                    Iterator<String> it = queue.f.iterator();
                    while (it.hasNext()) {
                        sb.append(it.next());
                        // The separator follows every item, the last one included: items A and B
                        // give A, separator, B, separator, while an empty collection stores an
                        // empty string.
                        sb.append(queue.e);
                    }
                    // commit writes synchronously, so this thread blocks until the preferences are
                    // stored.
                    edit.putString(key, sb.toString()).commit();
                }
                return;
            case 6:
                K_2 request = (K_2) this.target;
                // Logs the action of the intent that overran, then completes the request with
                // null.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.a.getAction() + " finishing.");
                request.b.c(null);
                return;
            case 7:
                // Stores a changed network type; resolves the country once and resets the sampling state.
                ScanTask scanTask = (ScanTask) this.target;
                // The owner is weakly referenced; once it has been collected, nothing is read or
                // stored.
                Owner owner = (Owner) scanTask.ownerRef.get();
                if (owner != null) {
                    int read = scanTask.probe.read();
                    Session session = owner.session;
                    synchronized (session) {
                        int previousState = session.state;
                        // Returns unless the previous state is 0 or the session is active, and
                        // unless the state is unchanged while a country is already known. Only
                        // past those checks is the new value stored, and values 1, 0 and 8 still
                        // return right after storing. For example, previous 0, read 2 and no
                        // country stores 2 and goes on to the reset below.
                        if (!(previousState == 0 || session.active) || ((previousState == read && session.countryCode != null) || (session.state = read) == 1 || read == 0 || read == 8)) {
                            return;
                        }
                        // The country is resolved at most once per session; later type changes
                        // reuse it.
                        if (session.countryCode == null) {
                            Context context = session.context;
                            String countryCode = null;
                            String networkCountry;
                            if (context == null) {
                                networkCountry = null;
                            } else {
                                // Takes the network country from the telephony service when it is
                                // present and non-empty, otherwise the default locale's country,
                                // and passes either one through toCountry.
                                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                                if (telephonyManager != null) {
                                    networkCountry = telephonyManager.getNetworkCountryIso();
                                    if (TextUtils.isEmpty(networkCountry)) {
                                        networkCountry = null;
                                    }
                                } else {
                                    networkCountry = null;
                                }
                            }
                            if (networkCountry != null) {
                                countryCode = AudioManagerHolder.toCountry(networkCountry);
                            } else {
                                countryCode = AudioManagerHolder.toCountry(Locale.getDefault().getCountry());
                            }
                            session.countryCode = countryCode;
                        }
                        session.type = session.mapType(read);
                        session.clock.getClass();
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Reports the time since the last change, or 0 while count is 0; for
                        // example, lastElapsed 10000 and now 12500 give 2500, cast to int.
                        session.report(session.count > 0 ? (int) (elapsedRealtime - session.lastElapsed) : 0, session.accumulated, session.type);
                        session.lastElapsed = elapsedRealtime;
                        // The counters and the window are cleared so the next sampling period
                        // starts from zero under the new type.
                        session.accumulated = 0L;
                        session.elapsedTotal = 0L;
                        session.pendingBytes = 0L;
                        Window window = session.tracker;
                        window.items.clear();
                        window.index = -1;
                        window.length = 0;
                        window.position = 0;
                        return;
                    }
                }
                return;
            case 8:
                BufferTask bufferTask = (BufferTask) this.target;
                if (bufferTask.gate.open) {
                    // Requests state 3 only while the gate is open; otherwise the run does
                    // nothing.
                    bufferTask.owner.core.requestState(3, false);
                    return;
                }
                return;
            case 9:
                ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this.target;
                exoPlayerImpl.getClass();
                // The new session id is stored in the holder before the callback that carries it
                // is built.
                Integer sessionId = AudioManagerHolder.forContext(exoPlayerImpl.context).generateAudioSessionId();
                SessionHolder sessionHolder = exoPlayerImpl.sessionHolder;
                sessionHolder.sessionId = sessionId;
                SessionCallback sessionCallback = new SessionCallback(sessionHolder, sessionId, 0);
                Handler2 handler = (Handler2) sessionHolder.handler;
                // The callback is posted only while the handler's looper thread is alive;
                // otherwise it is dropped, though the id stays stored.
                if (handler.target.getLooper().getThread().isAlive()) {
                    handler.post(sessionCallback);
                    return;
                }
                return;
            case 10:
                AnalyticsCollector analyticsCollector = (AnalyticsCollector) this.target;
                // Sends event code 1028 with a fresh event time to the listeners, then flushes the
                // handler.
                analyticsCollector.notifyListeners(analyticsCollector.eventTime(), 1028, new ListenerEvent(0));
                analyticsCollector.handler.flush();
                return;
            case 11:
                ProgressTracker progressTracker = (ProgressTracker) this.target;
                // Sets the refresh flag and resets the counter once elapsed reaches 300000; at
                // 299999 nothing changes.
                if (progressTracker.elapsed >= 300000L) {
                    ((ConfigState) progressTracker.holder.config).refreshNeeded = true;
                    progressTracker.elapsed = 0L;
                    return;
                }
                return;
            case 12:
                // Counts down; releases at zero and records an error when the count drops below zero.
                ReleasableHolder releasableHolder = (ReleasableHolder) this.target;
                synchronized (releasableHolder.lock) {
                    // Once the holder is released, further runs change nothing.
                    if (!releasableHolder.released) {
                        long remaining = releasableHolder.count - 1;
                        releasableHolder.count = remaining;
                        if (remaining <= 0) {
                            // A count of 1 drops to 0 and releases; a count of 0 drops to -1 and
                            // records an IllegalStateException without releasing, re-entering the
                            // same monitor to do so.
                            if (remaining < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                synchronized (releasableHolder.lock) {
                                    releasableHolder.error = illegalStateException;
                                }
                                return;
                            }
                            releasableHolder.release();
                            return;
                        }
                        return;
                    }
                    return;
                }
            default:
                // The default branch wraps the holder in a task of kind 25 and enqueues it, so
                // that work runs from the queue rather than on this thread.
                AsyncHolder asyncHolder = (AsyncHolder) this.target;
                asyncHolder.getClass();
                AnalyticsEventTask analyticsEventTask = new AnalyticsEventTask(25, asyncHolder);
                ((EventQueue) asyncHolder.queue).enqueue(analyticsEventTask);
                return;
        }
    }
}
