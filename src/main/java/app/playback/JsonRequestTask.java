/*
 * Sends one JSON request with the given method and posts the parsed reply to the listener on the
 * UI thread. The stored session cookie goes out with the request, and any new cookie in the
 * response is saved. Any failure, from connecting through parsing, is instead passed to the
 * activity on the UI thread as an ArgumentDispatchTask in mode 5. There is a single attempt with
 * no retry.
 */
package app.playback;

import android.content.SharedPreferences;

import com.tellelor.radio.MainActivity;

import app.dispatch.ArgumentDispatchTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class JsonRequestTask implements Runnable {

    public final MainActivity activity;

    public final String url;

    public final String method;

    public final JSONObject body;

    public final JsonResponseListener callback;

    public JsonRequestTask(MainActivity activity, String url, String method, JSONObject body, JsonResponseListener callback) {
        this.activity = activity;
        this.url = url;
        this.method = method;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String requestUrl = this.url;
        String requestMethod = this.method;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setRequestProperty("Content-Type", "application/json");
            SharedPreferences prefs = mainActivity.prefs;
            String cookie = prefs == null ? "" : prefs.getString("session_cookie", "");
            if (!cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setDoOutput(true);
            // Closing the stream finishes the request body before the response is read; a null
            // body throws inside the try and takes the error path.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String response = MainActivity.readResponse(connection);
            mainActivity.storeSessionCookie(connection);
            // An empty reply becomes an empty JSONObject, so the listener gets an object rather
            // than a parse error.
            JSONObject parsed = response.isEmpty() ? new JSONObject() : new JSONObject(response);
            mainActivity.runOnUiThread(new JsonResultPoster(callback, parsed, 1));
        } catch (Exception exception) {
            mainActivity.runOnUiThread(new ArgumentDispatchTask(mainActivity, exception, 5));
        }
    }
}
