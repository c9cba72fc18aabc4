package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * Video asset.
 */
public class VideoAsset extends Asset {
	/**
	 * Creates a new instance of {@code VideoAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	VideoAsset(JSONObject object) throws JSONException {
		// Extends Asset directly, so it has no file name and cannot be passed to Asset.fileFor.
		super(object);
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		return ActionIds.video;
	}
}
