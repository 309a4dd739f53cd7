package app.playback;

import org.json.JSONObject;

/**
 * Hands a parsed JSON object to its listener. Callers post it through runOnUiThread, so onMetadata
 * runs on the UI thread.
 */
public final class JsonResultPoster implements Runnable {

    public final int mode;

    public final MetadataListener callback;

    public final JSONObject result;

    public JsonResultPoster(MetadataListener callback, JSONObject result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        JSONObject data = this.result;
        MetadataListener callback = this.callback;
        callback.onMetadata(data);
    }
}
