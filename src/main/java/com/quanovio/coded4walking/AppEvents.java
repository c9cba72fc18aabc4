/*
 * Static helpers publish app-wide messages on the default EventBus, each wrapping its argument in
 * a small event object whose private constructor lets only these helpers create it. Poi sets,
 * activity changes and single pois are posted sticky, so the bus keeps the latest one and hands it
 * to subscribers that register later. Actions and areas are posted plain and reach only
 * subscribers registered at that moment.
 */
package com.quanovio.coded4walking;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;

import app.content.EditableContentProvider;
import app.content.Track;
import app.place.HistoryEntry;

public abstract class AppEvents {

    public static void postPoiSet(HashSet<HistoryEntry> _alerts) {
        EventBus.getDefault().postSticky(new PoiSetEvent(_alerts));
    }

    public static void postActivity(C4wApp.Labeled _source) {
        EventBus.getDefault().postSticky(new ActivityEvent(_source));
    }

    /**
     * _labelId is a string resource id such as StringIds.monitorAlreadyActive, and _arg may be
     * null.
     */
    public static void postAction(int _labelId, String _arg) {
        EventBus.getDefault().post(new ActionEvent(_labelId, _arg));
    }

    public static void postPoi(EditableContentProvider _poi) {
        EventBus.getDefault().postSticky(new PoiEvent(_poi));
    }

    public static void postArea(Track _area) {
        EventBus.getDefault().post(new AreaEvent(_area));
    }

    public abstract static class BaseEvent {}

    public static class PoiEvent {
        public EditableContentProvider poi;
        private PoiEvent(EditableContentProvider _poi) {
            poi = _poi;
        }
    }

    public static class PoiSetEvent {
        private final HashSet<HistoryEntry> points;
        public HashSet<HistoryEntry> getPoints() {
            return points;
        }

        /**
         * The given alerts are copied into a new set, so later changes by the poster do not alter
         * the event; a null argument yields an empty set.
         */
        private PoiSetEvent(HashSet<HistoryEntry> _alerts) {
            points = new HashSet<>();
            if (_alerts != null)
                points.addAll(_alerts);
        }
    }

    public static class AreaEvent {
        public final Track area;
        private AreaEvent(Track _area) {
            area = _area;
        }
    }

    public static class ActivityEvent {
        public C4wApp.Labeled getSource() {
            return source;
        }
        private final C4wApp.Labeled source;
        private ActivityEvent(C4wApp.Labeled _source) {
            source = _source;
        }
    }

    public static class ActionEvent {
        int labelId;
        String arg;

        private ActionEvent(int _labelId, String _arg) {
            labelId = _labelId;
            arg = _arg;
        }
    }

}
