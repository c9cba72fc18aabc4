/*
 * Adds track data, read from the same JSON as the route, for the lists and filters to use. Like
 * the points, the offline map is looked up in C4wApp by code on each call. getGpxFile names the
 * file that isCompleted looks for, so a subclass that overrides it moves that check too. The
 * fields are package-visible so that EditableContentProvider can change them.
 */
package app.content;

import com.quanovio.coded4walking.C4wApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import appbase.AppDirs;
import app.route.Amenity;
import app.route.Difficulty;
import metadata.Tag;

/**
 * Route with a track: its offline map, difficulty, the users it suits, length and tags.
 */
public class Track extends ContentProvider {
	/**
	 * Code of the offline map, or null.
	 */
	private final String map;
	Difficulty difficulty;
	final ArrayList<Amenity> amenities = new ArrayList<>();
	/**
	 * Length in kilometres; -1 when unknown.
	 */
	double length;
	/**
	 * Codes of the tags.
	 */
	private final ArrayList<String> tags = new ArrayList<>();

	/**
	 * Creates a new instance of {@code Track} class.
	 *
	 * @param object JSON data to be parsed: the route's, plus the optional "map", "difficulty",
	 *               "amenities", "length" and "tags".
	 *
	 * @throws JSONException &nbsp;
	 */
	public Track(JSONObject object) throws JSONException {
		super(object);
		this.map = object.optString("map", null);
		this.difficulty = Difficulty.fromTag(object.optString("difficulty", null));
		final var users = new ArrayList<String>();
		readCodes(object.optJSONArray("amenities"), users);
		for (String tag : users) {
			// Each amenity tag is converted in JSON order.
			this.amenities.add(Amenity.fromTag(tag));
		}
		// optDouble also returns -1 when "length" is present but not a number.
		this.length = object.optDouble("length", -1);
		readCodes(object.optJSONArray("tags"), this.tags);
	}

	/**
	 * Creates a track with only a code and a name in one language, not rated and of unknown length.
	 */
	Track(String code, String language, String label) {
		super(code, language, label);
		this.map = null;
		// ANY_DIFFICULTY is the starting value, so a new track is never missing a difficulty.
		this.difficulty = Difficulty.ANY_DIFFICULTY;
		this.length = -1;
	}

	public MapAsset getMapAsset() {
		return C4wApp.getMapFile(this.map);
	}

	/**
	 * Obtains the GPX file with the track, which TrackLoader reads.
	 */
	public File getGpxFile() {
		return new File(AppDirs.getFilesRoot(), String.format("%1$s.gpx", getKey()));
	}

	public Difficulty getDifficulty() {
		return this.difficulty;
	}

	public ArrayList<Amenity> getAmenities() {
		// This returns the field itself, so changes a caller makes alter the track.
		return this.amenities;
	}

	public double getLengthKm() {
		return this.length;
	}

	public boolean hasTag(Tag tag) {
		return this.tags.contains(tag.getKey());
	}

	/**
	 * A track is complete when its GPX file is there.
	 */
	public boolean isCompleted() {
		return getGpxFile().exists();
	}

	/**
	 * Adds the offline map to the downloads of the points.
	 */
	@Override
	public HashSet getDownloads() {
		final var result = super.getDownloads();
		// The map is added only when the lookup finds a map asset, and the lookup runs again for
		// the add.
		if (getMapAsset() != null) {
			result.add(getMapAsset());
		}
		return result;
	}
}
