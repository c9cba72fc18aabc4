/*
 * Extends SortHelper with app-specific orders keyed by "c4w" strings. isValid checks each order's
 * arguments against app content and hands unknown keys to the base class. add keeps a separate
 * record of route orders ordered by most recent use, which getRouteEntries turns into RouteEntry
 * pairs. handleIntent maps the two notification actions to screens. getCurrentTag scans the base
 * history for the latest of two tag orders.
 */
package com.quanovio.coded4walking;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import app.content.ContentProvider;
import app.content.Track;
import helpers.ActivityHelper;
import app.content.MapAsset;
import navigation.SortHelper;

public class RouteTagHandler extends SortHelper {
    /**
     * Set once the user accepts the terms in the intro; until then every start shows the intro ("c4w.0").
     */
    static final String KEY_TERMS_ACCEPTED = "c4w.TERMS_ACCEPTED";

    /**
     * Only "c4w.5" and "c4w.6" orders with at least one argument go in here. Insertion order is
     * kept, and an order equal to one already present moves to the end.
     */
    private final LinkedHashSet<SortOrder> pendingRoutes;

    /**
     * pendingRoutes starts empty and is filled only through add.
     */
    public RouteTagHandler(SortHelper.SortListener _host, androidx.appcompat.app.AppCompatActivity _activity, SortOrder _first, SortOrder _second, Intent _intent) {
        super(_host, _activity, _first, _second, _intent);
        pendingRoutes = new LinkedHashSet<>();
    }

    ArrayList<RouteEntry> getRouteEntries() {
        // Copies and reverses the set so the most recently added order comes first; orders whose
        // first argument no longer resolves to a route are dropped. Example: adding A, B, then A
        // again leaves the set as B, A, so the entries come out A, B.
        ArrayList<SortOrder> origRoutes = new ArrayList<>(pendingRoutes);
        Collections.reverse(origRoutes);
        ArrayList<RouteEntry> retVal = new ArrayList<>();
        for (SortOrder routeOrder : origRoutes) {
            ContentProvider poi = C4wApp.getRoute(routeOrder.getArgs()[0]);
            if (poi != null)
                retVal.add(new RouteEntry(poi, routeOrder.getKey()));
        }
        return new ArrayList<>(retVal);

    }

    @Override
    protected boolean isContentEmpty() {
        // A missing preference reads as false, so content counts as empty until the terms are
        // accepted, even when routes exist.
        return C4wApp.hasNoRoutes() || !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_TERMS_ACCEPTED, false);
    }

    @Override
    protected boolean isActivityValid() {
        return !ActivityHelper.isFinishingOrDestroyed(activity);
    }

    @Override
    protected boolean handleIntent(Intent _i) {
        // The alert notification opens the alert list, or the map of the route being recorded.
        C4wApp.DataListener host = (C4wApp.DataListener) activity;
        AppEvents.PoiEvent recorded = EventBus.getDefault().getStickyEvent(AppEvents.PoiEvent.class);
        // These actions match the content intent set by PoiAlertManager.createNotification;
        // "c4w.10" is handled only while a sticky PoiEvent exists, and any other action returns
        // false.
        if ("c4w.8".equals(_i.getAction())) {
            host.onShowScreen("c4w.8");
        } else if ("c4w.10".equals(_i.getAction()) && recorded != null) {
            host.onShowRoute("c4w.100", recorded.poi);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isValid(SortHelper.SortOrder _order) {
        boolean retVal = true;
        String[] ts = _order.getArgs();
        switch (_order.getKey()) {
            case "c4w.6":
                Track route = null;
                // Valid only when the first argument names a Track whose map asset exists and
                // reports ready in the image cache; other content types, a missing map or no
                // arguments give false.
                if (ts.length > 0) {
                    ContentProvider poi = C4wApp.getRoute(ts[0]);
                    if (poi instanceof Track)
                        route = (Track) poi;
                }
                MapAsset poiMap = null;
                if (route != null)
                    poiMap = route.getMapAsset();
                retVal = (poiMap != null && C4wApp.imageCache.progressFor(poiMap).isReady());
                break;
            case "c4w.114":
                retVal = true;
                break;
            case "c4wTag.m3":
                retVal = ts.length > 0 && ts[0] != null;
                break;
            case "c4w.505":
                retVal = ts.length > 0 && C4wApp.hasRouteFile(ts[0]);
                break;
            case "c4w.504":
                retVal = ts.length > 0 && C4wApp.hasPoiFile(ts[0]);
                break;
            case "c4w.111":
                retVal = ts.length > 0 && C4wApp.hasRoute(ts[0]);
                break;
            case "c4w.112":
                // Example: {poi, null} needs only the poi to exist, while {poi, route} also needs
                // the route to exist.
                retVal = ts.length > 0 && C4wApp.hasPoi(ts[0]) && (ts.length < 2 || ts[1] == null || C4wApp.hasRoute(ts[1]));
                break;
            case "c4w.5":
                // A null first argument passes without lookup, but an empty argument array fails.
                retVal = ts.length > 0 && (ts[0] == null || C4wApp.hasRoute(ts[0]));
                break;
            default:
                retVal = super.isValid(_order);
                break;
        }
        return retVal;

    }

    @Override
    public void add(SortOrder _order) {
        // The base add runs first. Removing before adding moves a duplicate to the end, because
        // adding alone would leave an existing element where it is. The key is compared ignoring
        // case here, unlike the exact match in isValid.
        super.add(_order);
        String cmd = _order.getKey();
        if (
                ("c4w.5".equalsIgnoreCase(cmd) ||
                        ("c4w.6".equalsIgnoreCase(cmd))) &&
                        _order.getArgs().length > 0
                ) {
            pendingRoutes.remove(_order);
            pendingRoutes.add(_order);
        }
    }

    String getCurrentTag() {
        String retVal = "c4wTag.m1";
        // Walks history newest first and stops at the first "c4wTag.m1" or "c4wTag.m2" key; with
        // neither present, including an empty history, the default "c4wTag.m1" is returned.
        ArrayList<SortOrder> origList = new ArrayList<>(history);
        Collections.reverse(origList);
        for (SortOrder o : origList) {
            String cmd = o.getKey();
            if ("c4wTag.m1".equals(cmd) ||
                    "c4wTag.m2".equals(cmd)) {
                retVal = cmd;
                break;
            }
        }
        return retVal;
    }

    /**
     * Pairs a route with the key of the order that produced it. equals and hashCode call methods
     * on both fields, so neither may be null.
     */
    static class RouteEntry {
        private final ContentProvider route;
        private final String tag;

        RouteEntry(ContentProvider _route, String _tag) {
            route = _route;
            tag = _tag;
        }

        String getTag() {
            return tag;
        }
        ContentProvider getRoute() {
            return route;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RouteEntry that = (RouteEntry) o;

            if (!route.equals(that.route))
                return false;
            return tag.equals(that.tag);
        }

        @Override
        public int hashCode() {
            int result = route.hashCode();
            result = 31 * result + tag.hashCode();
            return result;
        }
    }
}
