/*
 * Clicks Play, then pumps for up to 30000 ms until RadioPlayerService has metadata for the current
 * stream URL and the status reads Playing live. It then expects the title view to equal that
 * metadata's title.
 */
package com.tellelor.radio;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationServerTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void playReachesPlayingAndShowsTheStreamsIcyTitle() {
        MainActivity activity = AppHost.launch().get();
        AppHost.findText(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        AppHost.pumpUntil(() -> RadioPlayerService.audibleMetadata(activity.currentStreamUrl) != null
            && "Playing live".contentEquals(activity.statusText.getText()), 30000);
        // A further 200 ms of pumping lets work queued after the condition turned true run before
        // the title is read.
        AppHost.pump(200);
        JSONObject track = RadioPlayerService.audibleMetadata(activity.currentStreamUrl);
        assertEquals(track.optString("title"), activity.titleText.getText().toString());
    }
}
