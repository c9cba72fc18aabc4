package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * Archive asset.
 */
public class ArchiveAsset extends BundleAsset {
	/**
	 * Creates a new instance of {@code ArchiveAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	ArchiveAsset(JSONObject object) throws JSONException {
		super(object);
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		return ActionIds.archive;
	}

	/**
	 * Obtains file name with the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public String getFileName() {
		// The file name is the bare key with no extension. Asset.fileFor places it in the
		// downloads directory.
		return getKey();
	}
}
