/*
 * Holds a route the user edits and round-trips it through JSON. toJson writes the keys that the
 * JSON constructor reads back, and save passes the route to PlaceStorage. The setters change
 * fields held by Track and ContentProvider, so getPoints, getBoundingBox and the lists see edits
 * at once, while the stored copy changes only when save runs. The name and description are edited
 * per language through the DataStore methods, and a null text removes that language.
 */
package app.content;

import com.quanovio.coded4walking.C4wApp;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.geo.BoundingBox;
import app.place.PointPlace;
import app.resources.PlaceStorage;
import app.route.Amenity;
import app.route.Difficulty;

/**
 * User route, saved as a "Route_" file in the user data directory, with its recorded track in a
 * GPX file beside it.
 */
public class EditableContentProvider extends Track implements C4wApp.DataStore {
	/**
	 * Box around the recorded track, or null without a track.
	 */
	private BoundingBox position;

	/**
	 * Creates a new instance of {@code EditableContentProvider} class.
	 *
	 * @param object JSON data to be parsed, as {@link #toJson()} writes it.
	 *
	 * @throws JSONException &nbsp;
	 */
	public EditableContentProvider(JSONObject object) throws JSONException {
		super(object);
		final var box = object.optJSONArray("bounds");
		// "bounds" is read in north, east, south, west order, the order toJson writes it. An array
		// with fewer than four numbers throws JSONException.
		this.position = (box != null)? new BoundingBox(box.getDouble(0), box.getDouble(1), box.getDouble(2), box.getDouble(3)): null;
	}

	/**
	 * Creates an empty route with a new code and a name in one language.
	 */
	public EditableContentProvider(String language, String label) {
		// The code is "Route_" plus the current time in milliseconds, and it also names this
		// route's .txt and .gpx files.
		super("Route_" + System.currentTimeMillis(), language, label);
	}

	public static String toJsonText(EditableContentProvider route) throws JSONException {
		// Indents the JSON by two spaces.
		return route.toJson().toString(2);
	}

	@Override
	public void save() throws IOException, JSONException {
		PlaceStorage.save(this);
	}

	/**
	 * Obtains the JSON file of the route, where {@link #save()} writes it.
	 */
	@Override
	public File getDirectory() {
		// Despite its name, this returns the route's .txt file and not a directory.
		return new File(C4wApp.getUserDataDir(), String.format("%1$s.txt", getKey()));
	}

	/**
	 * Obtains the GPX file of the recorded track.
	 */
	@Override
	public File getFile() {
		// The track lives in the user data directory, not in the files root that Track uses, so
		// isCompleted checks here.
		return new File(C4wApp.getUserDataDir(), String.format("%1$s.gpx", getKey()));
	}

	@Override
	public File getGpxFile() {
		// getGpxFile follows getFile, so Track's GPX callers read the user's recorded track.
		return getFile();
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final var object = new JSONObject();
		object.put("code", getKey());
		object.put("name", this.name.toJson());
		object.put("description", this.description.toJson());
		object.put("points", new JSONArray(this.points));
		// The difficulty and amenities are stored as their tags, which Difficulty.fromTag and
		// Amenity.fromTag turn back into values on load.
		object.put("difficulty", this.difficulty.tag);
		final var users = new JSONArray();
		for (Amenity amenity : this.amenities) {
			users.put(amenity.tag);
		}
		object.put("amenities", users);
		// A value of -1 is written when the length is unknown, and Track reads it back the same
		// way.
		object.put("length", this.length);
		if (this.position != null) {
			// The edges are written in north, east, south, west order, as the constructor expects.
			object.put("bounds", new JSONArray(new double[] {this.position.getNorth(), this.position.getEast(), this.position.getSouth(), this.position.getWest()}));
		}
		return object;
	}

	/**
	 * Obtains the name in a language.
	 */
	@Override
	public String getString(String language) {
		return this.name.getEntry(language).getText();
	}

	/**
	 * A null name removes the language.
	 */
	@Override
	public void putString(String language, String label) {
		if (label != null) {
			this.name.put(language, label);
		} else {
			// Removing the language keeps no empty entry behind.
			this.name.remove(language);
		}
	}

	/**
	 * Obtains the description in a language.
	 */
	@Override
	public String getPath(String language) {
		return this.description.getEntry(language).getText();
	}

	@Override
	public void putText(String language, String text) {
		if (text != null) {
			this.description.put(language, text);
		} else {
			this.description.remove(language);
		}
	}

	/**
	 * Obtains the languages of the name and of the description.
	 */
	@Override
	public HashSet getKeys() {
		// The result is the union of both sets of languages, with each language listed once.
		final var languages = new HashSet<>(this.name.getLocales());
		languages.addAll(this.description.getLocales());
		return languages;
	}

	/**
	 * The box around the recorded track, else the box around the points.
	 */
	@Override
	public BoundingBox getBoundingBox() {
		// A recorded track gives a box that follows the real path. Without one, the box comes from
		// the listed points.
		return (this.position != null)? this.position: super.getBoundingBox();
	}

	public void setPosition(BoundingBox position) {
		this.position = position;
	}

	/**
	 * Sets the length of the recorded track in kilometres; -1 for none.
	 */
	public void setDistance(double length) {
		this.length = length;
	}

	public void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
	}

	public void setAmenity(Amenity amenity, boolean suits) {
		// Removing before adding keeps the amenity listed once. For example, with [A, B],
		// setAmenity(A, true) gives [B, A].
		this.amenities.remove(amenity);
		if (suits) {
			this.amenities.add(amenity);
		}
	}

	/**
	 * Appends the point to the route, or takes it out. A point already in the route keeps its place.
	 */
	public void setInRoute(PointPlace place, boolean inRoute) {
		if (!inRoute) {
			// remove(Object) takes out the first occurrence of the code.
			this.points.remove(place.getKey());
		} else if (!this.points.contains(place.getKey())) {
			this.points.add(place.getKey());
		}
	}

	/**
	 * Swaps the point with the one before it; the first point stays.
	 */
	public void moveUp(PointPlace place) {
		final var index = this.points.indexOf(place.getKey());
		if (index > 0) {
			// With points [a, b, c], moveUp(c) finds index 2 and gives [a, c, b].
			Collections.swap(this.points, index, index - 1);
		}
	}

	/**
	 * Swaps the point with the one after it; the last point stays.
	 */
	public void moveDown(PointPlace place) {
		final var index = this.points.indexOf(place.getKey());
		// An index of -1 means the point is not in the route, so nothing moves.
		if ((index != -1) && (index < this.points.size() - 1)) {
			Collections.swap(this.points, index, index + 1);
		}
	}
}
