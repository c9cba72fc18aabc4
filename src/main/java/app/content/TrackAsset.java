package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * Track asset.
 */
public class TrackAsset extends TextAsset {
	/**
	 * Creates a new instance of {@code TrackAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	TrackAsset(JSONObject object) throws JSONException {
		// Keeps the default "<key>.txt" name, which Asset.fileFor resolves under the AppDirs
		// directory.
		super(object);
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		return ActionIds.track;
	}
}
