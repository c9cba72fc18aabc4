package app.content;

import app.collect.LocaleStrings;
import com.quanovio.coded4walking.C4wApp;
import appbase.AppDirs;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Digital asset.
 */
public abstract class Asset implements C4wApp.Labeled {
	/**
	 * Unique code.
	 */
	private final String code;
	/**
	 * Localized asset details.
	 */
	private final LocaleStrings details;

	/**
	 * Creates a new instance of {@code Asset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	Asset(JSONObject object) throws JSONException {
		// "code" is required; if it is missing, the constructor throws and parseAll drops the
		// item. The code is the asset's identity for getKey, equals and hashCode.
		code = object.getString("code");
		// "n" must be an object of localized details, otherwise construction fails the same way.
		details = new LocaleStrings(object.getJSONObject("n"));
	}

	/**
	 * Obtains file instance for asset.
	 *
	 * @param object Asset instance.
	 *
	 * @return File instance.
	 */
	public static File fileFor(final TextAsset object) {
		// Map assets go to the map data directory, archives and PDFs to the downloads directory,
		// and every other file asset to AppDirs. The map check comes first, but none of these
		// classes extends another.
		return (object instanceof MapAsset)? new File(C4wApp.getMapDataDir(), object.getFileName()): ((object instanceof ArchiveAsset) || (object instanceof PdfAsset))?
		   new File(C4wApp.getDownloadsDir(), object.getFileName()):
		   new File(AppDirs.getFilesRoot(), object.getFileName());
	}

	/**
	 * Creates instances of {@code Asset} subclasses from JSON data by their {@code t} property.
	 *
	 * @param array JSON data to be parsed.
	 *
	 * @return List of asset instances.
	 */
	public static ArrayList parseAll(final JSONArray array) {
		final var result = new ArrayList<Asset>();

		// read items
		for (int i = 0; i < array.length(); ++i) {
			// Each item is parsed on its own. An item that is not an object, lacks "t" or fails
			// its constructor is skipped, and the rest are still read.
			try {
				var object = array.getJSONObject(i);

				// A "t" value not listed here is ignored without error.
				switch (object.getString("t")) {
					case "a":
						var asset = new ArchiveAsset(object);
						result.add(asset);
						// Archives and PDFs are also registered through C4wApp.putMap, after they
						// have been added to the result.
						C4wApp.putMap(asset);
						break;
					case "l":
						result.add(new LinkAsset(object));
						break;
					case "t":
						result.add(new TrackAsset(object));
						break;
					case "p":
						result.add(new PhotoAsset(object));
						break;
					case "v":
						result.add(new VideoAsset(object));
						break;
					case "pdf":
						var pdf = new PdfAsset(object);
						result.add(pdf);
						C4wApp.putMap(pdf);
						break;
				}
			} catch (JSONException ignore) {
				// NOP
			}
		}

		return result;
	}

	/**
	 * Obtains asset unique code.
	 *
	 * @return Asset unique code.
	 */
	@Override
	public final String getKey() {
		return this.code;
	}

	/**
	 * Two assets are equal only if they have the same class and the same code, so equal codes in
	 * different subclasses do not match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		final var another = (Asset)obj;
		return this.code.equals(another.code);
	}

	/**
	 * Uses only the code, which is consistent with equals.
	 */
	@Override
	public int hashCode() {
		return this.code.hashCode();
	}

	/**
	 * Obtains localised asset name.
	 *
	 * @return &nbsp;
	 */
	@Override
	public final String getLabel() {
		final var name = this.details.getPreferredEntry().getText();
		// Falls back to the code when there is no preferred localized name.
		return (name != null)? name: this.code;
	}

	/**
	 * Obtains kind of the asset.
	 *
	 * @return &nbsp;
	 */
	public abstract int getKind();
}
