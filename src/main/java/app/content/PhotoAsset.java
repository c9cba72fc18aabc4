package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * Photo asset.
 */
public class PhotoAsset extends TextAsset {
	/**
	 * Creates a new instance of {@code PhotoAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	PhotoAsset(JSONObject object) throws JSONException {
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
		return ActionIds.photo;
	}
}
