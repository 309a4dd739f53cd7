/*
 * Drives MainActivity under Robolectric through the account flows: guest launch, account creation,
 * sign-in and sign-out, password reset, account deletion, subscription status, and subscriber-only
 * replay and modes. Each test launches the activity through AppHost and acts on its fields and
 * buttons. It then pumps the looper and the started services until profileStatus or another view
 * shows an expected message. Several tests feed a signed-in, active response straight into
 * StationResponseHandler so the activity behaves as a subscriber. failRequests replaces the
 * JVM-wide default ProxySelector, so tearDown must put the saved one back and shut AppHost's
 * services down before the next test.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.StationResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared password for every created account; it is long enough to pass the 8+ character form
     * check, unlike the seven-character value used in accountFormChecksSendNothing.
     */
    private static final String PASSWORD = "harbor-lights-8";
    /**
     * Captured once when the class loads, before any test replaces the default, so tearDown can
     * put it back.
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();
    /**
     * Static counter bumped by each test instance, because JUnit creates one instance per test
     * method.
     */
    private static int accounts;
    /**
     * nanoTime plus the counter gives each test a distinct email, so each test works with a fresh
     * account on the server.
     */
    private final String email = "listener" + System.nanoTime() + "_" + ++accounts + "@mail.test";

    @After
    public void tearDown() {
        // Restored first so a proxy set by failRequests does not leak into later tests.
        ProxySelector.setDefault(PROXIES);
        // Destroys the services AppHost started and forgets them, so the next test builds fresh
        // ones.
        AppHost.shutdown();
    }

    /**
     * Launches the activity and blocks until the profile line shows the guest message, failing
     * after 20 seconds.
     */
    private static MainActivity launchAsGuest() {
        MainActivity a = AppHost.launch().get();
        waitFor(a, "Listening as guest. Sign in to sync your radio profile.");
        return a;
    }

    private static void waitFor(MainActivity a, String profileText) {
        // The lambda rereads getText on every pump, and contentEquals compares it without
        // converting to a String.
        AppHost.pumpUntil(() -> profileText.contentEquals(a.profileStatus.getText()), 20000);
    }

    private static void fill(MainActivity a, String email, String password) {
        a.emailField.setText(email);
        a.passwordField.setText(password);
    }

    /**
     * The first click switches the form into create mode, with changed labels and a visible
     * display name field, so the sign-in button then submits a new account.
     */
    private MainActivity createAccount(MainActivity a) {
        a.createAccountButton.performClick();
        fill(a, email, PASSWORD);
        a.displayNameField.setText("Tess");
        a.signInButton.performClick();
        waitFor(a, "Signed in as " + email);
        return a;
    }

    private static void click(View root, String text) {
        AppHost.findText(root, Button.class, text).performClick();
    }

    /**
     * Asks the server's auth endpoint directly with the given cookie, outside the app's own state.
     * Tests can then check whether the server session itself is still valid.
     */
    private static boolean signedInOnServer(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://radio-service.example/api/auth/me").openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new JSONObject(MainActivity.readResponse(c)).getBoolean("signedIn");
    }

    /**
     * Depth-first search for the first EditText whose hint matches; it is used for the delete
     * dialog's fields, which are not activity fields. Returns null when nothing matches.
     */
    private static EditText hinted(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        // The loop condition lets only ViewGroups recurse; for any other view the body never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = hinted(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog openDeleteDialog(MainActivity a) {
        click(a.getWindow().getDecorView(), "Delete Account");
        // Gives the looper 100 ms, five 20 ms steps, so the dialog is shown before the latest one
        // is fetched.
        AppHost.pump(100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills both dialog fields by hint and presses the positive button; whether the dialog then
     * closes is left to the app.
     */
    private static void confirmDelete(AlertDialog dialog, String password, String word) {
        View content = dialog.getWindow().getDecorView();
        hinted(content, "Current password").setText(password);
        hinted(content, "Type DELETE").setText(word);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void launchShowsGuestThenTheSignedInEmail() {
        MainActivity a = launchAsGuest();
        assertTrue(a.emailField.isShown());
        createAccount(a);
        // A second, separate activity instance must restore the session that the first one saved.
        MainActivity again = AppHost.launch().get();
        waitFor(again, "Signed in as " + email);
        assertFalse(again.emailField.isShown());
    }

    /** Requests to this path fail to connect from now on. */
    private static void failRequests(String path) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().equals(path)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void launchWithoutAccountServiceListensAsGuest() {
        // Only the session check fails here, so the app must still come up as a guest, with the
        // retry wording instead of the plain guest text.
        failRequests("/api/auth/me");
        MainActivity a = AppHost.launch().get();
        waitFor(a, "Listening as guest. Account service will retry later.");
        assertTrue(a.emailField.isShown());
    }

    @Test
    public void createAccountSignOutFromMenuAndSignInAgain() {
        MainActivity a = launchAsGuest();
        a.createAccountButton.performClick();
        assertEquals("Create Account", a.signInButton.getText().toString());
        assertEquals("I Already Have An Account", a.createAccountButton.getText().toString());
        assertTrue(a.displayNameField.isShown());
        fill(a, email, PASSWORD);
        a.displayNameField.setText("Tess");
        a.signInButton.performClick();
        waitFor(a, "Signed in as " + email);

        // Sign Out is reached through the browse section here, not through the whole window.
        click(a.browseSection, "Sign Out");
        waitFor(a, "Signed out.");

        // Pressing the toggle again returns the form to sign-in mode: the label reads Sign In and
        // the display name field hides.
        a.createAccountButton.performClick();
        assertEquals("Sign In", a.signInButton.getText().toString());
        assertFalse(a.displayNameField.isShown());
        // A wrong password is tried first; the form must then still accept the right one.
        fill(a, email, "wrong-password");
        a.signInButton.performClick();
        waitFor(a, "Invalid email or password.");
        fill(a, email, PASSWORD);
        a.signInButton.performClick();
        waitFor(a, "Signed in as " + email);
    }

    @Test
    public void forgotPasswordSendsTheEmail() {
        MainActivity a = launchAsGuest();
        a.emailField.setText(email);
        click(a.getWindow().getDecorView(), "Forgot Password");
        waitFor(a, "If that account exists, a reset email has been sent.");
    }

    @Test
    public void signOutEndsTheServerSessionAndSubscriberAccess() throws Exception {
        MainActivity a = createAccount(launchAsGuest());
        // Copied before sign-out removes it from prefs, so the server can be asked about the same
        // session afterwards.
        String cookie = a.prefs.getString("session_cookie", "");
        assertTrue(signedInOnServer(cookie));
        // Waits for the app's own subscription answer to arrive before forcing subscriber state
        // below.
        AppHost.pumpUntil(() -> "No active subscription found.".contentEquals(a.subscriptionStatus.getText()), 20000);
        // A signed-in, active response fed straight to the handler makes the activity a subscriber
        // without a paid account.
        new StationResponseHandler(a, 8).onResponse(new JSONObject().put("signedIn", true).put("active", true));
        // From here on the subscription endpoint cannot be reached, so a.subscriber turning false
        // below is not the result of a fresh subscription lookup.
        failRequests("/api/account/subscription");
        click(a.getWindow().getDecorView(), "Sign Out");
        // Checked right after the click with no pumping: the interim message is set synchronously.
        assertEquals("Signing out...", a.profileStatus.getText().toString());
        waitFor(a, "Signed out.");
        assertFalse(a.subscriber);
        assertFalse(a.prefs.contains("session_cookie"));
        assertFalse(signedInOnServer(cookie));
    }

    @Test
    public void deleteAccountRemovesItAndSignsOut() {
        MainActivity a = createAccount(launchAsGuest());
        AlertDialog dialog = openDeleteDialog(a);
        confirmDelete(dialog, PASSWORD, "DELETE");
        waitFor(a, "Account deleted.");
        // A successful delete closes the dialog and drops the stored session.
        assertFalse(dialog.isShowing());
        assertFalse(a.prefs.contains("session_cookie"));
        assertTrue(a.emailField.isShown());
        fill(a, email, PASSWORD); // the form is still in create mode: the email is free again
        a.signInButton.performClick();
        waitFor(a, "Signed in as " + email);
    }

    @Test
    public void subscribeShowsStatusAndDetails() {
        MainActivity a = launchAsGuest();
        click(a.browseSection, "Subscribe");
        assertTrue(a.subscriptionStatus.isShown());
        // While a guest, the subscription view asks the listener to sign in. After createAccount
        // the same view reports no subscription and lists the account email.
        AppHost.pumpUntil(() -> "Sign in to check subscription access.".contentEquals(a.subscriptionStatus.getText()), 20000);
        createAccount(a);
        AppHost.pumpUntil(() -> "No active subscription found.".contentEquals(a.subscriptionStatus.getText()), 20000);
        assertNotNull(AppHost.findText(a.subscriptionContainer, TextView.class, email));
        assertNotNull(AppHost.findText(a.subscriptionContainer, TextView.class, "Subscriptions found"));
        assertFalse(a.subscriber);
    }

    @Test
    public void replayPlaysTheTrackForASubscriberThenReturnsToTheStation() throws Exception {
        MainActivity a = launchAsGuest();
        // Waits until the initial subscription check has left its checking state and the recent
        // list offers Replay, so the subscriber state forced next is set after that check
        // answered.
        AppHost.pumpUntil(() -> !"Checking subscription...".contentEquals(a.subscriptionStatus.getText())
                && AppHost.findText(a.recentContainer, Button.class, "Replay") != null, 20000);
        new StationResponseHandler(a, 8).onResponse(new JSONObject().put("signedIn", true).put("active", true));
        assertTrue(a.subscriber);
        AppHost.findText(a.recentContainer, Button.class, "Replay").performClick();
        // Replay switches the stream to a track URL under /radio/tracks/.
        assertTrue(a.currentStreamUrl.startsWith("https://radio-service.example/radio/tracks/"));
        // The end of the replay is seen only through the service's status broadcasts. After it,
        // the stream must go back to the station stream and the state must read playing.
        AppHost.pumpUntil(() -> messages().contains("Replay finished. Returning to your station..."), 20000);
        AppHost.pumpUntil(() -> a.currentStreamUrl.contains("/radio/stream.mp3") && "playing".equals(a.playbackState), 20000);
    }

    /**
     * Collects the playback_message extra of each ACTION_PLAYBACK_STATUS broadcast sent so far, in
     * send order; other broadcasts are skipped.
     */
    private static List<String> messages() {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (RadioPlayerService.ACTION_PLAYBACK_STATUS.equals(i.getAction())) found.add(i.getStringExtra("playback_message"));
        }
        return found;
    }

    @Test
    public void accountFormChecksSendNothing() {
        MainActivity a = launchAsGuest();
        // Local checks set the message at once without pumping. An email of two spaces counts as
        // missing, and the seven-character short12 is too short.
        fill(a, "  ", PASSWORD);
        a.signInButton.performClick();
        assertEquals("Email and an 8+ character password are required.", a.profileStatus.getText().toString());
        fill(a, email, "short12");
        a.signInButton.performClick();
        assertEquals("Email and an 8+ character password are required.", a.profileStatus.getText().toString());
        a.emailField.setText("");
        click(a.getWindow().getDecorView(), "Forgot Password");
        // Pumps 1.5 s so that, had a request gone out, its reply would have had time to replace
        // the local message before the assert.
        AppHost.pump(1500);
        assertEquals("Enter your email first.", a.profileStatus.getText().toString());
    }

    @Test
    public void deleteDialogChecksKeepItOpen() {
        MainActivity a = createAccount(launchAsGuest());
        AlertDialog dialog = openDeleteDialog(a);
        // A five-character password fails the local check.
        confirmDelete(dialog, "short", "DELETE");
        assertEquals("Enter your password and type DELETE exactly.", a.profileStatus.getText().toString());
        // Any word other than DELETE fails the local check, even with the right password.
        confirmDelete(dialog, PASSWORD, "REMOVE");
        assertEquals("Enter your password and type DELETE exactly.", a.profileStatus.getText().toString());
        // " delete " passes the app's check despite the spaces and lower case, because the request
        // reaches the server, which then rejects the password.
        confirmDelete(dialog, "not-the-password", " delete ");
        waitFor(a, "Password is incorrect.");
        assertTrue(dialog.isShowing());
        // A failed delete keeps both the dialog and the session.
        assertTrue(a.prefs.contains("session_cookie"));
    }

    @Test
    public void unpaidKeepsSubscriberModesAndReplayClosed() {
        MainActivity a = launchAsGuest();
        AppHost.pumpUntil(() -> AppHost.findText(a.recentContainer, Button.class, "Replay") != null, 20000);
        // Precondition, so the later assert proves that the Replay click itself switched the
        // section.
        assertFalse("Subscribe".equals(a.currentSection));
        AppHost.findText(a.recentContainer, Button.class, "Replay").performClick();
        assertEquals("Subscribe", a.currentSection);
        assertEquals("Replay is a subscriber feature.", a.statusText.getText().toString());
        assertFalse(a.currentStreamUrl.contains("/radio/tracks/"));
        // Subscriber modes are refused as well, and stationMode stays live.
        click(a.browseSection, "Rock (Subscribers)");
        assertEquals("Rock (Subscribers) needs an active subscription.", a.statusText.getText().toString());
        assertEquals("live", a.stationMode);
    }

    @Test
    public void savedSubscriberModeIsRestoredWhenPaidAndDroppedWhenUnpaid() throws Exception {
        // Seeds a saved subscriber mode before the activity exists; commit writes synchronously,
        // so onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ssm_radio_app", 0).edit().putString("station_mode", "rock").commit();
        AppHost.setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        // Built and created only, without AppHost.launch's full setup. The saved mode waits in
        // savedMode while the station plays live.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("live", a.stationMode);
        assertEquals("rock", a.savedMode);
        // An active subscription restores the saved rock mode and persists it.
        new StationResponseHandler(a, 8).onResponse(new JSONObject().put("signedIn", true).put("active", true));
        assertEquals("rock", a.stationMode);
        assertEquals("rock", a.prefs.getString("station_mode", ""));
        // Pumping lets the app's later updates run. Once it falls back to live it is no longer a
        // subscriber, and prefs hold live again.
        AppHost.pumpUntil(() -> "live".equals(a.stationMode), 20000);
        assertFalse(a.subscriber);
        assertEquals("live", a.prefs.getString("station_mode", ""));
    }
}
