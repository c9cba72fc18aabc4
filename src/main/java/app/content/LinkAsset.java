package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * Link asset.
 */
public class LinkAsset extends Asset {
	/**
	 * Creates a new instance of {@code LinkAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	LinkAsset(JSONObject object) throws JSONException {
		// Extends Asset rather than TextAsset, so it has no file name and cannot be passed to
		// Asset.fileFor.
		super(object);
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		return ActionIds.link;
	}

	/**
	 * Obtains the address of the link, which is its code.
	 *
	 * @return &nbsp;
	 */
	public String getLink() {
		return getKey();
	}
}
