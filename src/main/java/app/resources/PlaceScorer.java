/*
 * Looks up a place's distance in C4wApp.placeDistances. It returns null when the map holds no
 * entry for that place.
 */
package app.resources;

import com.quanovio.coded4walking.C4wApp;

import app.place.Place;

public abstract class PlaceScorer {
    /**
     * The place's distance in metres from the last location, as PoiAlertManager last measured it
     * into C4wApp.placeDistances; null before the first location.
     */
    public static Double computeDistance(Place place) {
        return (Double) C4wApp.placeDistances.get(place);
    }
}
