/*
 * Adds a paused flag and the edited POI provider to the GPS assignment. The assignment starts with
 * an empty list, and each location that arrives while not paused is added to it.
 */
package monitor;

import java.util.ArrayList;

import app.content.EditableContentProvider;
import app.geo.ElevationPoint;
import app.gps.Assignment;

/**
 * The GPS recording of a user route: while not paused, each new location is appended to its track.
 */
public class PoiMonitor extends Assignment {
    private final EditableContentProvider poi;
    private boolean paused;

    public PoiMonitor(EditableContentProvider poi) {
        super(new ArrayList<>());
        this.poi = poi;
    }

    public EditableContentProvider getPoi() {
        return poi;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void updateLocation(ElevationPoint location) {
        if (!paused) {
            // Locations that arrive while paused are dropped, not kept for later.
            add(location);
        }
    }
}
