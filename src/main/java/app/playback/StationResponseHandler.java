/*
 * Parses a JSON reply and updates MainActivity's views, preferences and playback, with kind
 * picking the branch. The station summary branch (3) rebuilds the recent, charts, listener,
 * schedule and health sections, each only when its container exists, with at most five rows and a
 * placeholder card when the list is missing or empty. The subscription branch (8) sets the
 * subscriber flag and reconciles the station mode with it before drawing account details. The skip
 * branch (13) counts used skips against a limit of eight. The skip, disable and default branches
 * reload the station summary afterwards.
 */
package app.playback;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelor.radio.MainActivity;
import com.tellelor.radio.RadioFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.ResultCallback;

/** Handles JSON responses for account, station, subscription, request and skip calls. */
public final class StationResponseHandler implements JsonResponseListener, ResultCallback {
    /**
     * Selects which response this handler parses in onResponse; any value without its own case
     * falls to the default branch, which starts playback.
     */
    public final int kind;
    /**
     * Every branch reads and writes this activity's fields and views directly, so replies must be
     * handled on the main thread, as Android requires for view changes.
     */
    public final MainActivity activity;

    public StationResponseHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Used as a ResultCallback for a messaging token: the value is cast to String and passed to
     * registerToken with this activity, whatever kind is.
     */
    @Override
    public void onTokenReceived(Object value) {
        String token = (String) value;
        RadioFirebaseMessagingService.registerToken(activity, token);
    }

    @Override
    public void onResponse(JSONObject body) {
        MainActivity a = activity;
        switch (kind) {
            case 0 -> {
                JSONObject user = body.optJSONObject("user");
                // A missing user or an empty email counts as a guest; the guest screen is shown
                // only when profileStatus exists, so with it null a guest reply changes nothing.
                if (user == null || user.optString("email", "").isEmpty()) {
                    if (a.profileStatus != null) {
                        a.showSignedOut("Listening as guest. Sign in to sync your radio profile.");
                        a.showSettings(true);
                    }
                } else {
                    a.showSignedIn(user, "");
                    a.showSettings(false);
                }
            }
            case 3 -> {
                // trackCount falls back to a numeric tracks field, then zero; when tracks is the
                // array indexed below, optInt cannot read it as a number and the default 0
                // applies.
                int trackCount = body.optInt("trackCount", body.optInt("tracks", 0));
                String quality = body.optString("quality", "320k MP3");
                TextView trackCountText = a.trackCountText;
                if (trackCountText != null) trackCountText.setText(String.valueOf(trackCount));
                TextView qualityText = a.qualityText;
                // A quality string containing that phrase is shortened, so "Live AutoDJ stream"
                // shows as "320k"; other values show as sent.
                if (qualityText != null) qualityText.setText(quality.replace("Live AutoDJ stream", "320k"));
                TextView liveStatusText = a.liveStatusText;
                if (liveStatusText != null) liveStatusText.setText("Live");
                a.renderStationSummary();
                // Track lists are indexed before filterCatalog runs at the end of this case, so the
                // search sees the fresh tracks.
                a.indexTracks("Track", body.optJSONArray("tracks"));
                a.indexTracks("Up next", body.optJSONArray("upNext"));
                a.indexTracks("Recent", body.optJSONArray("recentTracks"));

                ViewGroup recentContainer = a.recentContainer;
                JSONArray recentTracks = body.optJSONArray("recentTracks");
                if (recentContainer != null) {
                    recentContainer.removeAllViews();
                    if (recentTracks != null && recentTracks.length() != 0) {
                        // At most five recent tracks are shown; a null entry is skipped but still
                        // uses one of the five slots, since i counts raw array positions.
                        for (int i = 0; i < Math.min(5, recentTracks.length()); i++) {
                            JSONObject track = recentTracks.optJSONObject(i);
                            if (track == null) continue;
                            // The title falls back to originalName, then to a fixed placeholder.
                            String title = track.optString("title", track.optString("originalName", "Radio Track"));
                            String artist = track.optString("artist", "Demo Station");
                            String trackId = track.optString("id", "");
                            LinearLayout row = a.createRow();
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
                            row.setBackground(a.roundedBackground(Color.rgb(10, 24, 32), 12,
                                    Color.argb(45, 255, 255, 255), 1));
                            LinearLayout.LayoutParams rowParams = a.matchWidthParams();
                            rowParams.topMargin = a.dp(7);
                            row.setLayoutParams(rowParams);
                            ViewGroup column = a.createColumn();
                            int primaryColor = MainActivity.primaryTextColor;
                            column.addView(a.createLabel(title, 15, primaryColor, true));
                            column.addView(a.createLabel(artist, 12, MainActivity.secondaryTextColor, false));
                            row.addView(column, MainActivity.weightedParams());
                            // Replay uses the accent color only for subscribers; its listener gets
                            // the track id, which is empty when the entry has none.
                            Button replay = a.createButton("Replay",
                                    a.subscriber ? MainActivity.accentColor : Color.rgb(63, 25, 34), primaryColor, false);
                            replay.setMinHeight(a.dp(40));
                            replay.setTextSize(12.0F);
                            replay.setOnClickListener(new TrackOptionClickListener(a, trackId, 0));
                            row.addView(replay, new LinearLayout.LayoutParams(a.dp(88),
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            recentContainer.addView(row);
                        }
                    } else {
                        recentContainer.addView(a.infoCard("No history yet",
                                "Recently played songs will appear after the station rotates."));
                    }
                }

                JSONObject charts = body.optJSONObject("charts");
                ViewGroup chartsContainer = a.chartsContainer;
                if (chartsContainer != null) {
                    chartsContainer.removeAllViews();
                    // A missing charts object leaves topSongs null, which shows the warming-up
                    // card.
                    JSONArray topSongs = charts != null ? charts.optJSONArray("topSongs") : null;
                    if (topSongs != null && topSongs.length() != 0) {
                        for (int i = 0; i < Math.min(5, topSongs.length()); i++) {
                            JSONObject song = topSongs.optJSONObject(i);
                            if (song == null) continue;
                            String songArtist = song.optString("artist", "");
                            String songTitle = song.optString("title", "Radio Track");
                            JSONObject votes = song.optJSONObject("votes");
                            // Ranks follow array position, not rows shown: index 0 with artist A
                            // and title T reads "#1 A - T", and if index 2 is null the next
                            // heading still reads "#4".
                            String heading = "#" + (i + 1) + " "
                                    + (songArtist.isEmpty() ? songTitle : songArtist + " - " + songTitle);
                            a.chartsContainer.addView(a.infoCard(heading,
                                    (votes != null ? votes.optInt("up", 0) : 0) + " likes"));
                        }
                    } else {
                        a.chartsContainer.addView(a.infoCard("Charts warming up",
                                "Likes, plays, and requests will appear here."));
                    }
                }

                JSONObject dashboard = body.optJSONObject("listenerDashboard");
                int listeners = body.optInt("listenerCount", 0);
                ViewGroup listenerStatsContainer = a.listenerStatsContainer;
                if (listenerStatsContainer != null) {
                    listenerStatsContainer.removeAllViews();
                    // The dashboard's current value overrides listenerCount when present, e.g.
                    // listenerCount 12 with current 15 shows "15 listening"; the header count
                    // label is only updated inside this block, so with no stats container it keeps
                    // its old text.
                    if (dashboard != null) listeners = dashboard.optInt("current", listeners);
                    int peak = dashboard != null ? dashboard.optInt("peak", 0) : 0;
                    int minutes = dashboard != null ? dashboard.optInt("listeningMinutes", 0) : 0;
                    TextView listenerCountText = a.listenerCountText;
                    if (listenerCountText != null) listenerCountText.setText(listeners + " listening");
                    a.listenerStatsContainer.addView(a.infoCard(listeners + " listening now",
                            "Peak: " + peak + " - Recent minutes: " + minutes));
                    JSONArray countries = dashboard != null ? dashboard.optJSONArray("countries") : null;
                    JSONArray devices = dashboard != null ? dashboard.optJSONArray("devices") : null;
                    if (countries != null && countries.length() > 0) {
                        // Only the first country and first device entries are shown, taken in the
                        // order the server sends them.
                        JSONObject topCountry = countries.optJSONObject(0);
                        if (topCountry != null) {
                            a.listenerStatsContainer.addView(a.infoCard("Top country",
                                    topCountry.optString("country", "Unknown") + " - " + topCountry.optInt("count", 0)));
                        }
                    }
                    if (devices != null && devices.length() > 0) {
                        JSONObject topDevice = devices.optJSONObject(0);
                        if (topDevice != null) {
                            a.listenerStatsContainer.addView(a.infoCard("Top device",
                                    topDevice.optString("device", "Mobile") + " - " + topDevice.optInt("count", 0)));
                        }
                    }
                }

                JSONArray schedule = body.optJSONArray("schedule");
                ViewGroup scheduleContainer = a.scheduleContainer;
                if (scheduleContainer != null) {
                    scheduleContainer.removeAllViews();
                    if (schedule != null && schedule.length() != 0) {
                        for (int i = 0; i < Math.min(5, schedule.length()); i++) {
                            JSONObject block = schedule.optJSONObject(i);
                            if (block == null) continue;
                            // Each of up to five schedule blocks is headed by time and title,
                            // defaulting to "On air" and "Radio Show".
                            a.scheduleContainer.addView(a.infoCard(block.optString("time", "On air") + " - "
                                    + block.optString("title", "Radio Show"), block.optString("description", "")));
                        }
                    } else {
                        a.scheduleContainer.addView(a.infoCard("No schedule posted", "Station blocks will appear here."));
                    }
                }

                JSONObject health = body.optJSONObject("health");
                ViewGroup healthContainer = a.healthContainer;
                if (healthContainer != null) {
                    healthContainer.removeAllViews();
                    // Without a health object the card reports "operational" and "Live stream".
                    String healthStatus = health != null ? health.optString("status", "operational") : "operational";
                    String healthQuality = health != null ? health.optString("quality", "Live stream") : "Live stream";
                    a.healthContainer.addView(a.infoCard("Stream health: " + healthStatus, healthQuality));
                    // nowPlayingText is used without a null check, so it must be non-null whenever
                    // this branch runs with a health container.
                    a.healthContainer.addView(a.infoCard("Current track",
                            a.nowPlayingText.isEmpty() ? "Waiting for metadata" : a.nowPlayingText));
                }
                EditText searchInput = a.searchInput;
                // With no search input the catalog is filtered with an empty query.
                a.filterCatalog(searchInput != null ? searchInput.getText().toString() : "");
            }
            // Kinds 4 and 14 both go to handleAppConfig and differ only in the flag, false here
            // and true for 14.
            case 4 -> a.handleAppConfig(body, false);
            case 5 -> {
                String id = body.optString("listenerId", "");
                // A missing or empty listenerId leaves the stored listener_id untouched.
                if (!id.isEmpty()) a.prefs.edit().putString("listener_id", id).apply();
            }
            case 6 -> {
                // ok defaults to true, so a reply without it reports success; the staff event and
                // summary reload happen in both outcomes.
                if (body.optBoolean("ok", true)) a.statusText.setText("Skip requested.");
                else a.statusText.setText(body.optString("error", "Staff action needs an active staff login."));
                a.trackEvent("staff_action", a.currentTrackId, "/api/admin/radio/skip");
                a.loadStationSummary();
            }
            case 7 -> {
                // The body is not inspected, so any reply routed here clears the request form and
                // reports it sent.
                a.statusText.setText("Song request sent.");
                a.songField.setText("");
                a.artistField.setText("");
                a.dedicationField.setText("");
            }
            case 8 -> {
                // Nothing happens until both subscription views exist, including the subscriber
                // flag and mode changes below.
                if (a.subscriptionStatus == null || a.subscriptionContainer == null) return;
                a.subscriptionContainer.removeAllViews();
                boolean isSignedIn = body.optBoolean("signedIn", false);
                boolean isActive = body.optBoolean("active", false);
                // Subscriber status needs both signedIn and active to be true.
                a.subscriber = isSignedIn && isActive;
                // savedMode holds a pending mode; it is applied once and then cleared so later
                // replies do not apply it again, and the stream is preloaded only after home has
                // loaded and while nothing is playing or connecting.
                if (a.subscriber && !a.savedMode.isEmpty()) {
                    // Restore the saved subscriber mode only once the server confirms an active subscription.
                    a.stationMode = MainActivity.normalizeMode(a.savedMode);
                    a.savedMode = "";
                    a.prefs.edit().putString("station_mode", a.stationMode).apply();
                    if (a.homeLoaded && !a.playing && !a.connecting) a.preloadStream();
                } else if (!a.subscriber && (!a.savedMode.isEmpty() || MainActivity.isSubscriberMode(a.stationMode))) {
                    a.savedMode = "";
                    a.stationMode = "live";
                    a.customPlayback = false;
                    a.prefs.edit().putString("station_mode", "live")
                            .putBoolean("listener_custom_playback", false).apply();
                    if (a.playing || a.connecting) a.play(a.buildStreamUrl(true));
                }
                // A signed-out reply shows only the login prompt cards and returns before any
                // account detail is drawn.
                if (!isSignedIn) {
                    a.subscriptionStatus.setText("Sign in to check subscription access.");
                    a.subscriptionContainer.addView(a.infoCard("Current status", "Login required"));
                    a.subscriptionContainer.addView(a.infoCard("Included", "Downloads while active, update access, support, and subscriber role sync when configured."));
                    return;
                }

                // status defaults to "active" or "none" according to the active flag.
                String status = body.optString("status", isActive ? "active" : "none");
                String productName = body.optString("productName", "");
                String planName = body.optString("planName", "");
                // The date falls back from renewalDate to accessExpiresAt; a value of ten or more
                // characters is cut to its first ten, and anything shorter, including empty, adds
                // no date card.
                String renewalDate = body.optString("renewalDate", body.optString("accessExpiresAt", ""));
                String dateLabel = renewalDate != null && renewalDate.length() >= 10 ? renewalDate.substring(0, 10) : "";
                int subscriptionCount = body.optInt("subscriptionCount", 0);

                a.subscriptionStatus.setText(isActive ? "Active subscription connected." : "No active subscription found.");
                a.subscriptionContainer.addView(a.infoCard("Current status", isActive ? "Active" : MainActivity.capitalize(status)));
                // The account card prefers the email already known to the activity over the one in
                // the reply.
                a.subscriptionContainer.addView(a.infoCard("Account", a.userEmail.isEmpty() ? body.optString("email", "Signed in") : a.userEmail));
                if (!productName.isEmpty()) a.subscriptionContainer.addView(a.infoCard("Plan", planName.isEmpty() ? productName : productName + " - " + planName));
                if (!dateLabel.isEmpty()) a.subscriptionContainer.addView(a.infoCard(isActive ? "Renews" : "Access date", dateLabel));
                a.subscriptionContainer.addView(a.infoCard("Subscriptions found", String.valueOf(subscriptionCount)));
                JSONArray subscriptions = body.optJSONArray("subscriptions");
                if (subscriptions != null) {
                    // At most four subscription entries are listed, after the total count card.
                    int shown = Math.min(subscriptions.length(), 4);
                    for (int i = 0; i < shown; i++) {
                        JSONObject item = subscriptions.optJSONObject(i);
                        if (item == null) continue;
                        String itemProduct = item.optString("productName", "Subscription");
                        String itemStatus = MainActivity.capitalize(item.optString("status", "unknown"));
                        String itemExpires = item.optString("accessExpiresAt", "");
                        String itemDate = itemExpires != null && itemExpires.length() >= 10 ? itemExpires.substring(0, 10) : "";
                        // Each entry shows its status, followed by "until" and the date when
                        // accessExpiresAt has at least ten characters.
                        a.subscriptionContainer.addView(a.infoCard(itemProduct, itemDate.isEmpty() ? itemStatus : itemStatus + " until " + itemDate));
                    }
                }
            }
            case 9 -> {
                a.statusText.setText("Disable requested.");
                a.trackEvent("staff_action", a.currentTrackId, "disable-current");
                a.loadStationSummary();
            }
            case 10 -> {
                // The stored session cookie is removed before the signed-out view is shown.
                a.prefs.edit().remove("session_cookie").apply();
                a.showSignedOut("Signed out.");
                a.trackEvent("account_logout", a.currentTrackId, "native_android");
            }
            case 11 -> {
                JSONObject user = body.optJSONObject("user");
                // A reply without a user object is treated as failure and its error shown; the
                // tracked event name follows createAccountMode.
                if (user != null) {
                    a.showSignedIn(user, body.optString("loginSource", ""));
                    a.trackEvent(a.createAccountMode ? "account_register" : "account_login", a.currentTrackId, "native_android");
                } else {
                    a.profileStatus.setText(body.optString("error", "Account request failed."));
                }
            }
            case 12 -> a.profileStatus.setText(body.optString("message", "If that account exists, a reset email has been sent."));
            case 13 -> {
                String error = body.optString("error", "");
                // A non-empty error marks a failed skip; when remainingSkips is sent, the stored
                // count is resynced against the limit of eight and clamped at zero, so 3 remaining
                // gives 5 used and 10 remaining gives 0.
                if (!error.isEmpty()) {
                    a.statusText.setText(body.optString("error", "Skip failed."));
                    if (body.has("remainingSkips")) {
                        a.skipsUsed = Math.max(0, 8 - body.optInt("remainingSkips", 0));
                        a.prefs.edit().putInt("listener_skips_used", a.skipsUsed).apply();
                    }
                    a.updateSkipButton();
                } else {
                    // On success the count goes up by one locally rather than being read from the
                    // server; e.g. with 2 used before, the status reads "5 skips left".
                    a.skipsUsed++;
                    a.prefs.edit().putInt("listener_skips_used", a.skipsUsed).apply();
                    JSONObject skipInfo = body.optJSONObject("skipResult");
                    if (skipInfo != null && a.titleText != null) {
                        String nextTitle = skipInfo.optString("nextTrackTitle", "");
                        String nextArtist = skipInfo.optString("nextTrackArtist", "");
                        // The next-track preview replaces the title only when the reply names a
                        // title, adding the artist in front when one is given.
                        if (!nextTitle.isEmpty()) {
                            String preview = nextArtist.isEmpty() ? nextTitle : nextArtist + " - " + nextTitle;
                            a.titleText.setText(preview);
                        }
                    }
                    a.statusText.setText("Skipped. " + Math.max(0, 8 - a.skipsUsed) + " skips left.");
                    // Playback switches to the reply's streamUrl, or to a URL built with false
                    // when the reply has none.
                    a.play(body.optString("streamUrl", a.buildStreamUrl(false)));
                    a.trackEvent("listener_skip", a.currentTrackId, "native_android");
                    a.refreshNowPlaying();
                    a.loadStationSummary();
                    a.updateSkipButton();
                }
            }
            case 14 -> a.handleAppConfig(body, true);
            // This branch also covers kinds 1 and 2, which have no case; without a streamUrl it
            // builds one with true, unlike the skip branch.
            default -> {
                a.play(body.optString("streamUrl", a.buildStreamUrl(true)));
                a.refreshNowPlaying();
                a.loadStationSummary();
            }
        }
    }
}
