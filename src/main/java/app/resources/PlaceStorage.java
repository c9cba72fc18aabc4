/*
 * Stores a user place or route as JSON. The file is the one the item's getDirectory names.
 */
package app.resources;

import com.quanovio.coded4walking.C4wApp;

import java.io.IOException;

import org.json.JSONException;

import app.util.IoUtils;

public abstract class PlaceStorage {
    /**
     * Writes a user place or route as JSON to its file, where C4wApp.loadFiles reads it back.
     */
    public static void save(C4wApp.DataStore item) throws IOException, JSONException {
        IoUtils.writeString(item.getDirectory(), item.toJson().toString(), false);
    }
}
