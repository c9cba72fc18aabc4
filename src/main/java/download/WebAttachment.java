/*
 * An attachment of a bundle, parsed with the same u, f and c keys as every FileEntry.
 */
package download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to a downloadable bundle (its "c_a" entries), downloaded with it.
 */
public class WebAttachment extends FileEntry {
    public WebAttachment(JSONObject object) throws JSONException {
        super(object);
    }
}
