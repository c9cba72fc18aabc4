/*
 * Shows a track's offline map in an osmdroid MapView, with the track, a summary segment, place
 * markers and area outlines drawn on it. A background TileLoader builds an OfflineTileProvider for
 * the track's map asset and posts the result as a sticky TileEvent on EventBus, which the
 * main-thread subscriber applies as tile provider, scroll limit and zoom range. After the map's
 * first layout, the overlays and lines are created and the fragment is marked active, and several
 * drawing methods do nothing before that. Area outlines are grouped per area in itemGroups and
 * shown or hidden by filling or emptying their points. resetOverlays detaches and drops the map
 * view, so onCreateView has to run again before methods that touch mapView.
 */
package app.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import chart.ChartView;
import app.content.Asset;
import app.content.MapAsset;
import app.geo.BoundingBox;
import app.geo.ElevationPoint;
import app.place.AreaPlace;
import app.place.Place;
import app.place.PlaceType;
import app.place.PointPlace;
import app.content.ContentProvider;
import app.content.Track;
import app.resources.ColorIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.track.TrackPoint;
import app.gps.Assignment;
import app.util.AppUtils;
import app.util.DensityUtil;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapFragment extends BaseMapFragment {
	/**
	 * Maps each area to the PathGroup holding its outline polygons; an entry is replaced by
	 * showAreaSelection and all are dropped by resetOverlays.
	 */
	private final HashMap itemGroups = new HashMap<Place, PathGroup>();
	private MapView mapView;
	private Marker selectedMarker;
	/**
	 * The solid line carries the track (setTrackInfo), the dashed one the summary segment
	 * (setTrackSummary); both stay null until the first layout creates them.
	 */
	private Polyline solidLine, dashedLine;
	/**
	 * The loaded tile provider with the map asset it was built from; it is null while loading,
	 * after a failed load and after a reset, and isItemEnabled then reports false.
	 */
	private TileHolder tileHolder;

	/**
	 * Static accessors let the layout listener and the inner classes reach the fragment's state.
	 */
	static MapView getMapView(MapFragment mf) {
		return mf.mapView;
	}

	static void refreshOverlays(MapFragment mf) {
		mf.addRouteOverlays();
	}

	/**
	 * Runs on each first layout of a map view and creates fresh overlays, so solidLine and
	 * dashedLine always belong to the current view.
	 */
	private void addRouteOverlays() {
		Context context = requireContext();

		CopyrightOverlay copyrightOverlay = new CopyrightOverlay(context);
		copyrightOverlay.setEnabled(true);
		mapView.getOverlays().add(copyrightOverlay);

		// The location overlay is only added when fine location permission is granted; without it
		// the map shows no position.
		if (AppUtils.isPermissionGranted(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			GpsMyLocationProvider gpsProvider = new GpsMyLocationProvider(context);
			MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(gpsProvider, mapView);
			locationOverlay.enableMyLocation();
			mapView.getOverlays().add(locationOverlay);
		}

		solidLine = new Polyline(mapView, true);
		Paint paint = solidLine.getOutlinePaint();
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(requireContext().getResources().getColor(ColorIds.track_line));

		// With no info window, tapping the line opens no popup.
		solidLine.setInfoWindow(null);
		mapView.getOverlayManager().add(solidLine);

		dashedLine = new Polyline(mapView, true);
		paint = dashedLine.getOutlinePaint();
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Dash intervals alternate drawn and blank lengths: a dash of paddingMedium pixels, then a
		// gap of paddingLarge, starting at phase 0.
		PathEffect effect = new DashPathEffect(
				new float[]{
						paddingMedium,
						paddingLarge}
				, 0);
		paint.setPathEffect(effect);
		paint.setColor(requireContext().getResources().getColor(ColorIds.track_summary_line));
		dashedLine.setInfoWindow(null);
		mapView.getOverlayManager().add(dashedLine);
		mapView.invalidate();
	}

	/**
	 * The polyline receives a copy of the segment's points, and a null segment clears it. Nothing
	 * happens before the fragment is active or while the polyline is still null.
	 */
	private void setLinePoints(Assignment segment, Polyline polyline) {
		if (isActive() && (polyline != null)) {
			ArrayList points = new ArrayList<>();
			if (segment != null) {
				points.addAll(segment.getPoints());
			}
			polyline.setPoints(points);
		}
	}

	public static MapFragment newInstance(ContentProvider content) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		// Only the content's key is passed, as a one-element array under this argument key.
		args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{content.getKey()});
		fragment.setArguments(args);
		return fragment;
	}

	private void updateMarker(ChartView.DataPoint point) {
		// The cast requires every data point given to showSummary to be a TrackPoint; any other
		// type throws ClassCastException.
		ElevationPoint location = (TrackPoint) point;
		GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
		selectedMarker.setPosition(geoPoint);
		// The icon is rendered anew for each point, so it shows that point's summary.
		BitmapDrawable icon = new BitmapDrawable(getResources(), this.renderSummaryBitmap(point));
		selectedMarker.setIcon(icon);
	}

	/**
	 * Takes the extremes of each list, e.g. latitudes [47.2, 46.9] and longitudes [8.5, 8.1] give
	 * north 47.2, south 46.9, east 8.5, west 8.1. Nothing happens if the map view is gone or
	 * either list is empty.
	 */
	private void fitBounds(ArrayList<Double> latitude, ArrayList<Double> longitude) {

		if (mapView != null && !latitude.isEmpty() && !longitude.isEmpty()) {
			double north = Collections.max(latitude);
			double east = Collections.max(longitude);
			double south = Collections.min(latitude);
			double west = Collections.min(longitude);
			org.osmdroid.util.BoundingBox bb = new org.osmdroid.util.BoundingBox(north, east, south, west);

			// false zooms without animation.
			mapView.zoomToBoundingBox(bb, false);
		}
	}

	@Override
	protected int getLayoutId() {
		return Layouts.fragment_map;
	}

	@Override
	boolean isItemEnabled(AreaPlace item) {
		// An area is enabled only when tiles are loaded and their layer has a region for it.
		return (tileHolder != null) && TileHolder.getLayer(tileHolder).hasRegion(item);
	}

	@Override
	void addHeader(View holder) {

		Context context = requireContext();
		int buttonPadding = DensityUtil.dpToPx(context, 8);
		RadioGroup header = holder.findViewById(ViewIds.header_options);

		RadioButton button = new RadioButton(context);
		// Only the first button gets a known id; the listener reacts to that id alone.
		button.setId(ViewIds.first_option);
		button.setTextSize(18f);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		button.setText(StringIds.first_option_label);
		header.addView(button);

		button = new RadioButton(context);
		button.setTextSize(18f);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		button.setText(StringIds.second_option_label);
		header.addView(button);
		// The second button is checked before the listener is attached, so this initial check
		// triggers no navigation.
		button.setChecked(true);

		RadioGroup.OnCheckedChangeListener onCheckedChangeListener =
				(radioGroup, i) -> {
					// Choosing the first option shows the route for the current content, or the
					// screen alone when there is no content.
					if (i == ViewIds.first_option) {
						ContentProvider content = getContent();
						if (content != null) {
							host.onShowRoute("c4w.5", content);
						} else host.onShowScreen("c4w.5");
					}
					// Whatever the choice, a popup window stored in the group's tag is dismissed.
					Object popupWindow = radioGroup.getTag(ViewIds.popup_window);
					if (popupWindow instanceof PopupWindow) {
						((PopupWindow) popupWindow).dismiss();
					}
				};
		header.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View holder = super.onCreateView(inflater, container, savedInstanceState);
		mapView = holder.findViewById(ViewIds.map_view);

		// Overlays and zoom need a laid-out map with a real width, so they wait for the first
		// layout; setActive comes last so the isActive checks only pass once the lines exist.
		mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
			@Override
			public void onFirstLayout(View v, int left, int top, int right, int bottom) {
				MapFragment.refreshOverlays(MapFragment.this);
				MapFragment.this.setZoom(MapFragment.getMapView(MapFragment.this).getWidth());
				MapFragment.this.setActive(true);
			}
		});

		// Tiles come only from the offline archive; the map makes no network requests.
		mapView.setUseDataConnection(false);

		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
		mapView.setMultiTouchControls(true);
		// A view rebuilt for unchanged content (back navigation) has no tiles, and loadContent runs
		// only when the content changes.
		if (getContent() != null) loadTiles();

		return holder;
	}

	@Override
	void setTrackSummary(Assignment segment) {
		setLinePoints(segment, dashedLine);
	}

	@Override
	void showAreaSelection(AreaPlace item, boolean selected) {
		if (isActive()) {
			// A new PathGroup is built on every call, from the area's current polygons.
			PathGroup pathGroup = new PathGroup(item);
			PathGroup previous = (PathGroup) itemGroups.put(item, pathGroup);
			// Outlines drawn before for the same area are removed, so they do not pile up.
			if (previous != null) mapView.getOverlayManager().removeAll(Arrays.asList(previous.lines));
			for (Polygon polyline : pathGroup.lines) {
				// Index 0 puts the outlines first in the overlay list, so they are drawn beneath
				// markers and lines.
				mapView.getOverlayManager().add(0, polyline);
			}
			// Outlines start hidden unless the area is selected.
			pathGroup.setVisible(selected);
		}
	}

	@Override
	void showSummary(ChartView.DataPoint location) {
		if (isActive()) {
			// The marker is created on the first summary and reused after; the anchor at bottom
			// centre puts the icon's tip on the point.
			if (selectedMarker == null) {
				selectedMarker = new Marker(mapView);
				selectedMarker.setAnchor(0.5f, 1.0f);
				updateMarker(location);
				mapView.getOverlays().add(selectedMarker);
			} else {
				updateMarker(location);
			}
			mapView.invalidate();
		}
	}

	@Override
	void setTrackInfo(Assignment segment) {
		setLinePoints(segment, solidLine);
	}

	@Override
	OverlayHolder createOverlay(PointPlace point) {
		MapItem mapItem = new MapItem(point);
		ElevationPoint location = point.getLocation();
		GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

		Marker marker = new Marker(mapView);
		marker.setPosition(geoPoint);
		marker.setAnchor(0.5f, 1.0f);
		marker.setIcon(new BitmapDrawable(this.getResources(), this.renderMarkerBitmap(mapItem)));

		// For this type the info window shows the point's area instead of the point itself.
		if (PlaceType.POI2AOI.equals(point.getType())) {
			marker.setInfoWindow(new SelectionOverlay(point.getArea()));
		} else marker.setInfoWindow(new SelectionOverlay(point));

		mapView.getOverlays().add(marker);
		// The marker is kept on the item so refreshOverlay and removeOverlay can reach it.
		mapItem.setMarker(marker);
		return mapItem;
	}

	@Override
	boolean isEditable() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map view has to follow the fragment's lifecycle, here and in onPause.
		mapView.onResume();
	}

	@Override
	void refreshOverlay(PointPlace point) {
		// The cast assumes the overlay was made by createOverlay; after refresh the icon is
		// re-rendered from the item's new state.
		MapItem mapItem = (MapItem) getOverlay(point);

		mapItem.refresh();
		BitmapDrawable icon = new BitmapDrawable(this.getResources(), this.renderMarkerBitmap(mapItem));
		if (mapItem.getMarker() != null) mapItem.getMarker().setIcon(icon);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected ContentProvider restoreContent(Bundle bundle) {
		ContentProvider content = super.restoreContent(bundle);
		// With solidLine null, setTrackInfo does nothing until the next first layout creates the
		// line again.
		solidLine = null;
		return content;
	}

	@Override
	void onItemUnselected(AreaPlace item) {
		PathGroup pathGroup = (PathGroup) itemGroups.get(item);
		// The outlines are hidden, not removed, so selecting the area again shows them.
		if (pathGroup != null) pathGroup.setVisible(false);
	}

	@Override
	protected void loadContent() {
		super.loadContent();
		loadTiles();
	}

	/**
	 * Content that is not a Track gives a null asset; the loader then posts an empty event and the
	 * failure message is shown.
	 */
	private void loadTiles() {
		MapAsset mapAsset = null;
		ContentProvider content = getContent();
		if (content instanceof Track) {
			mapAsset = ((Track) content).getMapAsset();
		}
		// Tiles are only reloaded when the map asset differs from the loaded one.
		if (tileHolder == null || !TileHolder.getLayer(tileHolder).equals(mapAsset)) {
			// Clearing the holder first makes isItemEnabled report false while the new tiles load.
			tileHolder = null;
			Activity activity = requireActivity();
			// The loader gets the application context, so the background job holds no reference to
			// the activity.
			this.runInBackground(new TileLoader(activity.getApplicationContext(), mapAsset));
		}
	}

	@Override
	void onItemSelected(AreaPlace item) {
		PathGroup pathGroup = (PathGroup) itemGroups.get(item);
		if (pathGroup != null) pathGroup.setVisible(true);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onOltpEvent(MapFragment.TileEvent event) {
		// The event is sticky so that a result posted before the fragment registers is not lost; it
		// is taken off the bus once received. One posted while the fragment registers comes twice:
		// the second is dropped, as setting the same provider again would detach it while it loads.
		if (!EventBus.getDefault().removeStickyEvent(event)) return;
		// A null holder means no asset or a failed load.
		tileHolder = TileEvent.getTileHolder(event);
		if (tileHolder != null) {
			mapView.setTileProvider(TileHolder.getTileSource(tileHolder));
			// The provider serves tiles from the archive; the tile source sets zoom 0 to 19 and
			// 256-pixel tiles.
			mapView.setTileSource(OsmTileSource.getOsmTileSource());
			MapAsset mapAsset = TileHolder.getLayer(tileHolder);
			BoundingBox bounds = mapAsset.getBounds();
			org.osmdroid.util.BoundingBox bb = new org.osmdroid.util.BoundingBox(bounds.getNorth(), bounds.getEast(), bounds.getSouth(), bounds.getWest());
			// Scrolling is limited to the asset's bounds and zoom to its own range.
			mapView.setScrollableAreaLimitDouble(bb);
			mapView.setMinZoomLevel(mapAsset.getMinZoom());
			mapView.setMaxZoomLevel(mapAsset.getMaxZoom());
			mapView.invalidate();
		} else {
			AppEvents.postAction(StringIds.map_load_failed, null);
		}
	}

	@Override
	void resetOverlays() {
		super.resetOverlays();
		itemGroups.clear();
		// A null holder makes the next loadTiles load again; mapView must be set by onCreateView
		// before methods that use it run.
		tileHolder = null;
		mapView.onDetach();
		mapView = null;
	}

	@Override
	void resetMapView() {
		// The summary marker is removed and set to null so the next showSummary creates a new one
		// on the current map.
		if (selectedMarker != null && isActive()) {
			mapView.getOverlays().remove(selectedMarker);
			mapView.invalidate();
			selectedMarker = null;
		}
	}

	@Override
	OverlayHolder removeOverlay(PointPlace point) {
		// The base class drops the bookkeeping, and here the marker leaves the map; an unknown
		// point yields null.
		MapItem mapItem = (MapItem) super.removeOverlay(point);

		if (mapItem != null) {
			if ((mapItem.getMarker() != null)) {
				mapView.getOverlays().remove(mapItem.getMarker());
			}
		}
		return mapItem;
	}

	@Override
	void showBounds(BoundingBox bb) {
		// The box is turned into two-entry lists so fitBounds can take its extremes.
		ArrayList<Double> latitude = new ArrayList<>();
		latitude.add(bb.getNorth());
		latitude.add(bb.getSouth());

		ArrayList<Double> longitude = new ArrayList<>();
		longitude.add(bb.getEast());
		longitude.add(bb.getWest());
		fitBounds(latitude, longitude);
	}

	@Override
	void moveCamera(ElevationPoint location, float zoom) {
		MapAsset mapAsset = null;
		ContentProvider content = getContent();
		if (content instanceof Track) {
			mapAsset = ((Track) content).getMapAsset();
		}

		BoundingBox bounds = mapAsset == null ? null : mapAsset.getBounds();

		// The camera moves only for a point strictly inside the asset's bounds. With west 8.0,
		// east 9.0, south 46.0 and north 47.0, the point (46.5, 8.5) is animated to, but (46.5,
		// 9.0) is not, since longitude must be below east. Without a Track or when inactive,
		// nothing moves.
		if (isActive() && (bounds != null) &&
				(location.getLongitude() > bounds.getWest()) &&
				(location.getLatitude() < bounds.getNorth()) && (location.getLongitude() < bounds.getEast()) &&
				(location.getLatitude() > bounds.getSouth())) {
			mapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()), (double) zoom, null);
		}
	}

	@Override
	void zoomTo(ZoomTarget target) {
		MapAsset mapAsset = null;
		ContentProvider content = getContent();
		if (content instanceof Track) {
			mapAsset = ((Track) content).getMapAsset();
		}
		BoundingBox bounds = mapAsset == null ? null : mapAsset.getBounds();
		ElevationPoint point = target.getCenter();

		// The same strict bounds test as in moveCamera; a target outside them, or no map asset,
		// falls back to zooming to the whole content.
		if ((bounds != null) &&
				(point.getLongitude() > bounds.getWest()) &&
				(point.getLatitude() < bounds.getNorth()) && (point.getLongitude() < bounds.getEast()) &&
				(point.getLatitude() > bounds.getSouth())) {
			super.zoomTo(target);
		} else zoomToBounds(content);
	}

	@Override
	ZoomTarget currentViewState() {
		// The visible box and the zoom level are read from the current projection; the zoom is
		// narrowed to float.
		org.osmdroid.util.BoundingBox bounds = mapView.getProjection().getBoundingBox();
		return new ZoomTarget((float) mapView.getZoomLevelDouble(), new BoundingBox(
				bounds.getLatNorth(), bounds.getLonEast(),
				bounds.getLatSouth(), bounds.getLonWest()
		));
	}

	/**
	 * Pairs a tile provider with the asset it was built from; both are fixed at construction.
	 */
	private static class TileHolder {
		private final MapAsset layer;
		private final OfflineTileProvider tileSource;

		static MapAsset getLayer(TileHolder th) {
			return th.layer;
		}

		static OfflineTileProvider getTileSource(TileHolder th) {
			return th.tileSource;
		}

		private TileHolder(OfflineTileProvider tileSource, MapAsset layer) {
			this.tileSource = tileSource;
			this.layer = layer;
		}
	}

	/**
	 * Runs off the main thread and always ends by posting a TileEvent, whose holder is null for no
	 * asset, an asset not ready, a hash mismatch or any exception while opening the archive.
	 */
	private static class TileLoader implements Runnable {
		private final Context context;
		private final MapAsset layer;

		@Override
		public void run() {
			TileHolder tileHolder = null;
			if (layer != null) {
				DmRunnableUpdateProgress progress = C4wApp.imageCache.progressFor(layer);
				// The archive is opened only once its download is ready and its hash matched.
				if (progress.isReady() && !progress.isHashMismatch()) {
					try {
						OfflineTileProvider tileSource = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{Asset.fileFor(layer)});
						tileHolder = new TileHolder(tileSource, layer);
					} catch (Exception ignored) {
					}
				}
			}
			// Posting sticky lets the subscriber get the result even if it registers after the
			// post.
			EventBus.getDefault().postSticky(new TileEvent(tileHolder));
		}

		private TileLoader(Context context, MapAsset layer) {
			this.context = context;
			this.layer = layer;
		}
	}


	/**
	 * Builds one Polygon overlay per ring, the outer outline and each hole alike, all sharing one
	 * info window. The ring points are kept in polylines and only put on the overlays when shown.
	 */
	private class PathGroup {
		private final Polygon[] lines;
		private final ArrayList polylines;

		public PathGroup(AreaPlace item) {
			this.polylines = new ArrayList<>();
			SelectionOverlay selectionOverlay = new SelectionOverlay(item);
			for (AreaPlace.Polygon polygon : item.polygons) {
				ArrayList<GeoPoint> boundary = toPoints(polygon.outline);
				polylines.add(boundary);

				for (double[] hole : polygon.holes) {
					boundary = toPoints(hole);
					polylines.add(boundary);
				}
			}

			// An area with two polygons, the first with one hole, gives three rings and so three
			// overlays.
			lines = new Polygon[polylines.size()];
			for (int i = 0; i < polylines.size(); i++) {
				Polygon polyline = new Polygon();
				polyline.getOutlinePaint().setColor(getResources().getColor(ColorIds.area_outline));
				polyline.setInfoWindow(selectionOverlay);
				lines[i] = polyline;
			}
		}

		// Coordinates are stored as consecutive latitude/longitude pairs; the ring is closed with its first point.
		private ArrayList toPoints(double[] edge) {
			// A trailing odd value is ignored: [46.1, 8.2, 46.2, 8.3, 46.1, 8.4] gives three
			// points plus the first repeated, four in all. At least one pair is needed, as an
			// empty array makes get(0) throw.
			ArrayList<GeoPoint> boundary = new ArrayList<>();
			for (int i = 0; i < edge.length / 2; i++) {
				boundary.add(new GeoPoint(edge[i * 2], edge[i * 2 + 1]));
			}
			boundary.add(boundary.get(0));
			return boundary;
		}

		/**
		 * Overlay i gets ring i back when shown and an empty list when hidden; the overlays stay
		 * in the manager either way.
		 */
		private void setVisible(boolean show) {
			if (show) {
				int i = 0;
				for (Polygon polyline : lines) {
					polyline.setPoints((List) polylines.get(i++));
				}
			} else {
				for (Polygon polyline : lines) {
					polyline.setPoints(new ArrayList<>());
				}
			}
			getMapView(MapFragment.this).invalidate();
		}
	}

	/**
	 * Adds the map marker to an overlay holder; the marker stays null until createOverlay sets it.
	 */
	private class MapItem extends OverlayHolder {
		private Marker marker = null;

		protected Marker getMarker() {
			return marker;
		}

		protected void setMarker(Marker marker) {
			this.marker = marker;
		}

		public MapItem(PointPlace item) {
			super(item);
		}
	}

	/**
	 * Builds its content on each opening from the fragment's own view factories, with a listener
	 * that closes the window when a button is clicked.
	 */
	private class SelectionOverlay extends InfoWindow {
		private final Place item;

		public SelectionOverlay(Place item) {
			super(Layouts.info_window, MapFragment.getMapView(MapFragment.this));
			this.item = item;
		}

		@Override
		public void onOpen(Object data) {
			ButtonClickListener listener = new ButtonClickListener(item) {
				@Override
				void onButtonClick(View v) {
					SelectionOverlay.this.close();
				}
			};
			if (item instanceof PointPlace) {
				// mView is the window's content view; only the first of the created views is used.
				mView = MapFragment.this.createOverlayViews((PointPlace) item, listener)[0];
			} else if (item instanceof AreaPlace) {
				mView = MapFragment.this.createItemViews((AreaPlace) item, listener)[0];
			}
		}

		@Override
		public void onClose() {
		}
	}

	/**
	 * Carries the loader's result to the main thread; a null holder signals failure.
	 */
	public static class TileEvent {
		private final TileHolder tileHolder;

		static TileHolder getTileHolder(TileEvent te) {
			return te.tileHolder;
		}

		private TileEvent(TileHolder tileHolder) {
			this.tileHolder = tileHolder;
		}
	}


	// Tile source for the offline tile archive; the map has its data connection disabled.
	private static abstract class OsmTileSource extends XYTileSource {

		/**
		 * Each call returns a new source for 256-pixel PNG tiles at zoom 0 to 19, with an
		 * OpenStreetMap attribution.
		 */
		private static ITileSource createOsmTileSource() {
			return new XYTileSource("Tiles",
					0, 19, 256, ".png",
					new String[]{
							"http://localhost"
					},
					"Map data \u00A9 OpenStreetMap contributors"
			);
		}

		protected OsmTileSource() {
			super(null, 0, 0, 0, null, null);
		}

		static ITileSource getOsmTileSource() {
			return createOsmTileSource();
		}
	}
}
