package app.playback;

import org.json.JSONObject;

/**
 * Callback interface for metadata updates.
 */
public interface MetadataListener {
    void onMetadata(JSONObject metadata);
}
