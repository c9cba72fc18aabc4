/*
 * A bundle of the content model that adds a code to its map information.
 */
package download;

import app.maps.MapInfo;

/**
 * A downloadable bundle of the content model.
 */
public interface Downloadable extends MapInfo {
    String getCode();
}
