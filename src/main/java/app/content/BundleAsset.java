/*
 * Parses a downloadable bundle from catalogue JSON in a fixed order: first the TextAsset fields,
 * then the required "l" links, the optional "s" size and the optional "c_a" attachments. The
 * Downloadable and MapData getters read those fields. The two lists are filled only in the
 * constructor and handed out as copies, so they never change after construction. getCode and
 * getTitle reuse the key and label of TextAsset, so a bundle's download identity matches its
 * catalogue identity.
 */
package app.content;

import download.Downloadable;
import download.WebAttachment;
import download.WebLink;
import mapview.MapData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloadable asset with links and attachments.
 */
public abstract class BundleAsset extends TextAsset implements Downloadable, MapData {
	/**
	 * List of attached links.
	 */
	private final ArrayList links = new ArrayList();
	/**
	 * Size of the content in bytes.
	 */
	private Long sizeBytes;
	/**
	 * Attachments.
	 */
	private final ArrayList attachments;

	/**
	 * Creates a new instance of {@code BundleAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	BundleAsset(JSONObject object) throws JSONException {
		// The super call reads the TextAsset part of the same JSON object before this class reads
		// its own keys.
		super(object);

		// "l" is required; if it is missing, construction fails and the asset is skipped.
		var array = object.getJSONArray("l");

		for (int j = 0; j < array.length(); ++j) {
			// Each entry must be a JSON object. A WebLink that fails to parse throws out of the
			// constructor, because this loop is not inside a try block.
			this.links.add(new WebLink(array.getJSONObject(j)));
		}

		// The field is set to null first, so a failed read of "s" leaves null and never a partial
		// value.
		this.sizeBytes = null;
		// "s" is optional and given in megabytes, converted with 1024-based units: 1.5 becomes
		// 1572864 bytes. If it is absent or not a number, the size stays null.
		try {
			// size is given in megabytes
			this.sizeBytes = Math.round(object.getDouble("s") * 1024.0 * 1024.0);
		} catch (JSONException ignore) {
			// NOP
		}

		this.attachments = new ArrayList();
		// "c_a" is optional. If an entry fails partway, the attachments already read are kept and
		// the rest are dropped.
		try {
			var a_array = object.getJSONArray("c_a");

			for (int j = 0; j < a_array.length(); ++j) {
				this.attachments.add(new WebAttachment(a_array.getJSONObject(j)));
			}
		} catch (JSONException ignore) {
			// NOP
		}
	}

	/**
	 * Obtains unique reference.
	 *
	 * @return &nbsp;
	 */
	@Override
	public final String getCode() {
		// The download code is the catalogue key, so an asset found by either one is the same
		// asset.
		return getKey();
	}

	/**
	 * Obtains web attachments.
	 *
	 * @return &nbsp;
	 */
	@Override
	public ArrayList getAttachments() {
		// Returns a shallow copy, so callers cannot change the internal list.
		return new ArrayList(this.attachments);
	}

	/**
	 * Obtains content size.
	 *
	 * @return &nbsp;
	 */
	@Override
	public Long getSizeBytes() {
		return this.sizeBytes;
	}

	/**
	 * Obtains bundle title.
	 *
	 * @return &nbsp;
	 */
	@Override
	public String getTitle() {
		// The bundle's title is its preferred-language label from TextAsset.
		return getLabel();
	}

	/**
	 * Obtains web links.
	 *
	 * @return &nbsp;
	 */
	@Override
	public final ArrayList getLinks() {
		// Returns a shallow copy, for the same reason as getAttachments.
		return new ArrayList(this.links);
	}
}
