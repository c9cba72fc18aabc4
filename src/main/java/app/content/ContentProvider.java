/*
 * Parses a route from catalogue JSON and answers questions about it through C4wApp lookups.
 * getPoints turns the stored codes into PointPlaces, and getBoundingBox, getDownloads and
 * updateLocation all build on that list, so they agree on which points count. updateLocation
 * stores the nearest distance, which getDistance then returns until the next update. Equality and
 * hashing use the code and the runtime class, so a Track and an EditableContentProvider with the
 * same code are not equal.
 */
package app.content;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import appbase.AppDirs;
import app.collect.LocaleStrings;
import app.geo.BoundingBox;
import app.geo.ElevationPoint;
import app.place.AreaPlace;
import app.place.Place;
import app.place.PointPlace;
import metadata.Author;

/**
 * Route: a named list of points in walking order, with the areas it crosses. Points, areas and
 * author are kept by code and looked up in the catalogue on each call, so a route read before the
 * places it lists finds them once they are loaded.
 */
public class ContentProvider implements C4wApp.Labeled, C4wApp.Distanced {
	/**
	 * Unique code.
	 */
	private final String code;
	/**
	 * Localized names.
	 */
	final LocaleStrings name;
	/**
	 * Localized HTML descriptions.
	 */
	final LocaleStrings description;
	/**
	 * Codes of the points, in route order.
	 */
	final ArrayList<String> points = new ArrayList<>();
	/**
	 * Codes of the areas.
	 */
	private final ArrayList<String> areas = new ArrayList<>();
	/**
	 * Code of the author, or null.
	 */
	private final String author;
	/**
	 * Metres from the last location to the nearest point.
	 */
	private Double distance;

	/**
	 * Creates a new instance of {@code ContentProvider} class.
	 *
	 * @param object JSON data to be parsed: "code" and "name" are required, "description",
	 *               "points", "areas" and "author" optional.
	 *
	 * @throws JSONException &nbsp;
	 */
	public ContentProvider(JSONObject object) throws JSONException {
		this.code = object.getString("code");
		this.name = new LocaleStrings(object.getJSONObject("name"));
		var text = object.optJSONObject("description");
		// A missing description gives an empty LocaleStrings, so getDescription never works on a
		// null field.
		this.description = (text != null)? new LocaleStrings(text): new LocaleStrings();
		readCodes(object.optJSONArray("points"), this.points);
		readCodes(object.optJSONArray("areas"), this.areas);
		// With org.json's optString, a missing "author" gives the null fallback rather than an
		// empty string.
		this.author = object.optString("author", null);
	}

	/**
	 * Creates a route with only a code and a name in one language.
	 */
	ContentProvider(String code, String language, String label) {
		this.code = code;
		this.name = new LocaleStrings(language, label);
		this.description = new LocaleStrings();
		this.author = null;
	}

	/**
	 * Adds the strings of an optional JSON array to the list.
	 */
	static void readCodes(JSONArray array, ArrayList<String> codes) throws JSONException {
		// A null array adds nothing, because the loop condition checks for null before it reads
		// the length.
		for (int i = 0; (array != null) && (i < array.length()); ++i) {
			// Codes are added as they appear, and duplicates are kept.
			codes.add(array.getString(i));
		}
	}

	@Override
	public final String getKey() {
		return this.code;
	}

	@Override
	public String getLabel() {
		// Falls back to the code when there is no name.
		final var label = this.name.getPreferredEntry().getText();
		// The route still has a label when no name entry has text.
		return (label != null)? label: this.code;
	}

	/**
	 * Obtains the description in the preferred language, or null.
	 */
	public String getDescription() {
		return this.description.getPreferredEntry().getText();
	}

	public boolean supportsLanguage(String language) {
		return this.name.containsLocale(language);
	}

	public Author getAuthor() {
		return C4wApp.getAuthor(this.author);
	}

	/**
	 * Obtains the points in route order. Codes that name no point in the catalogue are left out.
	 */
	public ArrayList<Place> getPoints() {
		final var result = new ArrayList<Place>();
		for (String key : this.points) {
			final var place = C4wApp.getPoi(key);
			// The instanceof test also drops a null lookup result and a code that names a place
			// which is not a point.
			if (place instanceof PointPlace) {
				result.add(place);
			}
		}
		return result;
	}

	public HashSet<AreaPlace> getAreas() {
		final var result = new HashSet<AreaPlace>();
		for (String key : this.areas) {
			final var area = C4wApp.getAoi(key);
			if (area != null) {
				result.add(area);
			}
		}
		return result;
	}

	public boolean containsPoint(PointPlace place) {
		// This compares codes only, so it is true even when the point is not currently in the
		// catalogue.
		return this.points.contains(place.getKey());
	}

	/**
	 * Obtains the box around the points, or null without points.
	 */
	public BoundingBox getBoundingBox() {
		final var locations = new ArrayList<ElevationPoint>();
		for (Place place : getPoints()) {
			// The cast holds because getPoints keeps only PointPlace instances.
			locations.add(((PointPlace) place).getLocation());
		}
		// With no resolvable points, around returns null, which matches this method's contract.
		return BoundingBox.around(locations);
	}

	/**
	 * Obtains the downloadable assets linked from the points.
	 */
	public HashSet getDownloads() {
		final var result = new HashSet();
		for (Place place : getPoints()) {
			// Collecting into a set merges an asset that several points link to.
			result.addAll(place.getLinkSet());
		}
		return result;
	}

	/**
	 * Obtains the file of the route's photo gallery, in the format of a photo asset.
	 */
	public File getFile() {
		// For example, code "R1" gives the file R1.txt in the files root.
		return new File(AppDirs.getFilesRoot(), String.format("%1$s.txt", this.code));
	}

	/**
	 * Measures the distance from the location to the nearest point; null without a location or
	 * without points.
	 */
	public void updateLocation(ElevationPoint location) {
		Double nearest = null;
		for (Place place : getPoints()) {
			final var d = place.distanceTo(location);
			// Points with no distance are skipped. For example, distances of 120, null and 80
			// leave 80 as the nearest.
			if ((d != null) && ((nearest == null) || (d < nearest))) {
				nearest = d;
			}
		}
		this.distance = nearest;
	}

	@Override
	public Double getDistance() {
		return this.distance;
	}

	/**
	 * Announces that the route's content changed, so the lists showing it are rebuilt.
	 */
	public void refresh() {
		AppEvents.postActivity(this);
	}

	/**
	 * Two routes are equal if they have the same class and the same code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		// Only the code decides equality, so two routes parsed from different JSON with the same
		// code are equal.
		return this.code.equals(((ContentProvider) obj).code);
	}

	@Override
	public int hashCode() {
		return this.code.hashCode();
	}
}
