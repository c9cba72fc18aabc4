/*
 * A point place that the user creates and edits, exposed as a C4wApp.DataStore. Names are kept in
 * name and extra texts in extras, both keyed by locale. toJson writes code, name, latitude,
 * longitude, "d" and "type", the fields the JSON constructors read back. Fields it leaves out fall
 * back to defaults on reload; for example, open becomes true. save hands the place to
 * PlaceStorage.
 */
package app.place;

import com.quanovio.coded4walking.C4wApp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import common.ElevationException;
import app.geo.ElevationPoint;
import app.collect.LocaleStrings;
import app.resources.Formatter;
import app.resources.PlaceStorage;

public class UserPlace extends PointPlace implements C4wApp.DataStore {

    /**
     * Read from "d" when present. Otherwise it starts empty.
     */
    private LocaleStrings extras;

    @Override
    public void save() throws IOException, JSONException {
        PlaceStorage.save(this);
    }

    public UserPlace(JSONObject j) throws ElevationException, JSONException {
        super(j);
        try {
            extras = new LocaleStrings(j.getJSONObject("d"));
        } catch (JSONException e) {
            extras = new LocaleStrings();
        }
    }

    public UserPlace(String c, String l, ElevationPoint loc) {
        // Each call generates a new code. The c argument becomes the name text and l the locale.
        super(Formatter.generateCode(), c, l, loc);
        extras = new LocaleStrings();
    }

    @Override
    public File getDirectory() {
        File dir = C4wApp.getUserDataDir();
        String fname = String.format("%1$s.txt", this.getKey());
        return new File(dir, fname);
    }

    @Override
    public String getString(String k) {
        return name.getEntry(k).getText();
    }

    @Override
    public void putString(String k, String v) {
        // A null value removes that locale's entry instead of storing null.
        if (v != null)
            name.put(k,v);
        else
            name.remove(k);
    }


    @Override
    public String getPath(String k) {
        return extras.getEntry(k).getText();
    }

    @Override
    public void putText(String k, String v) {
        if (v != null)
            extras.put(k,v);
        else
            extras.remove(k);
    }

    @Override
    public HashSet getKeys() {
        // Builds a new set each call: the union of locales that have a name or an extra.
        HashSet l = new HashSet(name.getLocales());
        l.addAll(extras.getLocales());
        return l;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("code", this.getKey());
        j.put("name", name.toJson());
        ElevationPoint loc = this.getLocation();
        j.put("latitude", loc.getLatitude());
        j.put("longitude", loc.getLongitude());
        try {
            j.put("d", extras.toJson());
        } catch (JSONException e) {}
        try {
            // type.tag is the value fromTag maps back when the JSON is read again.
            j.put("type", type.tag);
        } catch (JSONException e) {}
        return j;
    }

    public void setType(PlaceType t) {
        // Changes the pin and marker choices and the tag that toJson writes.
        type = t;
    }

    public LocaleStrings getExtras() {
        return extras;
    }

} // end class UserPlace
