/*
 * Shows a route on a Google Map inside a fragment. It draws a solid and a dashed polyline for the
 * track info and the track summary, bitmap markers for point places, clickable polygons for area
 * places, and one marker for the chart point currently picked. The fragment turns active only
 * after both onMapReady and the container's first layout have run; each sets its own flag and then
 * calls activateIfReady, and most drawing methods do nothing until then. Tapping a marker or an
 * area polygon opens a popup built from the base class's views. The header's radio group switches
 * the map type and stores it in default shared preferences, and resetOverlays tears all map
 * objects down and clears both readiness flags.
 */
package app.map;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.preference.PreferenceManager;
import androidx.core.content.ContextCompat;

import app.content.MapAsset;
import app.geo.ElevationPoint;
import app.place.AreaPlace;
import app.place.Place;
import app.place.PointPlace;
import app.profile.DetailedProfile;
import app.gps.Assignment;
import app.track.TrackPoint;
import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;
import app.geo.BoundingBox;
import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Dimens;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.AppUtils;
import app.util.DensityUtil;
import app.util.PopupUtils;
import chart.ChartView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RouteMapFragment extends BaseMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Preference key for the chosen map type; restoreContent reads it and the header's radio
     * listener writes it.
     */
    private static final String mapTypeKey = "KEY_mapType_v1";

    /**
     * mapReady and layoutReady are each set by one callback and cleared by resetOverlays;
     * activation needs both of them true.
     */
    private boolean mapReady;
    private boolean layoutReady;
    /**
     * Container around the child map fragment; its pixel size drives where popups are placed and
     * how wide they are.
     */
    private FrameLayout mapContainer2;
    private GoogleMap map;
    /**
     * Marker for the chart point shown by showSummary; it is removed before a new one is added and
     * by resetMapView.
     */
    private Marker selectedMarker;
    /**
     * solidLine is fed by setTrackInfo and dashedLine by setTrackSummary; onMapReady creates both.
     */
    private Polyline solidLine;
    private Polyline dashedLine;
    /**
     * Holds a GoogleMap map-type constant; it is loaded in restoreContent and changed from the
     * header.
     */
    private int mapType;
    /**
     * One layer per area, keyed by the AreaPlace, so AreaPlace equality decides whether a later
     * showAreaSelection replaces an earlier layer.
     */
    private final HashMap<AreaPlace, RouteLayer> routeLayers = new HashMap<>();

    // Activates the fragment once both the map and the layout are ready.
    private void activateIfReady() {
        if (mapReady && layoutReady) {
            setActive(true);
        }
    }

    /**
     * A DetailedProfile contributes its detailed points and any other track its plain points; a
     * null track gives an empty list, which clears the line. While the fragment is inactive
     * nothing is drawn, so a track passed before activation shows only when this is called again.
     */
    private void updateRouteLine(Assignment track, Polyline sink) {
        if (isActive() && sink != null) {
            ArrayList routes = new ArrayList();
            if (track instanceof DetailedProfile) {
                routes.addAll(((DetailedProfile)track).getDetailedPoints());
            } else if (track != null) {
                routes.addAll(track.getPoints());
            }
            sink.setPoints(routes);
        }
    }

    /**
     * The route's key goes into a one-element string array under the content argument key; a null
     * route stores an empty array.
     */
    public static RouteMapFragment newInstance(ContentProvider route) {
        String[] content;
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        if (route != null) {
            content = new String[]{route.getKey()};
        } else {
            content = new String[0];
        }
        args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", content);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selection is applied last, so it acts on the overlays that syncOverlays has just created
     * again.
     */
    private void reloadContent() {
        clearOverlays();
        syncOverlays();
        refreshOverlaySelection();
    }

    // Places the popup above the marker if it fits, else to its left, right or below, else centred.
    private void showInfoWindow(PopupWindow popupWindow, Marker marker) {
        if (popupWindow == null || marker == null) {
            return;
        }
        GoogleMap map = this.map;
        if (map == null) {
            return;
        }
        // The marker's screen pixel position is the reference point for every branch below. The
        // margins are 1% of the container, e.g. 10 and 20 px for a 1000 x 2000 container.
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        int width = this.mapContainer2.getWidth();
        int height = this.mapContainer2.getHeight();
        int xMargin = (int)(width * 0.01);
        int yMargin = (int)(height * 0.01);
        // Caps the upward offsets of the side branches at 99% of the height, so the popup top
        // never rises above 1% of the container.
        int xBottomMax = (int)(height * 0.99);
        int windowHeight = popupWindow.getHeight();
        int windowWidth = popupWindow.getWidth();
        int markerTip = DensityUtil.dpToPx(requireContext(), 75);
        int markerWidth = DensityUtil.dpToPx(requireContext(), 30);
        // showAsDropDown places the popup below the anchor, so negative y offsets lift it back
        // into the container. Example at density 2 with height 2000, point.y 1200, popup height
        // 400 and markerTip 150: the offset is 1350, so the top lands at 650 and the bottom at
        // 1050, markerTip above the point. x is centred on the point and clamped between the
        // margins; point.x 100 with a popup 600 wide gives 10.
        if (point.y - markerTip - windowHeight > yMargin) {
            int popupYOffset = height - point.y + windowHeight + markerTip;
            int popupXOffset = Math.min(width - windowWidth - xMargin, Math.max(xMargin, point.x - windowWidth / 2));
            popupWindow.showAsDropDown(this.mapContainer2, popupXOffset, -popupYOffset);
        } else if (point.x - markerWidth - windowWidth > xMargin) {
            // The popup's right edge ends markerWidth left of the point, and it is centred
            // vertically on the point, since its top is point.y minus half the popup height.
            int xOffset = point.x - markerWidth - windowWidth;
            int yOffset = Math.min(xBottomMax, height - point.y + popupWindow.getHeight() / 2);
            popupWindow.showAsDropDown(this.mapContainer2, xOffset, -yOffset);
        } else if (width - point.x - windowWidth - markerWidth > xMargin) {
            // Mirror of the left case: the popup's left edge starts markerWidth right of the
            // point.
            int xOffset = point.x + markerWidth;
            int yOffset = Math.min(xBottomMax, height - point.y + popupWindow.getHeight() / 2);
            popupWindow.showAsDropDown(this.mapContainer2, xOffset, -yOffset);
        } else if (height - point.y - windowHeight - markerTip > yMargin) {
            // The top lands a tenth of markerTip below the point, while the test above reserves
            // the full markerTip.
            int xOffset = Math.min(width - windowWidth - xMargin, Math.max(xMargin, point.x - windowWidth / 2));
            popupWindow.showAsDropDown(this.mapContainer2, xOffset, -(height - point.y - markerTip / 10));
        } else {
            int xOffset = (width - windowWidth) / 2;
            // Measured up from the anchor's bottom edge, so the top lands at (height - windowHeight) / 2.
            int yOffset = (height + windowHeight) / 2;
            popupWindow.showAsDropDown(this.mapContainer2, xOffset, -yOffset);
        }
    }

    @Override
    void showBounds(BoundingBox box) {
        // All four corners of the box go into the bounds, and the camera fits them with 8 dp of
        // padding and no animation.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(box.getNorth(), box.getEast()));
        builder.include(new LatLng(box.getNorth(), box.getWest()));
        builder.include(new LatLng(box.getSouth(), box.getEast()));
        builder.include(new LatLng(box.getSouth(), box.getWest()));
        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), DensityUtil.dpToPx(requireContext(), 8));
            this.map.moveCamera(update);
        } catch (IllegalStateException unused) {
            // The camera cannot be moved yet; ignored.
        }
    }

    @Override
    void moveCamera(ElevationPoint position, float zoom) {
        if (this.map != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), zoom);
            this.map.moveCamera(update);
        }
    }

    @Override
    public void onItemSelected(NqwScrollBar scrollBar, View view, Object id) {
        if (id instanceof Integer) {
            if (((Integer)id).intValue() == ActionIds.edit) {
                ContentProvider content = getContent();
                if (content instanceof EditableContentProvider) {
                    host.onRouteAction("c4w.503", (EditableContentProvider)content);
                    return;
                }
                return;
            }
            super.onItemSelected(scrollBar, view, id);
        }
    }

    @Override
    boolean isItemEnabled(AreaPlace item) {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return Layouts.routeMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View root = super.onCreateView(inflater, container, savedInstances);
        this.mapReady = false;
        this.layoutReady = false;
        this.mapContainer2 = root.findViewById(ViewIds.mapContainer);
        SupportMapFragment mf = (SupportMapFragment)getChildFragmentManager().findFragmentById(ViewIds.mapFragment);
        mf.getMapAsync(this);
        this.mapContainer2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                RouteMapFragment.this.setZoom(mapContainer2.getWidth());
                mapContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutReady = true;
                activateIfReady();
            }
        });
        return root;
    }

    @Override
    void setTrackSummary(Assignment track) {
        updateRouteLine(track, this.dashedLine);
    }

    @Override
    void showAreaSelection(AreaPlace item, boolean selected) {
        if (this.isActive()) {
            RouteLayer routeLayer = new RouteLayer(item, selected);
            RouteLayer previous = this.routeLayers.put(item, routeLayer);
            // A layer drawn before for the same area is hidden, so its outlines do not pile up.
            if (previous != null) {
                previous.setVisible(false);
            }
        }
    }

    @Override
    void showSummary(ChartView.DataPoint point) {
        ElevationPoint elevationPoint;
        if (this.isActive()) {
            if (this.selectedMarker != null) {
                this.selectedMarker.remove();
            }
            if (point == null) {
                return;
            }
            // The point must be a TrackPoint; any other DataPoint throws ClassCastException
            // here.
            elevationPoint = (TrackPoint)point;
            this.selectedMarker = this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(this.renderSummaryBitmap(point))).position(new LatLng(elevationPoint.getLatitude(), elevationPoint.getLongitude())));
            this.selectedMarker.setZIndex(Float.MAX_VALUE);
            this.selectedMarker.setTag(point);
        }
    }

    @Override
    void setTrackInfo(Assignment track) {
        updateRouteLine(track, this.solidLine);
    }

    @Override
    OverlayHolder createOverlay(PointPlace item) {
        MarkerItem marker = new MarkerItem(item);
        ElevationPoint position = item.getLocation();
        Marker mi = this.map.addMarker(new MarkerOptions().position(new LatLng(position.getLatitude(), position.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(this.renderMarkerBitmap(marker))));
        mi.setTag(item);
        marker.marker = mi;
        return marker;
    }

    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.setMapType(this.mapType);
        int padding = getResources().getDimensionPixelSize(Dimens.mapPadding);
        googleMap.setPadding(padding, padding, padding, padding);
        if (AppUtils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) || AppUtils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            public void onPolygonClick(Polygon polygon) {
                // Polygons carry their AreaPlace as tag, set in RouteLayer.createPolylines. The
                // popup is centred in the container rather than at the tap, and it is 65% of the
                // container width.
                Object item = polygon.getTag();
                if (item instanceof AreaPlace) {
                    AreaPlace area = (AreaPlace)item;
                    InfoWindowItem infoWindowItem = new InfoWindowItem(area);
                    View[] content = RouteMapFragment.this.createItemViews(area, infoWindowItem);
                    // The first view is the popup body and any others become tag views; a single
                    // view gives an empty tag array. content must hold at least one view.
                    View[] tags = content.length > 1 ? Arrays.copyOfRange(content, 1, content.length) : new View[0];
                    int width = (int)Math.round(mapContainer2.getWidth() * 0.65);
                    PopupWindow infoWindow = PopupUtils.createPopupWithTags(content[0], width, null, null, null, true, ViewIds.popupTag, tags);
                    infoWindow.showAtLocation(mapContainer2, Gravity.CENTER, 0, 0);
                }
            }
        });
        // Line widths and dash lengths come from padding values defined outside this class; the
        // dashed line alternates a paddingLarge dash with a paddingMedium gap.
        this.solidLine = googleMap.addPolyline(new PolylineOptions().width(paddingSmall).color(ContextCompat.getColor(this.requireContext(), ColorIds.routeLine)));
        this.dashedLine = googleMap.addPolyline(new PolylineOptions().width(paddingSmall).pattern(Arrays.asList(new PatternItem[]{new Dash(paddingLarge), new Gap(paddingMedium)})).color(ContextCompat.getColor(this.requireContext(), ColorIds.routeLineDashed)));
        // Set only after both lines exist, so updateRouteLine finds them once the fragment
        // activates.
        this.mapReady = true;
        this.activateIfReady();
    }

    @Override
    void refreshOverlay(PointPlace item) {
        // The marker is rebuilt rather than updated, so its bitmap is rendered again for the
        // place's current state.
        removeOverlay(item);
        addOverlay(item);
    }

    @Override
    void addHeader(View view) {
        // The offline option is read only for a Track, and any other content gets no map asset.
        final ContentProvider track = this.getContent();
        final MapAsset mapAsset = track instanceof Track ? ((Track)track).getMapAsset() : null;
        RadioGroup group = view.findViewById(ViewIds.mapTypeGroup);
        RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Object value;
                RadioButton selectedButton = group.findViewById(checkedId);
                // Choosing offline hands the route to the host and dismisses the popup stored on
                // the group under popupTag. value stays null, so the map type and the stored
                // preference are unchanged.
                if (checkedId == ViewIds.offlineMapButton && mapAsset != null) {
                    RouteMapFragment.this.host.onShowRoute("c4w.6", track);
                    Object obj = group.getTag(ViewIds.popupTag);
                    if (obj instanceof PopupWindow) {
                        ((PopupWindow)obj).dismiss();
                    }
                    value = null;
                } else if (selectedButton != null) {
                    value = selectedButton.getTag();
                } else {
                    value = null;
                }
                // Only buttons tagged with an Integer change the type. It is applied to the map
                // only while active, and apply() writes the preference asynchronously.
                if (value instanceof Integer) {
                    RouteMapFragment.this.mapType = (Integer)value;
                    if (RouteMapFragment.this.isActive()) {
                        RouteMapFragment.this.map.setMapType(RouteMapFragment.this.mapType);
                    }
                    PreferenceManager.getDefaultSharedPreferences(RouteMapFragment.this.requireContext()).edit().putInt(mapTypeKey, RouteMapFragment.this.mapType).apply();
                }
            }
        };
        Context context = requireContext();
        int padding = DensityUtil.dpToPx(context, 8);
        // These are the GoogleMap constants for normal, satellite, terrain and hybrid, in the same
        // order as mapTexts; counter advances together with i.
        int[] mapTypes = {1, 2, 3, 4};
        int[] mapTexts = {StringIds.mapTypeNormal, StringIds.mapTypeSatellite, StringIds.mapTypeTerrain, StringIds.mapTypeHybrid};
        int counter = 0;
        // The offline option is offered only for a Track with a map asset, and is enabled when the
        // download is ready: the offline map refuses an archive whose hash does not match.
        if (mapAsset != null) {
            DmRunnableUpdateProgress download = C4wApp.imageCache.progressFor(mapAsset);
            RadioButton button = new RadioButton(context);
            button.setId(ViewIds.offlineMapButton);
            button.setText(StringIds.mapTypeOffline);
            button.setTextSize(18.0f);
            button.setPadding(padding, padding, padding, padding);
            group.addView(button);
            // Enabled from the download state once, when the header is built; later progress does
            // not update it.
            button.setEnabled(download.isReady());
        }
        for (int i = 0; i < mapTypes.length; ++i) {
            int mt = mapTypes[i];
            RadioButton button = new RadioButton(context);
            button.setTextSize(18.0f);
            button.setPadding(padding, padding, padding, padding);
            button.setText(mapTexts[counter++]);
            button.setTag(mt);
            group.addView(button);
            // The listener is attached only after this loop, so pre-checking the current type
            // neither writes preferences nor touches the map.
            button.setChecked(this.mapType == mt);
        }
        group.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    @Override
    protected ContentProvider restoreContent(Bundle savedInstances) {
        ContentProvider result = super.restoreContent(savedInstances);
        try {
            // The default 2 is the satellite constant; a value stored under another type throws
            // ClassCastException and falls back to the same default.
            this.mapType = PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getInt(mapTypeKey, 2);
        } catch (ClassCastException unused) {
            this.mapType = 2;
        }
        // References from an earlier view are dropped; the map callback creates the solid line
        // again.
        this.selectedMarker = null;
        this.solidLine = null;
        return result;
    }

    @Override
    void onItemUnselected(AreaPlace item) {
        RouteLayer routeLayer;
        if (this.isActive() && (routeLayer = (RouteLayer)this.routeLayers.get(item)) != null) {
            routeLayer.setVisible(false);
        }
    }

    @Override
    void onItemSelected(AreaPlace item) {
        RouteLayer routeLayer;
        if (this.isActive() && (routeLayer = (RouteLayer)this.routeLayers.get(item)) != null) {
            routeLayer.setVisible(true);
        }
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onC4wDbEvent(AppEvents.ActivityEvent dbevent) {
        if (this.isActive()) {
            C4wApp.Labeled source = dbevent.getSource();
            if (source instanceof EditableContentProvider && source.equals(getContent())) {
                this.reloadContent();
            }
        }
    }

    @Override
    void resetOverlays() {
        // Area polygons and both route lines are removed, then map.clear() drops any remaining
        // markers. Only onMapReady and the layout listener set the flags true again, so
        // activateIfReady does nothing until both have run once more.
        super.resetOverlays();
        for (RouteLayer routeLayer : this.routeLayers.values()) {
            if (routeLayer == null || routeLayer.polylines == null) continue;
            for (Polygon pline : routeLayer.polylines) {
                pline.remove();
            }
        }
        this.routeLayers.clear();
        Polyline line = this.solidLine;
        if (line != null) {
            line.remove();
            this.solidLine = null;
        }
        if ((line = this.dashedLine) != null) {
            line.remove();
            this.dashedLine = null;
        }
        if (this.map != null) {
            this.map.clear();
        }
        this.layoutReady = false;
        this.mapReady = false;
    }

    @Override
    void resetMapView() {
        // Only the chart-point marker goes; place markers and lines stay.
        if (this.selectedMarker != null) {
            this.selectedMarker.remove();
            this.selectedMarker = null;
        }
    }

    @Override
    OverlayHolder removeOverlay(PointPlace item) {
        // Holders come from createOverlay, so each one is a MarkerItem. null is returned when the
        // base class had no holder for the item.
        MarkerItem markerItem = (MarkerItem)super.removeOverlay(item);
        if (markerItem != null && markerItem.marker != null) {
            markerItem.marker.remove();
        }
        return markerItem;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object opTag = marker.getTag();
        if (opTag instanceof PointPlace) {
            PointPlace item = (PointPlace)opTag;
            InfoWindowItem infoWindowItem = new InfoWindowItem(item);
            View[] content = this.createOverlayViews(item, infoWindowItem);
            View[] tags = content.length > 1 ? Arrays.copyOfRange(content, 1, content.length) : new View[0];
            int width = (int)Math.round(mapContainer2.getWidth() * 0.65);
            PopupWindow infoWindow = PopupUtils.createPopupWithTags(content[0], width, null, null, null, true, ViewIds.popupTag, tags);
            this.showInfoWindow(infoWindow, marker);
        }
        return true;
    }

    @Override
    ZoomTarget currentViewState() {
        // Before the map callback there is no camera to keep.
        if (this.map == null) {
            return null;
        }
        // Uses the far-right and near-left corners of the visible region together with the current
        // zoom.
        VisibleRegion region = this.map.getProjection().getVisibleRegion();
        BoundingBox box = new BoundingBox(region.farRight.latitude, region.farRight.longitude, region.nearLeft.latitude, region.nearLeft.longitude);
        return new ZoomTarget(this.map.getCameraPosition().zoom, box);
    }

    // Draws an area's outlines and holes as polygons on the map.
    private class RouteLayer {
        /**
         * null while hidden; when drawn it holds one Polygon per point list.
         */
        private Polygon[] polylines;
        private final AreaPlace area;
        /**
         * One LatLng list per outline, followed by its holes, each drawn as its own clickable
         * polygon rather than cut out of the outline.
         */
        private final ArrayList pointLists;

        /**
         * Point lists are built once here, and polygons are created only when the area is visible.
         */
        private RouteLayer(AreaPlace area, boolean visible) {
            this.area = area;
            this.pointLists = new ArrayList();
            for (AreaPlace.Polygon outline : area.polygons) {
                this.pointLists.add(this.toLatLngList(outline.outline));
                for (double[] hole : outline.holes) {
                    this.pointLists.add(this.toLatLngList(hole));
                }
            }
            if (visible) {
                this.createPolylines();
            } else {
                this.polylines = null;
            }
        }

        private void createPolylines() {
            // Each polygon has an 8 px stroke in the area outline colour and its area as tag; this
            // reads the fragment's map, so it needs onMapReady to have run.
            this.polylines = new Polygon[this.pointLists.size()];
            int id = 0;
            int colorId = RouteMapFragment.this.requireContext().getResources().getColor(ColorIds.areaOutline);
            Iterator iterator = this.pointLists.iterator();
            while (iterator.hasNext()) {
                ArrayList points = (ArrayList)iterator.next();
                PolygonOptions polyOptions = new PolygonOptions().strokeWidth(8.0f).strokeColor(colorId).addAll(points).clickable(true);
                Polygon polygon = RouteMapFragment.this.map.addPolygon(polyOptions);
                polygon.setTag(this.area);
                this.polylines[id++] = polygon;
            }
        }

        // Coordinates come as alternating latitude/longitude values.
        private ArrayList toLatLngList(double[] coords) {
            ArrayList result = new ArrayList();
            // Integer division drops a trailing odd value, so 5 values give 2 points.
            for (int i = 0; i < coords.length / 2; ++i) {
                result.add(new LatLng(coords[i * 2], coords[i * 2 + 1]));
            }
            return result;
        }

        /**
         * Showing twice draws the polygons only once, and hiding removes them and nulls the array,
         * so the next show draws them again.
         */
        private void setVisible(boolean visible) {
            if (visible) {
                if (this.polylines == null) {
                    this.createPolylines();
                }
            } else if (this.polylines != null) {
                for (Polygon pline : this.polylines) {
                    if (pline == null) continue;
                    pline.remove();
                }
                this.polylines = null;
            }
        }
    }

    private class InfoWindowItem
    extends ButtonClickListener {
        private InfoWindowItem(Place place) {
            super(place);
        }

        @Override
        void onButtonClick(View v) {
            Object popupObj = v.getTag(ViewIds.popupTag);
            if (popupObj instanceof PopupWindow) {
                ((PopupWindow)popupObj).dismiss();
            }
        }
    }

    private class MarkerItem
    extends OverlayHolder {
        /**
         * Set by createOverlay after the marker is added, and removed from the map by
         * removeOverlay.
         */
        private Marker marker;

        private MarkerItem(PointPlace place) {
            super(place);
            this.marker = null;
        }
    }

}
