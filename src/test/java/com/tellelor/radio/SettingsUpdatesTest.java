/*
 * Robolectric tests drive the main activity through the test host and check settings toggles,
 * sound profiles, car mode, the light show, the playback report, store links, push tokens and the
 * app update flow. Helpers click views found by their text and pump the main looper until a
 * condition holds. They also read private fields of the running RadioPlayerService by reflection
 * to inspect its player and audio effects. The update tests fake Android's download service:
 * downloads() keeps request ids above zero, finishDownload serves a file under the download's
 * content URI and marks it done, and poll() advances the looper 1.5 s. tearDown shuts the host
 * down after each test.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpdatesTest {
    /**
     * Every update failure falls back to this page, and the link test expects it too.
     */
    private static final String INSTALL_PAGE = "https://radio-service.example/radio/install";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ssm_radio_app", 0);
    /**
     * Set by each test's launch; all the helpers read this activity's window and views.
     */
    private MainActivity a;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private <T extends Button> T click(Class<T> type, String text) {
        // findText returns null when nothing matches (one test polls for that), so a missing view
        // fails here at performClick.
        T view = AppHost.findText(a.getWindow().getDecorView(), type, text);
        view.performClick();
        return view;
    }

    private Button click(String text) {
        return click(Button.class, text);
    }

    private String status() {
        return a.statusText.getText().toString();
    }

    private String update() {
        return a.updateMessage.getText().toString();
    }

    private void launchAndPlay() {
        a = AppHost.launch().get();
        click("Play");
        playing();
    }

    private void playing() {
        AppHost.pump(100);
        AppHost.pumpUntil(() -> a.playing, 20000);
    }

    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        AppHost.pumpUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        return next[0];
    }

    /** A field of the running service (its player, audio effects) or of an object in it. */
    private Object service(String name) throws ReflectiveOperationException {
        return field(AppHost.service(RadioPlayerService.class), name);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, so the field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Object minBufferUs() throws ReflectiveOperationException {
        // Walks ExoPlayer's private fields down to its load control, so it depends on those Media3
        // field names.
        return field(field(field(service("player"), "internalPlayer"), "loadControl"), "minBufferUs");
    }

    /** Robolectric's DownloadManager, whose first id is 0 where Android's ids start at 1. */
    private ShadowDownloadManager downloads() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // Enqueues a throwaway request when none exists, so the app's own download never gets id
        // 0, which these tests take to mean no download.
        if (shadowOf(manager).getRequestCount() == 0) manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.invalid/")));
        return shadowOf(manager);
    }

    @Test
    public void settingsTogglesAreSavedAnnouncedAndReloadTheService() throws Exception {
        launchAndPlay();
        String[][] toggles = {{"quality_high", "High quality on Wi-Fi"}, {"low_data", "Low data mode"},
                {"extra_buffer", "Extra buffer"}, {"light_show", "Light show"}, {"auto_reconnect", "Auto reconnect"},
                {"offline_fallback", "Play saved audio when offline"}};
        for (String[] toggle : toggles) {
            Object player = service("player");
            boolean on = click(Switch.class, toggle[1]).isChecked();
            // Reading with the opposite default proves that the key was actually written with the
            // switch's new state.
            assertEquals(on, prefs.getBoolean(toggle[0], !on));
            assertEquals(toggle[1] + (on ? " enabled" : " disabled"), status());
            Intent reload = shadowOf(app).peekNextStartedService();
            // On Wi-Fi, quality_high off and low_data on change the quality tier, which rebuilds the player too.
            boolean reloads = List.of("quality_high", "low_data", "extra_buffer").contains(toggle[0]);
            // Only these three send ACTION_REFRESH_SETTINGS; the other toggles start no service.
            assertEquals(reloads, reload != null && RadioPlayerService.ACTION_REFRESH_SETTINGS.equals(reload.getAction()));
            // Of the three, only extra_buffer asks for a full player rebuild through the extra.
            if (reloads) assertEquals(toggle[0].equals("extra_buffer"), reload.getBooleanExtra("rebuild_player", false));
            playing();
            // Reloading toggles leave a new player object in the service; the others keep the same
            // one.
            assertEquals(toggle[0], reloads, player != service("player"));
            if (toggle[0].equals("extra_buffer")) {
                // The two extra_buffer states give minimum buffers of 6 s and 12 s.
                assertEquals(6_000_000L, minBufferUs());
                click(Switch.class, toggle[1]);
                playing();
                assertEquals(12_000_000L, minBufferUs());
            }
            if (toggle[0].equals("light_show")) {
                // The first click stops the light show and hides the glow; the second brings both
                // back.
                assertFalse(a.animating);
                assertEquals(View.INVISIBLE, a.glowLeft.getVisibility());
                click(Switch.class, toggle[1]);
                assertTrue(a.animating);
                assertEquals(View.VISIBLE, a.glowLeft.getVisibility());
            }
        }
    }

    @Test
    public void soundProfilesApplyTheirEffectValuesToThePlayingSession() throws Exception {
        launchAndPlay();
        // Robolectric's Equalizer reports no bands, so only the bass and loudness values can be read back.
        Object[][] profiles = {{"Balanced", 380, 140}, {"Bass", 850, 140}, {"Car", 650, 280}, {"Voice", 100, 140}, {"Night", 380, 40}};
        for (Object[] profile : profiles) {
            click((String) profile[0]);
            // The profile is stored lower-cased under equalizer_profile.
            assertEquals(((String) profile[0]).toLowerCase(), prefs.getString("equalizer_profile", ""));
            assertEquals(profile[0] + " sound profile enabled", status());
            AppHost.pump(100);
            // Each row holds the expected bass strength and loudness gain; for example, Bass
            // expects 850 and 140, and Night expects 380 and 40.
            assertEquals((String) profile[0], (int) profile[1], ((BassBoost) service("bassBoost")).getRoundedStrength());
            assertEquals((String) profile[0], (int) profile[2], (int) ((LoudnessEnhancer) service("loudnessEnhancer")).getTargetGain());
            assertNotNull(service("equalizer"));
        }
        click("Off");
        AppHost.pump(100);
        // Off releases all three effects and leaves their fields null.
        assertNull(service("bassBoost"));
        assertNull(service("loudnessEnhancer"));
        assertNull(service("equalizer"));
    }

    @Test
    public void carModeToggleFlipsAndNavigationOpensAppOrBrowser() {
        a = AppHost.launch().get();
        Button toggle = click("Turn On Car Mode");
        assertEquals("Turn Off Car Mode", toggle.getText().toString());
        assertTrue(prefs.getBoolean("car_mode", false));
        assertEquals("Car Mode enabled.", status());
        toggle.performClick();
        assertEquals("Turn On Car Mode", toggle.getText().toString());
        assertFalse(prefs.getBoolean("car_mode", true));

        // With activity checking on, a start fails unless a registered activity resolves the
        // intent, so each app choice depends on what addActivity installed.
        shadowOf(app).checkActivities(true);
        addActivity("com.browser", "https");
        // Only a browser handles https, so Waze opens as a plain web link with no package set.
        click("Open Waze");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("null https://waze.com/ul?utm_source=example_radio", browser.getPackage() + " " + browser.getDataString());
        // Once a maps app takes geo links, Open Maps targets that package.
        addActivity("com.google.android.apps.maps", "geo");
        click("Open Maps");
        assertEquals("com.google.android.apps.maps", shadowOf(app).getNextStartedActivity().getPackage());
    }

    private void addActivity(String packageName, String scheme) {
        // A fake activity with a VIEW filter in the default category for one scheme, which an
        // implicit view intent needs in order to resolve to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void lightShowMovesWhilePlayingAndResetsWhenStopped() {
        launchAndPlay();
        // Waits for the artwork to grow past full size and come back, one pulse of the animation.
        AppHost.pumpUntil(() -> a.artworkView.getScaleX() > 1f, 20000);
        AppHost.pumpUntil(() -> a.artworkView.getScaleX() == 1f, 20000);
        assertTrue(a.animating);
        // Neighbouring bars differ in height while the show runs.
        assertTrue(a.lightShowBars.get(0).getScaleY() != a.lightShowBars.get(1).getScaleY());
        click("Pause");
        // 600 ms after Pause, the glow and bars have settled at their resting values.
        AppHost.pump(600);
        assertFalse(a.animating);
        assertEquals(.045f, a.glowLeft.getAlpha(), 0f);
        for (View bar : a.lightShowBars) assertEquals(.35f, bar.getScaleY(), 0f);
    }

    @Test
    public void diagnosticsReportSharesVersionsNetworkAndPlaybackEvents() {
        launchAndPlay();
        click("Share Playback Report");
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The report opens with the app name and version, the Android release and the network, one
        // per line; the playback events follow.
        assertTrue(text, text.startsWith("Stars & Stripes Radio 1.2.6\nAndroid " + Build.VERSION.RELEASE + "\nNetwork: Wi-Fi\n"));
        assertTrue(text, text.contains("playing: Playing"));
    }

    @Test
    public void appUpdateIsFoundDownloadedAfterInstallPermissionAndHandedToTheInstaller() throws Exception {
        a = AppHost.launch().get();
        // The launch check alone finds 1.3.0 and reports it in the status line.
        AppHost.pumpUntil(() -> status().equals("Version 1.3.0 is available."), 20000);
        click("Check for Updates");
        AppHost.pumpUntil(() -> "App Updates".equals(a.currentSection), 20000);
        assertEquals("Version 1.3.0 is available.", update());
        click("Install Downloaded Update");
        // Installing before any download only explains what to do first.
        assertEquals("No downloaded update yet. Check for updates first.", update());

        downloads();
        // Installs are not allowed yet, so Download must first send the user to the
        // unknown-sources setting.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        click("Download Version 1.3.0");
        click("Allow App Installs");
        ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        // Permission is asked for with code 4412, and the settings screen opens.
        assertEquals(4412, forResult.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result arrives as cancelled while installs are now allowed, and the download still
        // starts, so the app goes by the permission and not by the result code.
        shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Downloading the update...", update());

        DownloadManager.Request request = downloads().getRequest(a.downloadId);
        // The request's own URL is fetched, and its bytes are served as the finished download.
        Uri apk = finishDownload(request, new URL(shadowOf(request).getUri().toString()).openStream());
        Intent installer = nextActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the download's content URI with the APK MIME type.
        assertEquals(apk, installer.getData());
    }

    /** Android's part: the download service fetches the file, and its provider serves it under the download's content URI. */
    private Uri finishDownload(DownloadManager.Request request, InputStream file) {
        // Built from the id the activity holds, so it matches the URI under which the app reads
        // the download.
        Uri content = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), a.downloadId);
        shadowOf(app.getContentResolver()).registerInputStream(content, file);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return content;
    }

    @Test
    public void storeSupportAndDownloadLinksOpenTheirPages() {
        a = AppHost.launch().get();
        // Waits for the Support button, which can appear some time after launch.
        AppHost.pumpUntil(() -> AppHost.findText(a.getWindow().getDecorView(), Button.class, "Support") != null, 20000);
        String play = "https://play.google.com/store/apps/details?id=com.tellelor.radio";
        String[][] links = {{"Google Play", play}, {"Rate on Google Play", play},
                {"Updates Page", "https://radio-service.example/store?view=updates#updates"},
                {"Buy a Subscription", "https://radio-service.example/fivem-script-subscriptions"},
                {"Subscriber Downloads", "https://radio-service.example/customer.html#downloads"},
                {"Install Page", INSTALL_PAGE}, {"Support", "https://station.example/radio"}};
        for (String[] link : links) {
            click(link[0]);
            // The button text is the assertion message, so a failure names the button.
            assertEquals(link[0], link[1], shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void allowNotificationsAsksPermissionThenRegistersThePushToken() {
        a = AppHost.launch().get();
        click("Allow Notifications");
        // The activity must ask with code 420; the same code is used to answer below.
        assertEquals(420, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("Android notification permission requested.", status());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant and the result are delivered by hand, as the user's answer.
        a.onRequestPermissionsResult(420, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        String token = FirebaseMessaging.getInstance().a();
        // Registration is done once the value of a() is stored under push_token_registered.
        AppHost.pumpUntil(() -> token.equals(prefs.getString("push_token_registered", "")), 20000);
        click("Allow Notifications");
        // Once the permission is granted, a second click only reports the state.
        assertEquals("Notifications are allowed or do not require Android permission.", status());
    }

    @Test
    public void pushHostNewTokenIsRegisteredAndTokensUnder20CharactersDropped() {
        RadioFirebaseMessagingService host = Robolectric.buildService(RadioFirebaseMessagingService.class).create().get();
        // Exactly 20 characters, made unique per run from the nanosecond clock and padded with x.
        String twenty = ("token-" + System.nanoTime() + "xxxxxxxxxxxxxxxxxxxx").substring(0, 20);
        host.onNewToken(twenty);
        AppHost.pumpUntil(() -> twenty.equals(prefs.getString("push_token_registered", "")), 20000);
        // Registering also creates a listener id with the android_ prefix.
        assertTrue(prefs.getString("listener_id", "").startsWith("android_"));
        // Trimmed, this token has 19 characters, so it is dropped and the stored token stays the
        // 20-character one.
        host.onNewToken("  " + twenty.substring(1) + "  ");
        AppHost.pump(1500);
        assertEquals(twenty, prefs.getString("push_token_registered", ""));
    }

    @Test
    public void versionComparisonIsNumericByPart() {
        assertTrue(MainActivity.isNewerVersion("1.3.0", "1.2.6"));
        assertTrue(MainActivity.isNewerVersion("1.2.10", "1.2.9"));
        // A leading v is accepted, and 2 beats 1.2.6.
        assertTrue(MainActivity.isNewerVersion("v2", "1.2.6"));
        assertFalse(MainActivity.isNewerVersion("1.2.6", "1.2.6"));
        // A shorter version that matches in its parts is not newer.
        assertFalse(MainActivity.isNewerVersion("1.2", "1.2.0"));
        assertFalse(MainActivity.isNewerVersion("1.2.5", "1.2.6"));
    }

    @Test
    public void downloadPollEndsOnFailureTimeoutOrInvalidApk() throws Exception {
        a = AppHost.launch().get();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Uri url = Uri.parse("https://radio-service.example/downloads/radio.apk");
        downloads();

        a.downloadUpdate(url);
        shadowOf(downloads().getRequest(a.downloadId)).setStatus(DownloadManager.STATUS_RUNNING);
        // From a count of 4, one poll of a running download only raises the count to 5 and keeps
        // waiting.
        a.downloadPollCount = 4;
        poll();
        assertEquals(5, a.downloadPollCount);
        assertTrue(update().startsWith("Still downloading."));
        // From 119, the next poll reaches the limit and gives up.
        a.downloadPollCount = 119;
        poll();
        assertProblem("Download is taking too long. Opening the install page instead.");

        a.downloadUpdate(url);
        shadowOf(downloads().getRequest(a.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
        poll();
        // The failure message carries the download's reason code, which reads 0 here.
        assertProblem("Download failed. Opening the install page instead. Code: 0");

        a.downloadUpdate(url);
        // A finished download whose bytes are not a zip archive is rejected as an APK.
        finishDownload(downloads().getRequest(a.downloadId), new ByteArrayInputStream("not a zip".getBytes()));
        poll();
        assertProblem("The downloaded file is not a valid APK. Opening the install page instead.");
    }

    private void poll() {
        // Advances the main looper 1.5 s; the count going from 4 to 5 shows that one poll runs in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void assertProblem(String message) {
        // Every failure shows its message, clears the download id and opens the install page.
        assertEquals(message, update());
        assertEquals(0, a.downloadId);
        assertEquals(INSTALL_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
