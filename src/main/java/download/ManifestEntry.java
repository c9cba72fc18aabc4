/*
 * A file entry of a content update, parsed exactly as a FileEntry.
 */
package download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file of a content update, listed in the update description.
 */
public class ManifestEntry extends FileEntry {
    public ManifestEntry(JSONObject object) throws JSONException {
        super(object);
    }
}
