/*
 * Checks that launching MainActivity shows the Play button, the status text and the menu button.
 * It then checks that clicking Play starts RadioPlayerService with ACTION_PLAY and the URL from
 * buildStreamUrl(false). AppHost.shutdown runs in @After, so it also runs when an assertion fails.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void launcherShowsPlayerAndPlayStartsTheService() {
        MainActivity activity = AppHost.launch().get();
        Button play = AppHost.findText(activity.getWindow().getDecorView(), Button.class, "Play");
        assertNotNull(play);
        assertTrue(activity.statusText.isShown());
        assertTrue(activity.menuButton.isShown());

        play.performClick();

        // getNextStartedService removes and returns the oldest recorded startService intent. If
        // none was recorded it returns null, and the next line then fails with a
        // NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RadioPlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(RadioPlayerService.ACTION_PLAY, started.getAction());
        assertEquals(activity.buildStreamUrl(false), started.getStringExtra(RadioPlayerService.EXTRA_STREAM_URL));
    }
}
