/*
 * Checks MainActivity's menu, home buttons, summary lists, search, account-dependent staff entries
 * and window insets under Robolectric. launch() waits until the summary, the profile status and
 * the current track have loaded. The helpers then click buttons by label, open the menu popup and
 * read the first text of each child row. Links are checked through the ACTION_VIEW intent the
 * activity starts. The account tests sign up new random addresses against the server before
 * checking menu entries.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.playback.StationResponseHandler;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuSectionsTest {
    private MainActivity activity;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private void launch() {
        activity = AppHost.launch().get();
        // Ready when the track count has replaced the -- placeholder, the profile status has text
        // and a current track id is known.
        AppHost.pumpUntil(() -> !"--".contentEquals(activity.trackCountText.getText())
                && activity.profileStatus.getText().length() > 0 && !activity.currentTrackId.isEmpty(), 20000);
    }

    private void click(String text) {
        AppHost.findText(activity.getWindow().getDecorView(), Button.class, text).performClick();
    }

    private void status(String text) {
        // Waits until the status line equals the text exactly.
        AppHost.pumpUntil(() -> text.contentEquals(activity.statusText.getText()), 20000);
    }

    private PopupWindow menu() {
        activity.menuButton.performClick();
        // The menu is the most recent popup Robolectric recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        // Gives one label per child row, taken from the first TextView in it.
        for (int i = 0; i < group.getChildCount(); i++) out.add(firstText(group.getChildAt(i)));
        return out;
    }

    private static String firstText(View view) {
        while (!(view instanceof TextView)) view = ((ViewGroup) view).getChildAt(0);
        return ((TextView) view).getText().toString();
    }

    private static List<String> items(PopupWindow popup) {
        // Menu items are the children of the first child of the popup's content view.
        return texts((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0));
    }

    private void choose(PopupWindow popup, String label) {
        AppHost.findText(popup.getContentView(), Button.class, label).performClick();
        assertFalse(popup.isShowing());
    }

    private String openedUrl() {
        // Removes the next started activity, which must be an ACTION_VIEW whose data is the URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void signUp(String email) {
        // Switches to create-account mode only if it isn't on already.
        if (!activity.createAccountMode) click("Create Account");
        activity.emailField.setText(email);
        activity.passwordField.setText("secret-pass-1");
        activity.signInButton.performClick();
        // Done when the profile status names the new address.
        AppHost.pumpUntil(() -> ("Signed in as " + email).contentEquals(activity.profileStatus.getText()), 20000);
    }

    @Test
    public void menuItemsOpenTheirSectionsAndLinks() {
        launch();
        PopupWindow popup = menu();
        assertEquals(List.of("Request a Song", "Notifications", "Car Mode", "App Updates", "Settings",
                "Terms of Service", "Privacy Policy"), items(popup));
        choose(popup, "Request a Song");
        assertEquals("Request a Song", activity.currentSection);
        choose(menu(), "Settings");
        assertTrue(activity.settingsOpen);
        choose(menu(), "Terms of Service");
        assertEquals("https://radio-service.example/terms", openedUrl());
        choose(menu(), "Privacy Policy");
        assertEquals("https://radio-service.example/privacy", openedUrl());
        // Support appears only after loading, so the test waits for it before clicking.
        AppHost.pumpUntil(() -> AppHost.findText(activity.getWindow().getDecorView(), Button.class, "Support") != null, 20000);
        click("Support");
        assertEquals("https://station.example/radio", openedUrl());
    }

    @Test
    public void homeButtonsOpenSectionsAndTheSummaryFillsTheBrowseArea() {
        launch();
        assertEquals(List.of("06:00 - Morning Drive", "12:00 - Staff Picks", "18:00 - Country Roads"), texts(activity.scheduleContainer));
        assertEquals("Stream health: operational", texts(activity.healthContainer).get(0));
        assertEquals("PCM 16-bit 16 kHz mono", activity.qualityText.getText().toString());
        assertTrue(activity.recentContainer.getChildCount() > 0);
        click("Request");
        assertEquals("Request a Song", activity.currentSection);
        // Pumps 600 so the scroll to the browse section finishes.
        AppHost.pump(600);
        assertEquals(activity.browseSection.getTop(), activity.scrollView.getScrollY());
        click("Stations & Modes");
        assertEquals("Stations & Modes", activity.currentSection);
        click("My Account");
        assertTrue(activity.settingsOpen);
        // Home goes back to Quick Picks, closes settings and reports it in the status line.
        click("Home");
        assertEquals("Quick Picks", activity.currentSection);
        assertFalse(activity.settingsOpen);
        assertEquals("Radio home opened.", activity.statusText.getText().toString());
        click("Terms");
        assertEquals("https://radio-service.example/terms", openedUrl());
    }

    @Test
    public void summaryShowsEmptyTextsAndCapsItsLists() throws Exception {
        launch();
        // An empty summary shows a placeholder in each list, a zero count and a default 320k MP3
        // quality.
        new StationResponseHandler(activity, 3).onResponse(new JSONObject());
        assertEquals(List.of("No history yet"), texts(activity.recentContainer));
        assertEquals(List.of("Charts warming up"), texts(activity.chartsContainer));
        assertEquals(List.of("No schedule posted"), texts(activity.scheduleContainer));
        // Health still shows two rows with no data.
        assertEquals(List.of("Stream health: operational", "Current track"), texts(activity.healthContainer));
        assertEquals("0", activity.trackCountText.getText().toString());
        assertEquals("320k MP3", activity.qualityText.getText().toString());
        JSONArray seven = new JSONArray();
        // Seven entries make the cap visible: each list keeps five.
        for (int i = 1; i <= 7; i++) seven.put(new JSONObject().put("id", "x" + i).put("title", "Song " + i).put("time", i + ":00"));
        new StationResponseHandler(activity, 3).onResponse(new JSONObject().put("recentTracks", seven)
                .put("charts", new JSONObject().put("topSongs", seven)).put("schedule", seven).put("quality", "Live AutoDJ stream"));
        assertEquals(5, activity.recentContainer.getChildCount());
        assertEquals(5, activity.chartsContainer.getChildCount());
        // Chart rows are numbered, so the fifth reads #5 Song 5.
        assertEquals("#5 Song 5", texts(activity.chartsContainer).get(4));
        assertEquals(5, activity.scheduleContainer.getChildCount());
        // The given quality text is shown as 320k, not as sent.
        assertEquals("320k", activity.qualityText.getText().toString());
    }

    @Test
    public void searchFiltersSectionsAndTracksAsTyped() {
        launch();
        // The results list is the third child of the row holding the search hint.
        LinearLayout results = (LinearLayout) ((ViewGroup) AppHost.findText(activity.getWindow().getDecorView(),
                TextView.class, "Type above to filter sections and tracks.").getParent()).getChildAt(2);
        // 30 rows before searching; typing alone leaves them until the Search section is open.
        assertEquals(30, results.getChildCount());
        activity.searchInput.setText("harbor");
        assertEquals(30, results.getChildCount());
        click("Search");
        assertEquals("Search", activity.currentSection);
        List<String> found = texts(results);
        // Track matches are labelled Track: artist - title, and every label contains the term,
        // ignoring case.
        assertEquals("Track: The Tidewaters - Harbor Lights", found.get(0));
        for (String label : found) assertTrue(label, label.toLowerCase().contains("harbor"));
        // Once the section is open, typing filters at once, and car m matches only the Car Mode
        // section.
        activity.searchInput.setText("car m");
        assertEquals(List.of("Car Mode"), texts(results));
        AppHost.findText(results, Button.class, "Car Mode").performClick();
        assertEquals("Car Mode", activity.currentSection);
        click("Search");
        activity.searchInput.setText("zzzz");
        assertEquals(List.of("No matches"), texts(results));
    }

    @Test
    public void staffAndSignOutEntriesFollowTheAccount() {
        launch();
        // Opens the Staff section directly so that its buttons exist while signed out.
        activity.showSectionContent("Staff");
        click("Skip Current Song");
        status("Staff action needs an active staff login.");
        // A random address, so each run creates a new account.
        signUp("listener-" + UUID.randomUUID() + "@mail.example");
        assertTrue(items(menu()).contains("Sign Out"));
        // A plain listener gets Sign Out but no Staff entry.
        assertFalse(items(menu()).contains("Staff"));
        click("Skip Current Song");
        status("This account has no staff access.");
        choose(menu(), "Sign Out");
        AppHost.pumpUntil(() -> "Signed out.".contentEquals(activity.profileStatus.getText()), 20000);
        assertFalse(items(menu()).contains("Sign Out"));
        // An address at the service's domain gets Staff; items 3 to 7 show where Staff and Sign
        // Out fall in the menu.
        signUp("dj-" + UUID.randomUUID() + "@radio-service.example");
        List<String> labels = items(menu());
        assertEquals(List.of("App Updates", "Staff", "Settings", "Sign Out", "Terms of Service"), labels.subList(3, 8));
    }

    @Test
    public void staffToolsSkipAndDisableOnTheServer() throws Exception {
        launch();
        signUp("dj-" + UUID.randomUUID() + "@radio-service.example");
        choose(menu(), "Staff");
        assertEquals("Staff", activity.currentSection);
        click("Skip Current Song");
        // Each staff action waits for its confirmation status.
        status("Skip requested.");
        String trackId = activity.currentTrackId;
        click("Disable Current Track");
        status("Disable requested.");
        // Reads the summary straight from the server to confirm that the current track is marked
        // disabled.
        String summary = new String(new URL("https://radio-service.example/api/radio/summary").openStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray tracks = new JSONObject(summary).getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).getString("id").equals(trackId)) assertEquals("disabled", tracks.getJSONObject(i).getString("status"));
        }
        // With no current track id, Disable reports at once that there is nothing to disable.
        activity.currentTrackId = "";
        click("Disable Current Track");
        assertEquals("No current track to disable.", activity.statusText.getText().toString());
        click("Open Admin Page");
        assertEquals("https://radio-service.example/admin", openedUrl());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void contentStaysNarrowAndClearOfBarsAndKeyboard() {
        launch();
        View content = activity.scrollView.getChildAt(0);
        // Content is capped at 640dp though the screen is wider.
        assertEquals(activity.dp(640), content.getWidth());
        View root = (View) activity.scrollView.getParent();
        // System bars give 40 at the top and 30 at the bottom, and the keyboard gives 300 at the
        // bottom.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 30))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(40, root.getPaddingTop());
        // Bottom padding takes the keyboard's 300, not the bars' 30 or the sum of the two.
        assertEquals(300, root.getPaddingBottom());
    }
}
