/*
 * Records a place together with the moment the entry was made. Equality and hashing look only at
 * the place, so entries for the same place made at different times count as equal, and a set holds
 * just one of them. Two raw comparators order entries by the place label or by place distance,
 * passing non-null pairs to the matching C4wApp comparator.
 */
package app.place;

import com.quanovio.coded4walking.C4wApp;

import java.util.Comparator;
import java.util.Date;

public class HistoryEntry {
    private final Place place;
    private final Date date;

    public HistoryEntry(Place p) {
        place = p;
        // Set to the current time when the entry is built, and never changed afterwards.
        date = new Date();
    }

    public Place getPlace() {
        return place;
    }

    public Date getDate() {
        return date;
    }

    public String getPlaceName() {
        return place.getLabel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryEntry setEntry = (HistoryEntry) o;

        // The date is ignored, so re-adding a visited place to a set does not add a second entry.
        return place.equals(setEntry.place);
    }

    @Override
    public int hashCode() {
        return place.hashCode();
    }

    /**
     * Raw Comparator: compare casts both arguments, so a non-HistoryEntry element throws
     * ClassCastException.
     */
    public static class PlaceNameComparator implements Comparator {
        private final C4wApp.LabelComparator delegate;

        public PlaceNameComparator() {
            delegate = new C4wApp.LabelComparator();
        }

        /**
         * A null entry sorts before any non-null entry, and two nulls are equal. Example:
         * compareByName(null, e) returns -1.
         */
        public int compareByName(HistoryEntry p1, HistoryEntry p2) {
            if (p1 == null && p2 == null)
                return 0;
            if (p2 == null)
                return 1;
            if (p1 == null)
                return -1;
            return delegate.compareLabels(p1.getPlace(),p2.getPlace());
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareByName((HistoryEntry) p1, (HistoryEntry) p2);
        }
    } // end class PlaceNameComparator


    /**
     * Orders entries by the distance comparison of their places, with nulls first.
     */
    public static class PlaceDistanceComparator implements Comparator {
        private final C4wApp.DistanceComparator delegate;

        public PlaceDistanceComparator() {
            delegate = new C4wApp.DistanceComparator();
        }

        /**
         * Applies the same null ordering as compareByName. Non-null pairs are ordered by
         * C4wApp.DistanceComparator on their places.
         */
        public int compareByDistance(HistoryEntry p1, HistoryEntry p2) {
            if (p1 == null && p2 == null)
                return 0;
            if (p2 == null)
                return 1;
            if (p1 == null)
                return -1;
            return delegate.compareDistance(p1.getPlace(),p2.getPlace());
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareByDistance((HistoryEntry) p1, (HistoryEntry) p2);
        }

    } // end class PlaceDistanceComparator
} // end class HistoryEntry
