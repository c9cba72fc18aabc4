package app.content;

import com.quanovio.coded4walking.C4wApp;
import common.PopupException;
import app.geo.BoundingBox;
import app.place.AreaPlace;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map asset.
 */
public class MapAsset extends BundleAsset {
	/**
	 * Rectangular bounds with the content.
	 */
	private final BoundingBox bounds;
	/**
	 * Min zoom level.
	 */
	private double minZoom;
	/**
	 * Max zoom level.
	 */
	private double maxZoom;
	/**
	 * Areas of interest related to the map.
	 */
	private final HashSet regions;

	/**
	 * Creates a new instance of {@code MapAsset} class.
	 *
	 * @param object JSON data to be parsed.
	 *
	 * @throws JSONException &nbsp;
	 */
	public MapAsset(JSONObject object) throws JSONException {
		super(object);

		// "b" is required and must hold at least four numbers, which go to BoundingBox in the
		// given order.
		var a_array = object.getJSONArray("b");
		this.bounds = new BoundingBox(a_array.getDouble(0), a_array.getDouble(1), a_array.getDouble(2), a_array.getDouble(3));

		// Each zoom bound falls back to a default, 14 and 18, when it is absent or not numeric. No
		// check keeps min at or below max.
		try {
			this.minZoom = object.getDouble("miZ");
		} catch (JSONException ignore) {
			this.minZoom = 14;
		}

		try {
			this.maxZoom = object.getDouble("maZ");
		} catch (JSONException ignore) {
			this.maxZoom = 18;
		}

		this.regions = new HashSet();
		// "a" is optional and is only logged when missing. Unknown area codes are skipped and
		// duplicates collapse in the set. A bad entry stops reading, but earlier areas are kept.
		try {
			a_array = object.getJSONArray("a");

			for (int i = 0; i < a_array.length(); ++i) {
				var aoi = C4wApp.getAoi(a_array.getString(i));
				if (aoi != null) {
					this.regions.add(aoi);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Obtains type of the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public int getKind() {
		// A map asset has no kind; any call here raises a PopupException.
		throw new PopupException("Illegal operation!");
	}

	/**
	 * Obtains file name with the asset.
	 *
	 * @return &nbsp;
	 */
	@Override
	public String getFileName() {
		// The key plus ".zip", the extension osmdroid opens as a tile archive. Asset.fileFor places it
		// in the map data directory.
		return String.format("%1$s.zip", getKey());
	}

	/**
	 * Checks, if the specified area-of-interest is related to the map.
	 *
	 * @param key Area of interest.
	 *
	 * @return {@code true}, if the specified area-of-interest is related to the map.
	 */
	public boolean hasRegion(AreaPlace key) {
		// A null key gives false without touching the set.
		return (key != null) && this.regions.contains(key);
	}

	/**
	 * Obtains map bounds.
	 *
	 * @return Map bounds.
	 */
	public BoundingBox getBounds() {
		return this.bounds;
	}

	/**
	 * Obtains max zoom level, which is supported by the map.
	 *
	 * @return Max zoom level, which is supported by the map.
	 */
	public double getMaxZoom() {
		return this.maxZoom;
	}

	/**
	 * Obtains min zoom level, which is supported by the map.
	 *
	 * @return Min zoom level, which is supported by the map.
	 */
	public double getMinZoom() {
		return this.minZoom;
	}
}
