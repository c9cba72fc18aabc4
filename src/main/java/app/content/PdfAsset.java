package app.content;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ActionIds;

/**
 * PDF document asset.
 */
public class PdfAsset extends BundleAsset {
	/**
	 * Creates a new instance of {@code PdfAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	PdfAsset(JSONObject object) throws JSONException {
		super(object);
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		return ActionIds.pdf;
	}

	/**
	 * Obtains file name with the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public String getFileName() {
		// The key plus ".pdf", for example "abc" gives "abc.pdf". Asset.fileFor places it in the
		// downloads directory.
		return String.format("%1$s.pdf", getKey());
	}
}
