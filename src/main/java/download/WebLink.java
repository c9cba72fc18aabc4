/*
 * A link file of a bundle, parsed as a plain FileEntry.
 */
package download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file of a downloadable bundle (its "l" entries).
 */
public class WebLink extends FileEntry {
    public WebLink(JSONObject object) throws JSONException {
        super(object);
    }
}
