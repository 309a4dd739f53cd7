package app.playback;

import org.json.JSONObject;

/**
 * Callback interface for a JSON reply from the station's server.
 */
public interface JsonResponseListener {
    void onResponse(JSONObject response);
}
