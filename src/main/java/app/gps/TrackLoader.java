/*
 * Loads one track's elevation points on the thread that runs it and hands them to the app. run
 * first asks C4wApp whether the track already has an assignment and stops if so. Otherwise it
 * reads the GPX file into a one-entry map that C4wApp.setAssignments receives.
 */
package app.gps;

import com.quanovio.coded4walking.C4wApp;

import java.io.IOException;
import java.util.HashMap;

import app.content.Track;
import app.geo.ElevationPoint;

/**
 * Reads a track's GPX file into its Assignment; C4wApp.setAssignments then posts the AreaEvent. A
 * track that has an assignment already keeps it, so a route being recorded keeps its live one.
 */
public class TrackLoader implements Runnable {
    private final Track track;

    public TrackLoader(Track track) {
        this.track = track;
    }

    @Override
    public void run() {
        // This check comes before any file reading, so a track that already has an assignment
        // costs no parsing.
        if (C4wApp.hasAssignment(track)) {
            return;
        }
        try {
            HashMap<Track, Assignment> assignments = new HashMap<>();
            assignments.put(track, new Assignment(ElevationPoint.fromFile(track.getGpxFile())));
            C4wApp.setAssignments(track, assignments);
        } catch (IOException e) {
            // Without a readable file the track has no assignment, and the chart says so.
        }
    }
}
