/*
 * Parses an author from JSON and offers its code as the key and its name as the label.
 */
package metadata;

import com.quanovio.coded4walking.C4wApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An author of routes, from an authors* file: {"code": ..., "name": ...}.
 */
public class Author implements C4wApp.Labeled {
    private final String code;
    private final String name;

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    public Author(JSONObject j) throws JSONException {
        code = j.getString("code");
        name = j.getString("name");
    }

    @Override
    public String getKey() {
        return code;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
