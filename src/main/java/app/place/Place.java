/*
 * Base for places built either from JSON or from a code, name text and locale. Identity is the
 * code: equals and hashCode are final, compare codes and also require the same concrete class.
 * Missing optional JSON fields fall back to defaults: links empty, open true, flags null. Flag 0
 * marks a place featured and flag 1 marks it restricted. These flags take precedence over the type
 * when choosing pin and marker resources. Subclasses supply distanceTo; getDistance goes through
 * PlaceScorer.
 */
package app.place;

import com.quanovio.coded4walking.C4wApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appbase.AppDirs;
import app.geo.ElevationPoint;
import app.collect.LocaleStrings;
import app.content.Asset;
import app.content.BundleAsset;
import app.resources.ActionIds;
import app.resources.PlaceScorer;
import app.resources.StringIds;

public abstract class Place implements C4wApp.Labeled, C4wApp.Distanced {

    /**
     * Serves as the key, as the identity for equals, as the file name and, up to its first
     * underscore, as the storage region.
     */
    private final String code;
    LocaleStrings name;
    private final ArrayList links;
    PlaceType type;
    /**
     * Null when "f" is absent or unreadable. Index 0 is featured and index 1 is restricted.
     */
    private boolean[] flags;
    /**
     * True when "s" is absent from JSON. False for places built by the code constructor.
     */
    private boolean open;

    public abstract Double distanceTo( ElevationPoint l );

    public Place(JSONObject j) throws JSONException {
        code = j.getString("code");
        name = new LocaleStrings(j.getJSONObject("name"));
        links = new ArrayList();

        // A missing or bad "r" is ignored. addAll runs only after parseAll succeeds, so links
        // stays empty in that case.
        try {
            JSONArray richLinks =  j.getJSONArray("r");
            Collection c =  Asset.parseAll(richLinks);
            links.addAll(c);
        } catch (JSONException e) {}

        // "type" is required. fromTag maps unknown tags to GEN.
        type = PlaceType.fromTag(j.getString("type"));

        try {
            open =  j.getBoolean("s");
        } catch (JSONException e) {
            open = true;
        }

        // If any element is not a boolean, the whole array is dropped and flags becomes null, with
        // no partial array kept.
        try {
            JSONArray jsonFlags =  j.getJSONArray("f");
            flags = new boolean[jsonFlags.length()];
            for (int i = 0; i < jsonFlags.length(); ++i)
            flags[i] = jsonFlags.getBoolean(i);
        } catch (JSONException e) {
            flags = null;
        }
    }

    /**
     * Builds a plain place: type GEN, no links, no flags, and not open.
     */
    Place(String c, String n, String l) {
        code = c;
        name = new LocaleStrings(n,l);
        type = PlaceType.GEN;
        links = new ArrayList();
        flags = null;
        open = false;
    }

    @Override
    public Double getDistance() {
        return PlaceScorer.computeDistance(this);
    }

    @Override
    public String getKey() {
        return code;
    }

    @Override
    public String getLabel() {
        String s = name.getPreferredEntry().getText();
        // Falls back to the code when the preferred locale entry has no text.
        if (s != null) return s;
        return getKey();
    }

    public File getFile() {
        return new File(this.getStorageDir(), this.getKey() + ".txt");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check means places of different subclasses are never equal, even when their
        // codes match.
        Place place = ( Place) o;
        return code.equals(place.code);
    }

    @Override
    public final int hashCode() {
        return code.hashCode();
    }

    File getStorageDir() {
        // Example: code "ab_12" stores under the "ab" subdirectory. With no underscore, indexOf
        // gives -1, substring throws, and the files root is used instead.
        int first = code.indexOf("_");
        try {
            String region = code.substring(0, first);
            return new File(AppDirs.getFilesRoot(), region);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return AppDirs.getFilesRoot(); // fallback
        }
    }

    /**
     * Builds a new set on each call and keeps only BundleAsset items from the link list.
     */
    public HashSet getLinkSet() {
        HashSet set = new HashSet();
        Iterator iter = getLinkList().iterator();
        while (iter.hasNext()) {
            Asset asset = (Asset) iter.next();
            if (asset instanceof BundleAsset) {
                set.add((BundleAsset) asset);
            }
        }
        return set;
    }

    public PlaceType getType() {
        return type;
    }

    public int getPinResId() {
        if (isFeatured()) {
            return StringIds.PIN_FEATURED;
        }
        if (isRestricted()) {
            return StringIds.PIN_RESTRICTED;
        }
        // Featured and restricted are checked first. After that, BAR, FOOD, NIGHTLIFE, PARKING,
        // PICNIC, INTERSECTION and WATER get the amenity pin and every other type gets the default
        // pin.
        if (type != PlaceType.BAR && type != PlaceType.FOOD && type != PlaceType.NIGHTLIFE
                && type != PlaceType.PARKING && type != PlaceType.PICNIC
                && type != PlaceType.INTERSECTION && type != PlaceType.WATER) {
            return StringIds.PIN_DEFAULT;
        }
        return StringIds.PIN_AMENITY;
    }

    public int getMarkerResId() {
        if (isFeatured()) {
            return ActionIds.LABEL_FEATURED;
        }
        if (isRestricted()) {
            return ActionIds.LABEL_RESTRICTED;
        }
        // Without a featured or restricted flag, the marker label comes from the type.
        return type.getLabelRes();
    }

    public ArrayList<Asset> getLinkList() {
        // Returns the field itself, so changes made by a caller alter this place's links.
        return links;
    }

    public boolean isRestricted() {
        // A flags array shorter than two entries means not restricted.
        return flags != null && flags.length > 1 && flags[1];
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isFeatured() {
        return flags != null && flags.length > 0 && flags[0];
    }

    public boolean isOfType(PlaceType t) {
        return type == t;
    }

} // end class Place
