/*
 * Application class that holds app-wide services and an in-memory catalogue of routes, places,
 * maps, tags, authors, packs and route assignments, all kept in static fields. The initialize
 * method sets up directories and services and then calls reload, which rebuilds the catalogue from
 * the JSON data directory and, while no user files are held, from the user data directory. Queries
 * hold one shared read lock and mutations hold the write lock; mutators post an AppEvents
 * notification only after the lock is released. Lookups by key try the JSON-derived maps before
 * the user-file maps, so JSON content shadows a user file with the same key.
 */
package com.quanovio.coded4walking;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quanovio.nqwlibrary.background.JobNotifier;
import com.quanovio.nqwlibrary.background.ForegroundJobService.HandlerGroup;

import app.gps.Assignment;
import mapview.MapData;
import app.content.Asset;
import app.content.MapAsset;
import maps.MapItem;
import metadata.Author;
import metadata.Tag;
import app.place.AreaPlace;
import app.place.Place;
import app.place.PointPlace;
import app.place.UserPlace;
import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;
import org.osmdroid.config.Configuration;
import app.collect.LocaleStrings;
import app.util.IoUtils;

public class C4wApp extends appbase.BaseApplication {
    public static services.ImageCache imageCache;
    public static services.TaskExecutor executor;
    static com.quanovio.nqwlibrary.media.TtsSpeaker ttsSpeaker;
    public static com.quanovio.coded4walking.background.PoiAlertManager backgroundService;
    public static services.SyncManager syncManager;
    public static HandlerGroup backgroundTasks;
    public static SimpleDateFormat dateFormat;
    public static DecimalFormat numberFormat;
    private static File userDataDir;
    private static File downloadsDir;
    private static File mapDataDir;
    private static File jsonDataDir;
    private static File sharedDir;
    /**
     * Guards every catalogue map and set below; being reentrant lets a holder of the write lock,
     * or of the read lock, take the read lock again, which reload and sortAois rely on through
     * nested calls.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    // Content loaded from the JSON data directory
    private static final HashMap<String, ContentProvider> routesById = new HashMap<>();
    /**
     * Holds both PointPlace entries from "poi" files and AreaPlace entries from "aoi" files, so
     * getRoutesContaining and getAoi tell them apart by type.
     */
    private static final HashMap<String, Place> poisById = new HashMap<>();
    private static final HashMap<String, MapItem> mapsById = new HashMap<>();
    /**
     * Each set is one pack of routes resolved from a "packs" file; a route may appear in several
     * sets.
     */
    private static final ArrayList<HashSet<ContentProvider>> packs = new ArrayList<>();
    private static final HashMap<String, Tag> tagsById = new HashMap<>();
    private static final HashMap<String, Author> authorsById = new HashMap<>();
    /**
     * Union of every Labeled item after a reload, kept in step by addItem, removeUserPlace and
     * removeRoute.
     */
    private static final HashSet<Labeled> allItems = new HashSet<>();
    // Editable file based content
    private static final HashMap<String, EditableContentProvider> routeFilesById = new HashMap<>();
    private static final HashMap<String, UserPlace> poiFilesById = new HashMap<>();
    // Assignments: maps each route to assignment details
    private static final HashMap<Track, Assignment> assignments = new HashMap<>();
    /**
     * Not cleared by reload, so assignments of user route files outlive a rebuild.
     */
    private static final HashMap<EditableContentProvider, Assignment> routeAssignments = new HashMap<>();
    public static HashMap placeDistances = new HashMap<>();

    public static File getMapDataDir() {
        return mapDataDir;
    }

    public static File getSharedDir() {
        return sharedDir;
    }

    public static Tag getTag(String key) {
        try {
            lock.readLock().lock();
            return tagsById.get(key);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static File getUserDataDir() {
        return userDataDir;
    }

    /**
     * Returns an empty set for a place that is neither a PointPlace nor an AreaPlace; otherwise it
     * scans JSON routes and user route files together.
     */
    public static HashSet<ContentProvider> getRoutesContaining(Place place) {
        try {
            lock.readLock().lock();
            HashSet<ContentProvider> result = new HashSet<>();
            // Takes the read lock again inside collectRoutes, which the reentrant lock allows
            // while this thread already holds it.
            HashSet<ContentProvider> routes = collectRoutes();
            if (place instanceof PointPlace) {
                PointPlace poi = (PointPlace) place;
                for (ContentProvider route : routes) {
                    if (route.containsPoint(poi)) {
                        result.add(route);
                    }
                }
            }
            else if (place instanceof AreaPlace) {
                AreaPlace aoi = (AreaPlace) place;
                for (ContentProvider route : routes) {
                    // Areas are matched by membership in the route's area collection, not by
                    // geometry.
                    if (route.getAreas().contains(aoi)) {
                        result.add(route);
                    }
                }
            }
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a copy of the first pack containing the route, including the route itself, or an
     * empty set; later packs holding the same route are not merged in.
     */
    public static HashSet<ContentProvider> getPackFor(ContentProvider route) {
        try {
            lock.readLock().lock();
            HashSet<ContentProvider> result = new HashSet<>();
            for (HashSet<ContentProvider> pack : packs) {
                if (pack.contains(route)) {
                    result.addAll(pack);
                    break;
                }
            }
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The stored item is cast to MapData; an unknown id yields null.
     */
    public static MapData getMap(String mapId) {
        try {
            lock.readLock().lock();
            return (MapData) mapsById.get(mapId);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike getMap, a non-asset entry yields null rather than being cast.
     */
    public static MapAsset getMapFile(String mapId) {
        try {
            lock.readLock().lock();
            MapItem mapItem = mapsById.get(mapId);
            return (mapItem instanceof MapAsset) ? (MapAsset) mapItem : null;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A JSON place wins over a user place with the same key; null when neither map has the key.
     */
    public static Place getPoi(String key) {
        try {
            lock.readLock().lock();
            Place poi = poisById.get(key);
            if (poi == null) {
                poi = poiFilesById.get(key);
            }
            return poi;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static ContentProvider getRoute(String key) {
        try {
            lock.readLock().lock();
            ContentProvider route = routesById.get(key);
            if (route == null) {
                route = routeFilesById.get(key);
            }
            return route;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * For a MapAsset, counts JSON Track routes whose map asset equals it; for any other map item,
     * counts JSON places whose link list contains it. User routes and places are not counted.
     */
    public static int countReferences(MapItem map) {
        int result = 0;
        try {
            lock.readLock().lock();
            if (map instanceof MapAsset) {
                for (ContentProvider route : routesById.values()) {
                    if (route instanceof Track) {
                        Track track = (Track) route;
                        if (map.equals(track.getMapAsset())) {
                            result++;
                        }
                    }
                }
            }
            else {
                for (Place poi : poisById.values()) {
                    if (poi.getLinkList().contains(map)) {
                        result++;
                    }
                }
            }
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Keeps the order of tagIds and silently drops ids with no loaded tag; duplicate ids give
     * duplicate entries.
     */
    public static ArrayList<Tag> getTags(ArrayList<String> tagIds) {
        try {
            lock.readLock().lock();
            ArrayList<Tag> tags = new ArrayList<>();
            for (String tagId : tagIds) {
                Tag tag = tagsById.get(tagId);
                if (tag != null) {
                    tags.add(tag);
                }
            }
            return tags;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a copy so callers can iterate after the lock is released without racing a reload or
     * an edit.
     */
    public static HashSet<Labeled> getAllItems() {
        try {
            lock.readLock().lock();
            return new HashSet<>(allItems);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The write lock is held for the whole rebuild. Only JSON-derived content and plain-track
     * assignments are cleared. User files, their assignments and routeFilesById survive. User
     * files are read from disk only while routeFilesById and poiFilesById are empty, so a later
     * reload keeps in-memory edits.
     */
    public static synchronized void reload() {
        // The method is also synchronized, so two reloads cannot interleave even before the write
        // lock is taken.
        try {
            lock.writeLock().lock();
            allItems.clear();
            tagsById.clear();
            authorsById.clear();
            mapsById.clear();
            poisById.clear();
            routesById.clear();
            packs.clear();
            assignments.clear();
            if (routeFilesById.isEmpty() && poiFilesById.isEmpty()) {
                // User files are read before the JSON data.
                loadFiles();
            }
            // Runs while the write lock is held, so readers never see a half-filled catalogue.
            loadJsonData();
            allItems.addAll(routesById.values());
            allItems.addAll(routeFilesById.values());
            allItems.addAll(poisById.values());
            allItems.addAll(poiFilesById.values());
            allItems.addAll(tagsById.values());
            allItems.addAll(authorsById.values());
            // Only maps from this load are handed to the image cache; a map added earlier through
            // putMap is gone from mapsById after this point unless the JSON data defines it too.
            imageCache.retainMaps(new HashSet<>(mapsById.values()));
        }
        finally {
            lock.writeLock().unlock();
            // Posted after unlocking and from finally, so listeners are notified even if loading
            // throws and can read the catalogue without blocking.
            AppEvents.postActivity(null);
        }
    }

    /**
     * Files are sorted by name, so when two files carry the same key the later name wins. Only
     * names starting with "Poi_" or "Route_" are stored, though every file is read and parsed as a
     * JSON object first.
     */
    private static void loadFiles() {
        // Load files from userDataDir
        File[] files = userDataDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                try {
                    JSONObject data = new JSONObject(IoUtils.readFile(file, -1));
                    if (file.getName().startsWith("Poi_")) {
                        UserPlace poi = new UserPlace(data);
                        poiFilesById.put(poi.getKey(), poi);
                    }
                    else if (file.getName().startsWith("Route_")) {
                        EditableContentProvider route = new EditableContentProvider(data);
                        routeFilesById.put(route.getKey(), route);
                    }
                } catch (IOException | JSONException | common.ElevationException e) {
                    // Treat as not found
                }
            }
        }
    }

    private static void loadJsonData() {
        // The order matters: "packs" must come after "routes" and "db", because packs resolve
        // their entries through getRoute and only routes already loaded are found.
        String[] fileTypes = new String[] {
                "authors", "tags", "aoi", "maps", "poi", "routes", "db", "packs"
        };
        File[] files = jsonDataDir.listFiles();
        if (files != null) {
            for (String fileType : fileTypes) {
                // Each file type scans the whole listing, so a file is matched by name prefix
                // alone; for example "routes_extra.json" loads as Track entries.
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String filename = file.getName();
                    if (filename.startsWith(fileType)) {
                        JSONArray data;
                        try {
                            data = new JSONArray(IoUtils.readFile(file, -1));
                        }
                        catch (IOException | JSONException e) {
                            // A file that cannot be read or is not a JSON array is skipped whole.
                            continue;
                        }
                        if (filename.startsWith("packs")) {
                            for (int j = 0; j < data.length(); ++j) {
                                try {
                                    HashSet<ContentProvider> provider = new HashSet<>();
                                    JSONArray urls = data.getJSONArray(j);
                                    for (int k = 0; k < urls.length(); ++k) {
                                        try {
                                            String url = urls.getString(k);
                                            // getRoute takes the read lock while reload holds the
                                            // write lock; ReentrantReadWriteLock lets the
                                            // write-lock holder do this.
                                            ContentProvider contentProvider = getRoute(url);
                                            if (contentProvider != null) {
                                                // Unknown route keys are dropped, so a pack may end
                                                // up smaller than its list or empty, and an empty
                                                // pack is still added.
                                                provider.add(contentProvider);
                                            }
                                        }
                                        catch (JSONException e) {
                                            // Skip bad elem
                                        }
                                    }
                                    packs.add(provider);
                                }
                                catch (JSONException e) {
                                    // Treat as not found
                                }
                            }
                        } else {
                            for (int j = 0; j < data.length(); ++j) {
                                try {
                                    if (filename.startsWith("db")) {
                                        // Entries from "db" files are plain ContentProvider
                                        // objects, while "routes" entries below are Track objects;
                                        // countReferences and getAssignment treat the two
                                        // differently.
                                        ContentProvider provider = new ContentProvider(data.getJSONObject(j));
                                        routesById.put(provider.getKey(), provider);
                                    } else if (filename.startsWith("routes")) {
                                        ContentProvider provider = new Track(data.getJSONObject(j));
                                        routesById.put(provider.getKey(), provider);
                                    } else if (filename.startsWith("poi")) {
                                        Place poi = new PointPlace(data.getJSONObject(j));
                                        poisById.put(poi.getKey(), poi);
                                    } else if (filename.startsWith("maps")) {
                                        MapAsset map = new MapAsset(data.getJSONObject(j));
                                        mapsById.put(map.getKey(), map);
                                    } else if (filename.startsWith("aoi")) {
                                        Place aoi = new AreaPlace(data.getJSONObject(j));
                                        poisById.put(aoi.getKey(), aoi);
                                    } else if (filename.startsWith("authors")) {
                                        Author author = new Author(data.getJSONObject(j));
                                        authorsById.put(author.getKey(), author);
                                    } else if (filename.startsWith("tags")) {
                                        Tag tag = new Tag(data.getJSONObject(j));
                                        tagsById.put(tag.getKey(), tag);
                                    }
                                } catch (JSONException | common.ElevationException e) {
                                    // Treat as not found
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The area event is posted even when the route had no assignment.
     */
    public static void unassignRoute(EditableContentProvider route) {
        try {
            lock.writeLock().lock();
            routeAssignments.remove(route);
        }
        finally {
            lock.writeLock().unlock();
            AppEvents.postArea(route);
        }
    }

    /**
     * Returns the removed place, or null when the key was unknown, in which case no event is
     * posted.
     */
    public static UserPlace removeUserPlace(String key) {
        UserPlace old = null;
        try {
            lock.writeLock().lock();
            old = poiFilesById.remove(key);
            allItems.remove(old);
        }
        finally {
            lock.writeLock().unlock();
            if (old != null) {
                AppEvents.postActivity(old);
            }
        }
        return old;
    }

    /**
     * Also drops the route's assignment so removeRoute leaves no stale routeAssignments entry; the
     * caller gets the removed route or null.
     */
    public static EditableContentProvider removeRoute(String key) {
        EditableContentProvider old = null;
        try {
            lock.writeLock().lock();
            old = routeFilesById.remove(key);
            allItems.remove(old);
            routeAssignments.remove(old);
        }
        finally {
            lock.writeLock().unlock();
            if (old != null) {
                AppEvents.postActivity(old);
            }
        }
        return old;
    }

    /**
     * User route files are looked up in routeAssignments and every other Track in assignments,
     * matching how setAssignments stores them.
     */
    public static Assignment getAssignment(Track route) {
        try {
            lock.readLock().lock();
            if (route instanceof EditableContentProvider) {
                return routeAssignments.get((EditableContentProvider) route);
            }
            else {
                return assignments.get(route);
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Replaces any map with the same key; the next reload clears it unless the JSON data provides
     * it again.
     */
    public static void putMap(MapItem map) {
        try {
            lock.writeLock().lock();
            mapsById.put(map.getKey(), map);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only UserPlace and EditableContentProvider are stored; any other DataStore returns early,
     * and because result stays null no event is posted.
     */
    public static void addItem(DataStore editable) {
        Labeled result = null;
        try {
            lock.writeLock().lock();
            if (editable instanceof UserPlace) {
                UserPlace poi = (UserPlace) editable;
                result = poi;
                poiFilesById.put(poi.getKey(), poi);
            }
            else if (editable instanceof EditableContentProvider) {
                EditableContentProvider route = (EditableContentProvider) editable;
                result = route;
                routeFilesById.put(route.getKey(), route);
            }
            else {
                return;
            }
            allItems.add(result);
        }
        finally {
            lock.writeLock().unlock();
            if (result != null) {
                AppEvents.postActivity(result);
            }
        }
    }

    /**
     * The track argument is used only for the event; each entry goes to routeAssignments or
     * assignments by its own type, overwriting an existing assignment for the same route.
     */
    public static void setAssignments(Track track, HashMap<Track, Assignment> assignmentList) {
        try {
            lock.writeLock().lock();
            for (Track route : assignmentList.keySet()) {
                if (route instanceof EditableContentProvider) {
                    EditableContentProvider file = (EditableContentProvider) route;
                    routeAssignments.put(file, assignmentList.get(route));
                }
                else {
                    assignments.put(route, assignmentList.get(route));
                }
            }
        }
        finally {
            lock.writeLock().unlock();
            AppEvents.postArea(track);
        }
    }

    /**
     * Wraps a single assignment in a one-entry map so both paths share the same locking and event.
     */
    public static void setAssignment(EditableContentProvider route, Assignment assignment) {
        HashMap<Track, Assignment> assignmentList = new HashMap<>();
        assignmentList.put(route, assignment);
        setAssignments(route, assignmentList);
    }

    public static boolean hasAssignment(Track track) {
        try {
            lock.readLock().lock();
            if (track instanceof EditableContentProvider) {
                return routeAssignments.containsKey((EditableContentProvider) track);
            }
            else {
                return assignments.containsKey(track);
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts only JSON-derived routes; a catalogue holding just user route files reports false.
     */
    public static boolean hasRoutes() {
        try {
            lock.readLock().lock();
            return !routesById.isEmpty();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static boolean hasNoRoutes() {
        // Through hasRoutes, so the map is read under the read lock, not while reload refills it.
        return !hasRoutes();
    }

    /**
     * Checks both JSON routes and user route files, so it is true where getRoute would return a
     * route.
     */
    public static boolean hasRoute(String url) {
        try {
            lock.readLock().lock();
            if (routesById.containsKey(url) || routeFilesById.containsKey(url)) {
                return true;
            }
            return false;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike hasRoute, only user route files are checked.
     */
    public static boolean hasRouteFile(String filename) {
        try {
            lock.readLock().lock();
            return routeFilesById.containsKey(filename);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static boolean hasPoiFile(String filename) {
        try {
            lock.readLock().lock();
            return poiFilesById.containsKey(filename);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static boolean hasPoi(String url) {
        try {
            lock.readLock().lock();
            if (poisById.containsKey(url) || poiFilesById.containsKey(url)) {
                return true;
            }
            return false;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Merges both sources into one set; the set is built per call, so callers may modify it
     * freely.
     */
    public static HashSet<ContentProvider> getRoutes() {
        try {
            lock.readLock().lock();
            HashSet<ContentProvider> result = new HashSet<>(routesById.values());
            result.addAll(routeFilesById.values());
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    private static HashSet<ContentProvider> collectRoutes() {
        try {
            lock.readLock().lock();
            HashSet<ContentProvider> result = new HashSet<>(routesById.values());
            result.addAll(routeFilesById.values());
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A new set of user places and JSON places; both objects are kept when a key exists in both,
     * unlike getPoi.
     */
    public static HashSet<Place> getPois() {
        try {
            lock.readLock().lock();
            HashSet<Place> result = new HashSet<>(poiFilesById.values());
            result.addAll(poisById.values());
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A user place is returned only when it is itself an AreaPlace; otherwise null.
     */
    public static AreaPlace getAoi(String key) {
        try {
            lock.readLock().lock();
            Place aoi = poisById.get(key);
            if (aoi == null) {
                aoi = poiFilesById.get(key);
            }
            return (aoi instanceof AreaPlace) ? (AreaPlace) aoi : null;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Missing keys are skipped and duplicate keys collapse through the set, so keys "a", "a", "b"
     * give at most two areas, sorted by label.
     */
    public static ArrayList<AreaPlace> sortAois(ArrayList<String> keys) {
        try {
            lock.readLock().lock();
            HashSet<AreaPlace> selected = new HashSet<>();
            for (String key : keys) {
                AreaPlace aoi = getAoi(key);
                if (aoi != null) {
                    selected.add(aoi);
                }
            }
            ArrayList<AreaPlace> result = new ArrayList<>(selected);
            Collections.sort(result, new LabelComparator());
            return result;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static Author getAuthor(String key) {
        try {
            lock.readLock().lock();
            return authorsById.get(key);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public static File getDownloadsDir() {
        return downloadsDir;
    }

    /**
     * Storage interface implemented by user-editable items; addItem only stores UserPlace and
     * EditableContentProvider instances of it.
     */
    public interface DataStore {
        void save() throws IOException, JSONException;
        void putString(String key, String value);
        String getString(String key);
        String getPath(String defaultName);
        HashSet getKeys();
        File getDirectory();
        JSONObject toJson() throws JSONException;
        void putText(String filename, String content);
    }

    public interface DataListener {
        void onShowPlace(String key, Place poi, ContentProvider route);
        void onShowTrackFile(String key, Track route);
        void onShowImage(File file, Integer index);
        void onShowScreen(String key);
        void onAssetSelected(Asset asset);
        void onOpenLink(String link);
        void onPlaceAction(String key, UserPlace poi);
        void onRouteAction(String key, EditableContentProvider route);
        void onDownloadAction(String key, MapItem item);
        void onShowRoute(String key, ContentProvider route);
        void onReadAloud(String key, LocaleStrings.LocalizedEntry entry);
    }

    /**
     * getKey supplies the map keys used throughout the catalogue, and getLabel supplies the sort
     * order.
     */
    public interface Labeled {
        String getLabel();
        String getKey();
    }

    /**
     * Compares labels with String.compareTo, which is case sensitive by character code, so "Zoo"
     * sorts before "abbey"; a null label throws.
     */
    public static class LabelComparator implements Comparator {
        @Override
        public int compare(Object l1, Object l2) {
            return compareLabels((Labeled) l1, (Labeled) l2);
        }

        public int compareLabels(Labeled l1, Labeled l2) {
            return l1.getLabel().compareTo(l2.getLabel());
        }
    }

    public interface Distanced {
        Double getDistance();
    }

    /**
     * Orders by distance ascending with label as tie-breaker.
     */
    public static class DistanceComparator implements Comparator {
        private final LabelComparator labelComparator = new LabelComparator();

        @Override
        public int compare(Object d1, Object d2) {
            return compareDistance((Distanced) d1, (Distanced) d2);
        }

        public int compareDistance(Distanced d1, Distanced d2) {
            if (d1 == null && d2 == null) {
                return 0;
            }
            // A null item compares as smaller, so null items sort first.
            if (d2 == null) {
                return 1;
            }
            if (d1 == null) {
                return -1;
            }
            int result = 0;
            Double dist1 = d1.getDistance();
            Double dist2 = d2.getDistance();
            // A null distance also sorts before any number: with distances null and 5.0, the null
            // one comes first.
            if (dist1 != null || dist2 != null) {
                if (dist2 == null) {
                    return 1;
                }
                if (dist1 == null) {
                    return -1;
                }
                result = Double.compare(dist1, dist2);
            }
            // Equal distances, or both distances null, fall back to labels when both items are
            // Labeled; two items at 2.5 labelled "Bridge" and "Abbey" give "Abbey" first.
            if (result == 0 && d1 instanceof Labeled && d2 instanceof Labeled) {
                return labelComparator.compareLabels((Labeled) d1, (Labeled) d2);
            }
            return result;
        }
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Paths are set before any service is created, because the services built below and reload
        // read them.
        Configuration.getInstance().setOsmdroidBasePath(appbase.AppDirs.getDataRoot());
        userDataDir = getDir("userDataDir", MODE_PRIVATE);
        sharedDir = new File(appbase.AppDirs.getDataRoot(),"shared");
        mapDataDir = new File(appbase.AppDirs.getDataRoot(),"mapDataDir");
        File ttsDir = new File(appbase.AppDirs.getDataRoot(),"ttsData");
        downloadsDir = new File(appbase.AppDirs.getDataRoot(),"downloads");
        jsonDataDir = new File(appbase.AppDirs.getFilesRoot(),"JsonData");
        if (!mapDataDir.exists()) {
            mapDataDir.mkdirs();
        }
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        // The shared and text-to-speech directories are passed to IoUtils.delete on every start
        // and recreated if they no longer exist; map data and downloads are kept.
        IoUtils.delete(sharedDir, false);
        IoUtils.delete(ttsDir, false);
        if (!sharedDir.exists()) {
            sharedDir.mkdirs();
        }
        if (!ttsDir.exists()) {
            ttsDir.mkdirs();
        }
        dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault());
        // At most two fraction digits and no grouping: 3.14159 formats as "3.14" and 2.0 as "2".
        numberFormat = new DecimalFormat("###.##");

        ttsSpeaker = new com.quanovio.nqwlibrary.media.TtsSpeaker(this, ttsDir);
        backgroundService = new com.quanovio.coded4walking.background.PoiAlertManager(this);
        imageCache = new services.ImageCache(this, 100000);
        syncManager = new services.SyncManager(this);
        executor = new services.TaskExecutor();
        // Every service must exist before this group is built, since the array captures the
        // current field values.
        backgroundTasks = new HandlerGroup(new JobNotifier[] {executor, backgroundService, imageCache, syncManager, intro.C4wIntroService.instance});
        // Called last because it uses imageCache and the data directories set above; static
        // lookups return nothing useful before this point.
        reload();
    }

    @Override
    public void runInBackground(Runnable task) {
        // Relies on executor being created in initialize; calls made before then have no executor
        // to run on.
        executor.execute(task);
    }
}
