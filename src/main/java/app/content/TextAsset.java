package app.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Digital asset stored in a file.
 */
public abstract class TextAsset extends Asset {
	/**
	 * Creates a new instance of {@code TextAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	TextAsset(JSONObject object) throws JSONException {
		super(object);
	}

	/**
	 * Obtains file name with the asset.
	 *
	 * @return &nbsp;
	 */
	public String getFileName() {
		// The default file name is the key plus ".txt", for example "abc" gives "abc.txt".
		return String.format("%1$s.txt", getKey());
	}
}
