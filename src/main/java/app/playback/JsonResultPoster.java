package app.playback;

import org.json.JSONObject;

/**
 * Hands a parsed JSON object to its listener. Callers post it through runOnUiThread, so onResponse
 * runs on the UI thread.
 */
public final class JsonResultPoster implements Runnable {

    public final int mode;

    public final JsonResponseListener callback;

    public final JSONObject result;

    public JsonResultPoster(JsonResponseListener callback, JSONObject result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.onResponse(result);
    }
}
