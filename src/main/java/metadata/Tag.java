/*
 * Parses a tag from JSON with a name per language, keyed by its code and labelled with the name in
 * the preferred language.
 */
package metadata;

import com.quanovio.coded4walking.C4wApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.collect.LocaleStrings;

/**
 * A topic that routes are tagged with, from a tags* file: {"code": ..., "name": {lang: text}}.
 */
public class Tag implements C4wApp.Labeled {
    private final String code;
    private final LocaleStrings name;

    public Tag(JSONObject j) throws JSONException {
        code = j.getString("code");
        // name must be a JSON object; a string or a missing key throws JSONException.
        name = new LocaleStrings(j.getJSONObject("name"));
    }

    @Override
    public String getKey() {
        return code;
    }

    @Override
    public String getLabel() {
        // Falls back to the code when there is no name.
        String s = name.getPreferredEntry().getText();
        return (s != null) ? s : code;
    }
}
