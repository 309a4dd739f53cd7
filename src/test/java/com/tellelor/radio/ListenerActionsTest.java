/*
 * Exercises listener controls of MainActivity under Robolectric against the station server: mode
 * and section buttons, subscriber gating, skips and their limit, the Options menu, favorites, song
 * requests and the sleep timer. Buttons are found by their visible text among shown views only.
 * Effects are checked through the status text, prefs, queued service intents, the chart list and
 * the ExoPlayer held by RadioPlayerService. Most tests begin with start, and tearDown destroys the
 * services AppHost started.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Listener actions started from their buttons, against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListenerActionsTest {
    /**
     * Set by start, or by a test that builds its own activity.
     */
    private MainActivity a;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private void start() {
        a = AppHost.launch().get();
        // Ready once the settings panel is open and a track id is known, so player buttons can be
        // pressed at once.
        AppHost.pumpUntil(() -> a.settingsOpen && !a.currentTrackId.isEmpty(), 20000);
    }

    /**
     * Skips any view that is not shown, along with its subtree, so a hidden button with the same
     * label in another section is never matched.
     */
    private static Button shown(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) {
        Button button = shown(a.getWindow().getDecorView(), text);
        // Fails with the label as its message when no shown button carries it.
        assertNotNull(text, button);
        button.performClick();
    }

    private String status() {
        return a.statusText.getText().toString();
    }

    /** Every text the view shows from now on: service broadcasts may replace a message within one pump. */
    private static List<String> record(TextView view) {
        List<String> texts = new ArrayList<>();
        // onTextChanged receives the whole new text on every setText, so the list keeps each value
        // in order, even one replaced before the pump ends.
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { texts.add(text.toString()); }
            public void afterTextChanged(Editable text) {}
        });
        return texts;
    }

    private void option(int index) {
        click("Options");
        // Picks an entry by its position in the Options list; what each index does shows in the
        // asserts of playerOptionsReachServerAndPlayer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Waits until the service's player plays the stream the app just chose (plus the service's own parameters). */
    private void playsStream(String part) {
        // Read once: the URL the app chose must already contain part when this is called.
        String url = a.currentStreamUrl;
        assertTrue(url, url.contains(part));
        AppHost.pumpUntil(() -> {
            RadioPlayerService service = AppHost.service(RadioPlayerService.class);
            ExoPlayer player = service == null ? null : RadioPlayerService.getActivePlayer(service);
            // Requiring &app= right after the chosen URL rejects a longer stream URL. For example,
            // a chosen ...mode=live does not match a player on ...mode=live&rewind=30&app=....
            return a.playing && player != null && player.isPlaying()
                    && player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(url + "&app=");
        }, 20000);
    }

    private static void texts(View v, StringBuilder out) {
        // Buttons are TextViews too, so their labels are included; each text ends with a newline,
        // which likes relies on.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private String chart() {
        StringBuilder chart = new StringBuilder();
        texts(a.chartsContainer, chart);
        return chart.toString();
    }

    /** The likes the Charts list shows for "Artist - Title", 0 when it is not listed. */
    private int likes(String song) {
        // For song "A - B" and chart text "#3 A - B\n12 likes", the match yields 12. The song is
        // quoted so characters such as parentheses match literally.
        Matcher m = Pattern.compile("#\\d+ " + Pattern.quote(song) + "\n(\\d+) likes").matcher(chart());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private void reloadCharts(String song, int expectedLikes) {
        // Waits a second, then leaves and reopens Recently Played so the chart is shown anew,
        // until the count reaches the expected number.
        AppHost.pump(1000);
        click("Quick Picks");
        click("Radio");
        click("Recently Played");
        AppHost.pumpUntil(() -> likes(song) == expectedLikes, 20000);
    }

    @Test
    public void modeButtonsPlayFreeModesAndHubTabsOpenTheirSections() {
        start();
        click("Quick Picks");
        click("New Music");
        // Free modes start playback at once: New Music with mode=new, Most Requested with
        // live=1&mode=requests.
        playsStream("mode=new");
        click("Stations & Modes");
        click("Most Requested");
        playsStream("live=1&mode=requests");

        // Hub tabs only open their section and report it in the status line.
        click("Stars & Stripes");
        assertEquals("Stars & Stripes category opened.", status());
        assertNotNull(shown(a.browseSection, "Car Mode"));
        click("Radio");
        assertEquals("Radio category opened.", status());
        assertNotNull(shown(a.browseSection, "Live Station"));
    }

    @Test
    public void subscriberModeOpensSubscribeAndPlaysNothingWhileUnpaid() {
        start();
        click("Quick Picks");
        click("Stations & Modes");
        click("Rock (Subscribers)");
        assertEquals("Rock (Subscribers) needs an active subscription.", status());
        assertNotNull(shown(a.browseSection, "Buy a Subscription"));
        // No service intent is queued, so the refused mode starts no playback.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        AppHost.pumpUntil(() -> a.subscriptionStatus.getText().toString().startsWith("Sign in"), 20000);
        assertFalse(a.subscriber);
        assertEquals("live", a.stationMode);
        assertFalse(a.playing || a.connecting);
    }

    @Test
    public void skipPreviewsNextTrackPlaysCustomStreamAndCountsTheSkip() {
        start();
        List<String> titles = record(a.titleText);
        click("Skip (8 left)");
        AppHost.pumpUntil(() -> a.skipsUsed == 1, 20000);
        // The first recorded title holding " - " is the preview of the next track; it must later
        // become what is playing.
        String preview = titles.stream().filter(title -> title.contains(" - ")).findFirst().orElse(null);
        assertNotNull(titles.toString(), preview);
        assertEquals(1, a.prefs.getInt("listener_skips_used", 0));
        // The label counts down with each skip.
        assertNotNull(shown(a.radioSection, "Skip (7 left)"));
        playsStream("listenerMode=custom");
        AppHost.pumpUntil(() -> a.nowPlayingText.equals(preview), 20000);
    }

    @Test
    public void skipStopsAtEightAndTakesTheServersRemainingCount() {
        start();
        for (int i = 1; i <= 8; i++) {
            // Labels run from Skip (8 left) down to Skip (1 left); for i = 2 the label reads Skip
            // (7 left).
            click(i == 1 ? "Skip (8 left)" : "Skip (" + (9 - i) + " left)");
            int used = i;
            AppHost.pumpUntil(() -> a.skipsUsed == used, 20000);
        }
        click("Skip limit reached");
        assertEquals("Skip limit reached.", status());

        // Lowers the stored count to 5 while the button still says the limit is reached. The click
        // then tries a skip, and the server's remaining count brings skipsUsed back to 8.
        a.prefs.edit().putInt("listener_skips_used", 5).apply();
        List<String> said = record(a.statusText);
        click("Skip limit reached");
        assertEquals("Skipping song...", status());
        AppHost.pumpUntil(() -> a.skipsUsed == 8, 20000);
        assertTrue(said.toString(), said.contains("Skip limit reached for this listener."));
        assertEquals(8, a.prefs.getInt("listener_skips_used", 0));
        assertNotNull(shown(a.radioSection, "Skip limit reached"));
    }

    @Test
    public void playerOptionsReachServerAndPlayer() {
        start();
        String first = a.currentTrackId;
        // Waits up to 40 s for the next track and works with that one; its current chart count is
        // the baseline.
        AppHost.pumpUntil(() -> !a.currentTrackId.equals(first), 40000);
        String song = a.nowPlayingText;
        int before = likes(song);
        option(2);
        assertEquals("Liked this song.", status());
        // A like adds one to the chart count, and the dislike below brings it back to the
        // baseline.
        reloadCharts(song, before + 1);
        option(3);
        assertEquals("Disliked this song.", status());
        reloadCharts(song, before);

        option(4);
        // Share goes out as a chooser that wraps a share intent whose text holds the artist and
        // title.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.currentArtist + " - " + a.currentTitle));

        option(0);
        assertEquals("Returning to live...", status());
        // Returning to live first changes the chosen URL, and the player must then follow it.
        AppHost.pumpUntil(() -> a.currentStreamUrl.contains("live=1"), 20000);
        playsStream("live=1&mode=live");
        option(1);
        playsStream("&rewind=30");
        option(5);
        // Option 5 leaves the URL exactly as buildStreamUrl(false) builds it.
        assertEquals(a.buildStreamUrl(false), a.currentStreamUrl);
        playsStream("mode=live");
        option(6);
        assertTrue(a.settingsOpen);
        // The settings panel shows the sleep timer choices.
        assertNotNull(shown(a.getWindow().getDecorView(), "15 min"));
    }

    @Test
    public void whileTheStationPlaysFavoriteSavesThePlayingTrackAndLikeReachesTheServer() {
        start();
        click("Play");
        playsStream("mode=live");
        // Waits until the stream's own metadata names the track the app shows, so the title and
        // song read next belong to the audible track.
        AppHost.awaitStreamTrack(a);
        String title = a.currentTitle, song = a.nowPlayingText;
        int before = likes(song);
        option(2);
        assertEquals("Liked this song.", status());
        click("\u2606 Favorite");
        assertEquals("Saved to favorites.", status());
        click("Quick Picks");
        click("Favorites");
        assertNotNull(AppHost.findText(a.browseSection, TextView.class, title));
        // The favorite button toggles; removing the track empties the Favorites list again.
        click("\u2605 Saved to Favorites");
        assertEquals("Removed from favorites.", status());
        assertNotNull(shown(a.radioSection, "\u2606 Favorite"));
        assertNull(AppHost.findText(a.browseSection, TextView.class, title));
        assertNotNull(AppHost.findText(a.browseSection, TextView.class, "No favorites yet"));
        // The like made during playback still reaches the server's chart.
        reloadCharts(song, before + 1);
    }

    @Test
    public void favoriteWithNoSongLoadedSaysSo() {
        AppHost.setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        // Created only, so no track has loaded yet.
        a = Robolectric.buildActivity(MainActivity.class).create().get();
        AppHost.findText(a.radioSection, Button.class, "\u2606 Favorite").performClick();
        assertEquals("No song loaded yet.", status());
        // Nothing is written to prefs under a favorite_ key.
        assertTrue(a.prefs.getAll().keySet().stream().noneMatch(key -> key.startsWith("favorite_")));
    }

    @Test
    public void songRequestIsSentAndTheFormClears() {
        start();
        click("Request");
        a.songField.setText("Northbound");
        a.artistField.setText("Glass Foxes");
        a.requesterNameField.setText("Sam");
        a.dedicationField.setText("For the night shift");
        click("Send Request");
        AppHost.pumpUntil(() -> status().equals("Song request sent."), 20000);
        // The song, artist and dedication fields clear after a successful send.
        assertEquals("", a.songField.getText().toString());
        assertEquals("", a.artistField.getText().toString());
        assertEquals("", a.dedicationField.getText().toString());
        click("Radio");
        click("Recently Played");
        // The request then shows in the chart as an " Artist - Title" line.
        AppHost.pumpUntil(() -> chart().contains(" Glass Foxes - Northbound\n"), 20000);
    }

    @Test
    public void songRequestWithoutTitleSendsNothing() {
        start();
        click("Request");
        a.artistField.setText("Glass Foxes");
        click("Send Request");
        assertEquals("Add a song title first.", status());
        // Pumping a second shows that no reply replaces the local message; the artist stays filled
        // in.
        AppHost.pump(1000);
        assertEquals("Add a song title first.", status());
        assertEquals("Glass Foxes", a.artistField.getText().toString());
    }

    @Test
    public void sleepTimerPausesTheStationAfterTheChosenMinutes() {
        start();
        click("Play");
        playsStream("mode=live");
        click("15 min");
        assertEquals("Sleep timer set for 15 minutes.", status());
        // Advances the looper clock by 14 minutes without real waiting; nothing is queued for the
        // service yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(a.playing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One more minute reaches 15, and the timer queues ACTION_PAUSE for the service.
        assertEquals(RadioPlayerService.ACTION_PAUSE, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        AppHost.pumpUntil(() -> status().equals("Paused") && !a.playing, 20000);
        // Once delivered, the pause leaves the service no longer wanting playback.
        assertFalse(RadioPlayerService.isPlaybackWanted(AppHost.service(RadioPlayerService.class)));
    }
}
