/*
 * Shows the current content on a map, with an action bar, a chart of a track's assignment, an item
 * picker for related routes and GPS controls for editable content, and leaves all drawing to
 * subclasses through abstract hooks such as moveCamera, createOverlay, refreshOverlay and
 * showAreaSelection. Two static maps outlive each instance: viewStates holds the camera, chart,
 * scroll, picker and editing state saved per content, and selectionMap holds each known area's
 * checked state. Each instance tracks its point overlays in overlayByItem and the places from the
 * latest sticky notification event in notifiedItems. setActive(true) runs refreshItems, which
 * rebuilds overlays, area selections, track summaries, the picker and the camera, in that order.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import chart.ChartView;

import androidx.core.content.ContextCompat;

import app.detail.EventBusFragment;

import app.geo.ElevationPoint;
import app.geo.GeoMath;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;

import app.place.AreaPlace;
import app.place.HistoryEntry;
import app.place.Place;
import app.place.UserPlace;
import app.place.PlaceType;
import app.place.PointPlace;

import app.geo.BoundingBox;

import render.BitmapRenderer;

import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.gps.Assignment;

import app.util.DensityUtil;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.views.C4wChart;
import com.quanovio.coded4walking.views.C4wGpsControls;
import com.quanovio.coded4walking.views.ItemPicker;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwActionBar;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base fragment which shows the current content on a map together with an action bar, a chart and an item picker.
 */
public abstract class BaseMapFragment extends EventBusFragment
   implements ChartView.ChartListener, NqwScrollBar.SelectionCallback, ItemPicker.ItemPickerListener
{
   /** Copy of view states which persists across instances */
   static HashMap /*<ContentProvider,ViewState>*/ viewStates =
       new HashMap /*<ContentProvider,ViewState>*/ ();

   /**
    * Checked state of every known area, shared by all instances: TRUE means checked, FALSE
    * unchecked. loadContent drops the entries that are neither TRUE nor notified, and putSelection
    * only inserts areas that are not yet present.
    */
   private static final HashMap /*<AreaPlace,Boolean>*/ selectionMap =
      new HashMap /*<AreaPlace,Boolean>*/ ();

   /**
    * Places from the latest PoiSetEvent, replaced as a whole on each event. Their point overlays
    * survive deselection, they count as selected in OverlayHolder, and their areas are inserted as
    * checked by refreshOverlaySelection.
    */
   private final HashSet notifiedItems =
      new HashSet /*<Place>*/ ();

   /**
    * Point overlays currently on the map. addOverlay inserts, removeOverlay deletes, and
    * resetOverlays empties it without calling removeOverlay for each entry.
    */
   private final HashMap overlayByItem =
      new HashMap /*<PointPlace, OverlayHolder>*/ ();

   NqwActionBar actionBar;
   private C4wGpsControls gpsControls;
   private ItemPicker itemPicker;
   C4wChart chart;
   View mapContainer;

   /**
    * Last argument to GeoMath.zoomLevelFor in zoomToBounds; restoreContent resets it to 0 and
    * setZoom changes it.
    */
   private int zoom;
   /**
    * Whether the chart is visible. loadContent reads it from the cached ScrollState, the chart
    * action toggles it, and showItemPicker forces it off so the picker and the chart are never
    * shown together.
    */
   private boolean chartShown;
   /**
    * Gates map work: while false, refreshItems, updateTrackSummary and onSelect return early,
    * putSelection stores without drawing and notification events skip the overlay refresh.
    */
   private boolean active;

   private BitmapRenderer bitmapRenderer;
   /**
    * Pixel paddings derived in restoreContent from 3, 3, 5 and 10 dp for padding, paddingSmall,
    * paddingMedium and paddingLarge.
    */
   int padding, paddingSmall, paddingMedium, paddingLarge;

   /**
    * Returns the id of the layout to render the current fragment.
    *
    * @return
    *       layout id
    */
   abstract int getLayoutId();

   /**
    * Passes the summary of the current track to the map.
    *
    * @param trackInfo
    *       Assignment or null
    */
   abstract void setTrackInfo(Assignment trackInfo);

   /**
    * Returns the zooming target describing the current map view.
    *
    * @return
    *       a ZoomTarget
    */
   abstract ZoomTarget currentViewState();

   /**
    * Returns true if the content can be edited.
    *
    * @return
    *       boolean
    */
   abstract boolean isEditable();

   /**
    * Resets the map view.
    */
   abstract void resetMapView();

   /**
    * Shows the given bounds on the map.
    *
    * @param bounds
    *       a BoundingBox
    */
   abstract void showBounds(BoundingBox bounds);

   /**
    * Centers this map on the given location using the given zoom level.
    *
    * @param position
    *       ElevationPoint
    * @param zoom
    *       zoom level
    */
   abstract void moveCamera(ElevationPoint position, float zoom);

   /**
    * Creates a new OverlayHolder object for the given item on the map.
    *
    * @param item
    *       PointPlace
    * @return
    *       OverlayHolder
    */
   abstract OverlayHolder createOverlay(PointPlace item);

   /**
    * Redraws the overlay of an item that is already on the map.
    *
    * @param item
    *       PointPlace
    */
   abstract void refreshOverlay(PointPlace item);

   /**
    * Whether to allow a selection of the given area on the current map.
    *
    * @param area
    *       AreaPlace
    * @return
    *       boolean
    */
   abstract boolean isItemEnabled(AreaPlace area);

   /**
    * Prepares the given popup view before it is shown.
    *
    * @param view
    *       an arbitrary view
    */
   abstract void addHeader(View view);

   /**
    * Marks the given area as unchecked on the current map.
    *
    * @param area
    *       AreaPlace
    */
   abstract void onItemUnselected(AreaPlace area);

   /**
    * Marks the given area as checked on the current map.
    *
    * @param area
    *       AreaPlace
    */
   abstract void onItemSelected(AreaPlace area);

   /**
    * Sets the track summary of the selected item.
    *
    * @param trackInfo
    *       Assignment or null
    */
   abstract void setTrackSummary(Assignment trackInfo);

   /**
    * Shows or hides the given area on the map.
    *
    * @param area
    *       AreaPlace
    * @param selected
    *       whether the area is checked
    */
   abstract void showAreaSelection(AreaPlace area, boolean selected);

   /**
    * Shows the chart point selected by the user.
    *
    * @param point
    *       a DataPoint
    */
   abstract void showSummary(ChartView.DataPoint point);

   /**
    * Restores the state of the current content fragment.
    *
    * @param savedInstanceState
    *       a Bundle object
    */
   @Override
   protected ContentProvider restoreContent(Bundle savedInstanceState)
   {
      // Lets the base class restore the content first, then resets this fragment's own state.
      // requireContext throws when the fragment is not attached, so this has to run while it is.
      ContentProvider content =
         super.restoreContent(savedInstanceState);

      this.active = false;
      this.zoom = 0;

      Context context;

      context = requireContext();
      this.padding = DensityUtil.dpToPx(context, 3);
      this.paddingLarge = DensityUtil.dpToPx(context, 10);
      this.paddingMedium = DensityUtil.dpToPx(context, 5);
      this.paddingSmall = DensityUtil.dpToPx(context, 3);

      // Single renderer shared by renderMarkerBitmap and renderSummaryBitmap; both need this
      // method to have run first.
      this.bitmapRenderer = new BitmapRenderer(context);

      return content;
   }

   /**
    * Sets the value passed to the zoom level calculation.
    */
   void setZoom(int zoom)
   {
      this.zoom = zoom;
   }

   /**
    * Restores cached view on the map for currently set content.
    */
   final void restoreCachedView()
   {
      ContentProvider content;
      ZoomTarget zoomTarget;

      content = getContent();

      // HashMap accepts a null key, so a missing content is simply looked up and normally misses,
      // which falls back to zoomToBounds(null) and the last known location.
      ViewState viewState = (ViewState) viewStates.get(content);
      zoomTarget = (viewState != null) ? ViewState.getZoomTarget(viewState) : null;
      // A cached camera wins over the content's bounds, so returning to a content shows what the
      // user last looked at.
      if (zoomTarget != null)
      {
         this.zoomTo(zoomTarget);
      }
      else
      {
         this.zoomToBounds(content);
      }
   }

   /**
    * Zooms onto the given zooming target.
    *
    * @param target
    *       a ZoomTarget object
    */
   void zoomTo(ZoomTarget target)
   {
      // Passes the target's centre and zoom through to the subclass's camera hook unchanged.
      this.moveCamera(target.getCenter(), target.getZoom());
   }

   /**
    * Moves the camera to the given content's bounding box or to the default location.
    *
    * @param content
    *       a ContentProvider or null
    */
   final void zoomToBounds(ContentProvider content)
   {
      ElevationPoint center;
      float zoomLevel;
      BoundingBox box;
      double centerLat, height;

      // Zoom 14 is only used for the last-location fallback; with a bounding box the level comes
      // from zoomLevelFor.
      zoomLevel = 14F;
      box = (content != null) ? content.getBoundingBox() : null;
      if (box != null)
      {
         centerLat = box.centerLat();
         center = new ElevationPoint(centerLat, box.centerLon(), null);
         // Span of the box plus 10 percent margin, taken as the larger of the north edge and the
         // north-west to south-east diagonal; for a 2 km north edge and a 3 km diagonal the height
         // is 3.3 km, which zoomLevelFor converts at the centre latitude together with the zoom
         // field.
         height = 1.1 * Math.max(
            GeoMath.distanceBetween(box.getNorth(), box.getWest(), box.getNorth(), box.getEast()),
            GeoMath.distanceBetween(box.getNorth(), box.getWest(), box.getSouth(), box.getEast()));

         zoomLevel = GeoMath.zoomLevelFor(requireContext(), centerLat, height, this.zoom);
      }
      else
      {
         center = C4wApp.backgroundService.getLastLocation();
      }
      // With neither a bounding box nor a last location the camera is left where it is.
      if (center != null)
      {
         this.moveCamera(center, zoomLevel);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      // The layout comes from the subclass and must contain all five view ids looked up here; this
      // fragment listens to both the picker and the chart.
      View view = inflater.inflate(this.getLayoutId(), container, false);

      this.mapContainer = view.findViewById(ViewIds.map_container);

      this.actionBar = view.findViewById(ViewIds.action_bar);

      this.itemPicker = view.findViewById(ViewIds.item_picker);
      this.itemPicker.setItemPickerInterface(this);

      this.chart = view.findViewById(ViewIds.chart);
      this.chart.setListener(this);

      this.gpsControls = view.findViewById(ViewIds.gps_controls);

      return view;
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

      // Deactivating empties the overlay map and resets the map view through resetMapView while
      // the view fields are still set; they are nulled only afterwards.
      this.setActive(false);

      this.actionBar = null;
      this.gpsControls = null;
      this.itemPicker = null;
      this.chart = null;
      this.mapContainer = null;
   }

   @Override
   protected void loadContent()
   {
      HashSet /*<AreaPlace>*/ selectionItems;
      ViewState viewState;
      ContentProvider content;

      // The base class loads the content first, so getContent below returns the new content.
      super.loadContent();

      content = getContent();

      viewState = (ViewState) viewStates.get(content);
      // The chart starts hidden unless the cached state for this content recorded it as shown.
      this.chartShown = (viewState != null)
                        && ScrollState.isChartShown(ViewState.getMapState(viewState));

      // Collects every area that is neither notified nor checked; for {A: true, B: false, C:
      // false} with C notified only B is collected. Removal happens in a second loop because
      // removing from the map while iterating its key set would throw
      // ConcurrentModificationException.
      selectionItems = new HashSet /*<AreaPlace>*/ ();
      for (Iterator it = selectionMap.keySet()
         .iterator(); it.hasNext();)
      {
         AreaPlace area = (AreaPlace) it.next();
         if (this.notifiedItems.contains(area)
            || selectionMap.get(area) != null && (Boolean) selectionMap.get(area))
         {
            continue;
         }

         selectionItems.add(area);
      }
      for (Iterator it = selectionItems.iterator(); it.hasNext();)
      {
         AreaPlace area = (AreaPlace) it.next();
         selectionMap.remove(area);
      }

      // Each area of the new content is added as unchecked unless already known, so a checked or
      // notified area keeps its state; with areas B and D after the pruning above, both are added
      // as false.
      if (content != null)
      {
         selectionItems = content.getAreas();
         for (Iterator it = selectionItems.iterator(); it.hasNext();)
         {
            AreaPlace area = (AreaPlace) it.next();
            this.putSelection(area, false);
         }
      }
   }

   @Override
   protected void updateView()
   {
      ContentProvider content;
      EditableContentProvider depot;

      // setupActionBar already applies the chart visibility; the extra updateChartVisibility call
      // repeats it, and refreshItems does nothing until the fragment is active.
      super.updateView();

      this.setupActionBar();

      this.updateChartVisibility();

      this.refreshItems();

      content = getContent();
      // The GPS controls are bound for any editable content, even when this map does not allow
      // editing; only their visibility depends on isEditable.
      if (content instanceof EditableContentProvider)
      {
         depot = (EditableContentProvider) content;
         this.gpsControls.bind(this.host, depot);
      }

      int gpsStatus;

      gpsStatus = View.GONE;
      // Controls stay hidden unless the map allows editing and the content is editable. Then the
      // cached editing flag decides, and without a cache they show only when the content's file
      // does not exist yet.
      if (this.isEditable() && content instanceof EditableContentProvider)
      {
         depot = (EditableContentProvider) content;

         ViewState viewState = (ViewState) viewStates.get(content);
         boolean visible =
            (viewState != null) ? ViewState.isEditing(viewState) : !depot.getFile()
               .exists();

         gpsStatus = (visible) ? View.VISIBLE : View.GONE;
      }

      this.gpsControls.setVisibility(gpsStatus);
   }

   /**
    * Updates the GPS controls when the event concerns the current content.
    *
    * @param event
    *       a PoiEvent
    */
   @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
   public void onGpsControlsEvent(AppEvents.PoiEvent event)
   {
      // Sticky events are delivered on the main thread, also when they were posted earlier; events
      // for another content, or arriving while the fragment is not showing, are ignored.
      if (!this.isShowing() || !event.poi.equals(this.getContent()))
         return;

      this.gpsControls.updateStatus();
   }

   /**
    * Replaces the set of notified places and refreshes the overlay selection.
    *
    * @param event
    *       a PoiSetEvent
    */
   @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
   public void onNotificationEvent(AppEvents.PoiSetEvent event)
   {
      // The set is replaced, not merged, so places missing from the newest event stop counting as
      // notified.
      this.notifiedItems.clear();
      for (Iterator entries = event.getPoints()
         .iterator(); entries.hasNext();)
      {
         HistoryEntry entry = (HistoryEntry) entries.next();
         this.notifiedItems.add(entry.getPlace());
      }
      // While inactive the new set is only stored; the next refreshItems applies it through
      // refreshOverlaySelection.
      if (this.active)
      {
         this.refreshOverlaySelection();
      }
   }

   @Override
   public void onItemSelected(NqwScrollBar bar, View view, Object item)
   {
      // Action bar items carry their action id as an Integer; any other item is ignored.
      if (!(item instanceof Integer))
      {
         return;
      }

      int action = (Integer) item;

      // The add and area-selection menus work without content, so they are handled before the
      // content check; every other action needs a content.
      if (action == ActionIds.ic_add_menu)
      {
         this.showAddMenu();
         return;
      }
      else if (action == ActionIds.ic_select_areas)
      {
         this.showSelectionMenu();
         return;
      }

      ContentProvider content = getContent();
      if (content == null)
      {
         return;
      }
      if (action == ActionIds.ic_details)
      {
         this.host.onShowRoute("c4w.114", content);
         return;
      }
      else if (action == ActionIds.ic_open_file)
      {
         this.host.onShowImage(content.getFile(), null);
         return;
      }
      else if (action == ActionIds.ic_chart)
      {
         this.setChartShown(!this.chartShown);
         return;
      }
      else if (action == ActionIds.ic_gpx && content instanceof Track)
      {
         this.host.onShowTrackFile("c4w.115", (Track) content);
         return;
      }
      else if (action == ActionIds.ic_related)
      {
         HashSet /*<ContentProvider>*/ validItems;

         // Offers the content's pack plus every route passing through any of its points; the set
         // removes duplicates and showItemPicker drops the current content itself.
         validItems = new HashSet /*<ContentProvider>*/ (C4wApp.getPackFor(content));

         for (Iterator pois = content.getPoints()
            .iterator(); pois.hasNext();)
         {
            PointPlace poi = (PointPlace) pois.next();
            validItems.addAll(C4wApp.getRoutesContaining(poi));
         }
         this.showItemPicker(validItems, true);

         return;
      }
      else if (action == ActionIds.ic_edit_content)
      {
         this.host.onShowRoute("c4w.111", content);
         return;
      }

      // Only the overflow action remains, and only for editable content on an editable map; a gpx
      // action on content that is not a Track also ends here without effect.
      if (action != ActionIds.ic_edit_menu)
      {
         return;
      }
      else if (!(content instanceof EditableContentProvider) || !this.isEditable())
      {
         return;
      }

      this.showOverflowMenu();
   }

   private void setChartShown(boolean enabled)
   {
      this.chartShown = enabled;

      this.updateChartVisibility();
   }

   private void updateChartVisibility()
   {
      int visibility;

      // The chart and the item picker share the screen: showing the chart hides the picker, hiding
      // the chart resets the map view through the subclass.
      visibility = (this.chartShown) ? View.VISIBLE : View.GONE;
      this.chart.setVisibility(visibility);

      // The chart icon switches to its shown variant while the chart is visible and gets null
      // otherwise.
      Integer icon = this.chartShown ? Integer.valueOf(ActionIds.ic_chart_shown) : null;
      this.actionBar.updateImage(ActionIds.ic_chart, icon);

      if (this.chartShown)
         this.itemPicker.setVisibility(View.GONE);
      else
         this.resetMapView();
   }

   /**
    * Restores the item picker state cached for the current content.
    */
   private void restorePickerState()
   {
      ContentProvider content;
      ItemPicker.ItemPickerState pickerState;
      ViewState viewState;

      content = getContent();
      viewState = (ViewState) viewStates.get(content);

      // A content with no cached state passes null, leaving ItemPicker.restore to decide how to
      // reset.
      pickerState = (viewState != null) ? ViewState.getPickerState(viewState) : null;
      this.itemPicker.restore(pickerState);
   }

   /**
    * Shows a popup for checking or unchecking the known areas.
    */
   private void showSelectionMenu()
   {
      LinearLayout rootView;
      TextView titleView;
      CheckBox checkBox;
      View view;
      LayoutInflater inflater;
      Context context;
      int padding;

      inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(Layouts.popup_list, null);

      rootView = view.findViewById(ViewIds.popup_items);
      context = requireContext();

      padding = DensityUtil.dpToPx(context, 4);

      titleView = view.findViewById(ViewIds.popup_title);
      titleView.setPadding(padding, padding, padding, padding);
      titleView.setTextSize(18);
      titleView.setGravity(Gravity.CENTER);
      titleView.setText(StringIds.select_areas_title);

      CompoundButton.OnCheckedChangeListener checkedChangeListener;

      // One listener serves every checkbox; it finds the area through the view tag, and checking
      // also moves the camera to the area through markChecked.
      checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton switchButton, boolean enabled)
         {
            Object tag;

            tag = switchButton.getTag();
            if (tag instanceof AreaPlace)
            {
               AreaPlace area = (AreaPlace) tag;
               if (enabled)
               {
                  checkSelection(BaseMapFragment.this, area);
               }
               else
               {
                  uncheckSelection(BaseMapFragment.this, area);
               }
            }
         }
      };

      // Lists every area in the shared selection map, including areas of earlier content; the
      // order follows HashMap iteration and is not defined.
      Set /*<AreaPlace>*/ items = selectionMap.keySet();
      if (!items.isEmpty())
      {
         for (Iterator it = items.iterator(); it.hasNext();)
         {
            AreaPlace area = (AreaPlace) it.next();

            checkBox = new CheckBox(context);
            checkBox.setPadding(padding, padding, padding, padding);
            checkBox.setTextSize(18);

            checkBox.setText(area.getLabel());
            checkBox.setTag(area);

            Boolean isChecked =
               (Boolean) selectionMap.get(area);
            // The stored state is set before the listener is attached, so filling the list does
            // not count as user toggles; an area the subclass rejects is shown but disabled.
            checkBox.setChecked(isChecked != null && (isChecked));
            checkBox.setEnabled(this.isItemEnabled(area));

            checkBox.setOnCheckedChangeListener(checkedChangeListener);

            rootView.addView(checkBox);
         }
      }
      else
      {
         TextView noItemsView;

         noItemsView = new TextView(context);
         noItemsView.setPadding(padding, padding, padding, padding);
         noItemsView.setTextSize(18);
         noItemsView.setGravity(Gravity.CENTER);
         noItemsView.setText(StringIds.no_areas);

         rootView.addView(noItemsView);
      }

      this.actionBar.showPopupAt(ActionIds.ic_select_areas, view, false, null);
   }

   /**
    * Shows the popup menu for editable content, including the toggle for the GPS controls.
    */
   private void showOverflowMenu()
   {
      int tag = ViewIds.popup_tag;

      // Two entries: edit, and a label that flips between hide and show according to the current
      // visibility of the GPS controls.
      int[] items = new int[]
         {
               StringIds.menu_edit, (this.gpsControls.getVisibility() == View.VISIBLE) ? StringIds.menu_hide_gps
                  : StringIds.menu_show_gps
         };

      View.OnClickListener listener = new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Entries carry their string id as tag; the actions apply only while the content is
            // editable, but the popup is dismissed in every case.
            Object item = view.getTag();
            ContentProvider content = getContent();
            if (item instanceof Integer && content instanceof EditableContentProvider)
            {
               int action = (Integer) item;
               if (action == StringIds.menu_edit)
               {
                  host.onRouteAction("c4w.505", (EditableContentProvider) content);
               }
               else if (action == StringIds.menu_show_gps)
               {
                  gpsControls.setVisibility(View.VISIBLE);
               }
               else if (action == StringIds.menu_hide_gps)
               {
                  gpsControls.setVisibility(View.GONE);
               }
            }

            // The popup window is stored on each entry view under the popup_tag key passed to
            // showListPopup below.
            Object window = view.getTag(tag);
            if (window instanceof PopupWindow)
            {
               ((PopupWindow) window).dismiss();
            }
         }
      };

      this.actionBar.showListPopup(ActionIds.ic_edit_menu, items, listener, ColorIds.popup_color,
         ActionIds.popup_background, ColorIds.popup_color, false, tag);
   }

   /**
    * Shows the popup with the radio group, after the subclass has prepared it.
    */
   private void showAddMenu()
   {
      View view;
      LayoutInflater inflater;

      RadioGroup groupView;

      inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(Layouts.popup_radio, null);

      groupView = view.findViewById(ViewIds.radio_group);

      // The subclass fills the radio popup before it is shown; the popup is keyed by popup_tag and
      // bound to the radio group.
      this.addHeader(view);

      this.actionBar.showPopupAt(ActionIds.ic_add_menu, view, false, ViewIds.popup_tag, groupView);
   }

   /**
    * Shows an item picker or a message describing the missing items associated with
    * the current track or waypoint.
    *
    * @param validItems
    *       the items to offer; the current content is left out
    * @param forward
    *       whether to pass the current zooming target to the picker
    */
   void showItemPicker(Collection /*<ContentProvider>*/ validItems, boolean forward)
   {
      // Works on a copy so the caller's collection is left unchanged, and removes the current
      // content so the picker never offers what is already shown.
      validItems = new HashSet /*<ContentProvider>*/ (validItems);
      validItems.remove(this.getContent());
      if (!validItems.isEmpty())
      {
         List /*<ContentProvider>*/ sortedItems;

         sortedItems = new ArrayList /*<ContentProvider>*/ (validItems);
         // Items are sorted by label with C4wApp.LabelComparator.
         Collections.sort(sortedItems, new C4wApp.LabelComparator());

         // Hides the chart first, since the chart and the picker exclude each other; forward hands
         // the current camera to the picker, which may pass a target back through onConfirm.
         this.setChartShown(false);
         this.itemPicker.showItems(sortedItems, (forward) ? this.currentViewState()
            : null);
      }
      else
      {
         // With nothing left to offer, a popup with a message is shown at the related action
         // instead of the picker.
         Context context;
         View view;
         LayoutInflater inflater;

         LinearLayout rootView;
         TextView titleView;

         inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         view = inflater.inflate(Layouts.popup_list, null);

         rootView = view.findViewById(ViewIds.popup_items);

         titleView = view.findViewById(ViewIds.popup_title);
         context = requireContext();

         int padding = DensityUtil.dpToPx(context, 4);

         titleView.setPadding(padding, padding, padding, padding);
         titleView.setTextSize(18);
         titleView.setGravity(Gravity.CENTER);
         titleView.setText(StringIds.related_title);

         TextView pickerView;

         pickerView = new TextView(context);

         pickerView.setPadding(padding, padding, padding, padding);
         pickerView.setTextSize(18);
         pickerView.setGravity(Gravity.CENTER);
         pickerView.setText(StringIds.no_related_items);
         rootView.addView(pickerView);

         this.actionBar.showPopupAt(ActionIds.ic_related, view, false, null);
      }
   }

   /**
    * Deliberately empty and final, so double taps on the chart have no effect in any subclass.
    */
   @Override
   public final void onDoubleTap()
   {
   }

   @Override
   public void onItemInfo(ContentProvider content)
   {
      // Switches the fragment to the chosen item, then closes the picker.
      this.setContent(content);

      this.itemPicker.setVisibility(View.GONE);
   }

   @Override
   public void onItemEdit(ContentProvider content)
   {
      this.host.onShowRoute("c4w.111", content);
   }

   @Override
   protected final void onContentCleared()
   {
      // Saves camera, chart flag, action bar scroll index and picker state under the current
      // content in the static cache; the ViewState constructor also records whether the GPS
      // controls are shown for editing. ViewState is an inner class, so each stored entry keeps a
      // reference to the fragment that created it.
      ViewState viewState = new ViewState(this.currentViewState(),
         new ScrollState(this.chartShown, this.actionBar.getNqwSmFirstVisibleIndex()),
         this.itemPicker.saveState());
      viewStates.put(this.getContent(), viewState);
   }

   @Override
   public void onConfirm(ContentProvider content, ZoomTarget target)
   {
      // Drops the overlays of the confirmed content that are neither on the current content nor
      // notified, then zooms to the target only when the picker returned one.
      this.removeUnselectedOverlays(content);

      if (target != null)
      {
         this.zoomTo(target);
      }
   }

   /**
    * Returns the view and buttons of a list_item layout for the given area on the map.
    *
    * @param area
    *       a AreaPlace
    * @param listener
    *       on-click listener
    * @return
    *       the root view followed by its three buttons
    */
   View[] createItemViews(AreaPlace area, ButtonClickListener listener)
   {
      Context context;
      View view;
      LayoutInflater inflater;

      ImageView addButton;
      ImageView editButton, toggleButton, displayButton, showCommentsButton;
      TextView titleView, subtitleView, routeView, warningView;
      View contentView;

      context = this.requireContext();
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Builds a list row for an area; the returned array holds the root view and the add, toggle
      // and display buttons, in that order.
      view = inflater.inflate(Layouts.list_item, null);

      titleView = view.findViewById(ViewIds.item_title);
      subtitleView = view.findViewById(ViewIds.item_subtitle);
      routeView = view.findViewById(ViewIds.item_routes);
      warningView = view.findViewById(ViewIds.item_warning);

      contentView = view.findViewById(ViewIds.item_buttons);
      addButton = view.findViewById(ViewIds.item_add);
      toggleButton = view.findViewById(ViewIds.item_toggle);
      displayButton = view.findViewById(ViewIds.item_display);
      editButton = view.findViewById(ViewIds.item_edit);
      showCommentsButton = view.findViewById(ViewIds.item_comments);

      // All three buttons share the listener, which dispatches on the action id stored in each
      // button's tag.
      addButton.setOnClickListener(listener);
      toggleButton.setOnClickListener(listener);
      displayButton.setOnClickListener(listener);

      titleView.setText(StringIds.area_title);
      titleView.setBackgroundResource(ColorIds.title_background);
      subtitleView.setText(area.getLabel());

      addButton.setTag(ActionIds.ic_add_place);
      addButton.setImageResource(ActionIds.ic_add_place);

      // The toggle's tag records the current state, and the listener reads it the other way round:
      // an unchecked icon checks the area on click.
      if (this.isChecked(area))
      {
         toggleButton.setTag(ActionIds.ic_checked);
         toggleButton.setImageResource(ActionIds.ic_checked);
      }
      else
      {
         toggleButton.setTag(ActionIds.ic_unchecked);
         toggleButton.setImageResource(ActionIds.ic_unchecked);
      }

      // The comments action matches no branch of ButtonClickListener.onClick, so for an area it
      // only reaches the subclass's onButtonClick.
      displayButton.setTag(ActionIds.ic_comments);
      displayButton.setImageResource(ActionIds.ic_comments);

      routeView.setVisibility(View.GONE);
      warningView.setVisibility(View.GONE);
      editButton.setVisibility(View.GONE);
      showCommentsButton.setVisibility(View.GONE);

      contentView.setVisibility(View.VISIBLE);

      return new View[]{view, addButton, toggleButton, displayButton};
   }

   /**
    * Returns the view and buttons of a list_item layout for the given overlay on the current map.
    *
    * @param item
    *       a PointPlace
    * @param listener
    *       on-click listener or null
    * @return
    *       the root view followed by its five buttons
    */
   final View[] createOverlayViews(PointPlace item, ButtonClickListener listener)
   {
      Context context;
      ImageView addButton;
      ImageView editButton, toggleButton, displayButton;
      View view;
      LayoutInflater inflater;
      TextView routeView, warningView;
      int imageId;

      TextView titleView, subtitleView;
      View contentView;
      context = this.requireContext();
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Builds a list row for a point; without a listener only the hint is shown, with one the
      // action buttons appear and the hint is hidden.
      view = inflater.inflate(Layouts.list_item, null);

      titleView = view.findViewById(ViewIds.item_title);
      subtitleView = view.findViewById(ViewIds.item_subtitle);
      routeView = view.findViewById(ViewIds.item_routes);
      warningView = view.findViewById(ViewIds.item_warning);

      contentView = view.findViewById(ViewIds.item_buttons);
      addButton = view.findViewById(ViewIds.item_add);
      toggleButton = view.findViewById(ViewIds.item_toggle);
      displayButton = view.findViewById(ViewIds.item_display);
      editButton = view.findViewById(ViewIds.item_edit);

      ImageView showCommentsButton;

      showCommentsButton = view.findViewById(ViewIds.item_comments);
      imageId = item.getPinResId();

      // Notified places get the selected colour behind their title, matching the selected marker
      // colour in OverlayHolder.
      titleView.setBackgroundResource((this.notifiedItems.contains(item)) ? ColorIds.selected
         : ColorIds.title_background);
      titleView.setText(imageId);
      routeView.setText(this.getString(StringIds.route_count, C4wApp.getRoutesContaining(item)
         .size()));

      ContentProvider content = this.getContent();
      // Chooses the special hint on an editable map with editable content and for area-linked or
      // intersection points, and the plain hint otherwise.
      if (content instanceof EditableContentProvider && this.isEditable()
         || PlaceType.POI2AOI.equals(item.getType()) || PlaceType.INTERSECTION.equals(item.getType())
         || item.isIntersection())
      {
         warningView.setText(StringIds.item_hint_special);
      }
      else
      {
         warningView.setText(StringIds.item_hint);
      }

      if (listener != null)
      {
         // Registers add, toggle, display and edit as buttons zero to three, which updateButtons
         // reassigns once route editing starts; the comments button is not among them.
         ButtonClickListener.setButtons(listener, new ImageView[]
            {
                  addButton, toggleButton, displayButton, editButton
            });

         addButton.setOnClickListener(listener);
         showCommentsButton.setOnClickListener(listener);

         addButton.setTag(ActionIds.ic_add_place);
         addButton.setImageResource(ActionIds.ic_add_place);

         AreaPlace area = item.getArea();
         // The toggle is only offered for points linked to an area and reflects that area's stored
         // checked state.
         if (area != null)
         {
            if (this.isChecked(area))
            {
               toggleButton.setTag(ActionIds.ic_checked);
               toggleButton.setImageResource(ActionIds.ic_checked);
            }
            else
            {
               toggleButton.setTag(ActionIds.ic_unchecked);
               toggleButton.setImageResource(ActionIds.ic_unchecked);
            }
            toggleButton.setOnClickListener(listener);
         }
         else
         {
            toggleButton.setVisibility(View.GONE);
         }

         // The routes button only appears for points on more than one route, where it opens a
         // picker of those routes.
         if (C4wApp.getRoutesContaining(item)
            .size() > 1)
         {
            displayButton.setTag(ActionIds.ic_routes);
            displayButton.setImageResource(ActionIds.ic_routes);
            displayButton.setOnClickListener(listener);
         }
         else
         {
            displayButton.setVisibility(View.GONE);
         }

         if (PlaceType.INTERSECTION.equals(item.getType()))
         {
            addButton.setVisibility(View.GONE);
         }
         // On an editable map the edit button reads edit when the point is already on the content
         // and add to route when it is not.
         if (content instanceof EditableContentProvider && this.isEditable())
         {
            if (content.containsPoint(item))
            {
               editButton.setImageResource(ActionIds.ic_route_edit);
               editButton.setTag(ActionIds.ic_route_edit);
            }
            else
            {
               editButton.setImageResource(ActionIds.ic_add_to_route);
               editButton.setTag(ActionIds.ic_add_to_route);
            }
            editButton.setOnClickListener(listener);
         }
         else
         {
            editButton.setVisibility(View.GONE);
         }

         showCommentsButton.setTag(ActionIds.ic_comments);
         showCommentsButton.setImageResource(ActionIds.ic_comments);

         warningView.setVisibility(View.GONE);
         contentView.setVisibility(View.VISIBLE);
      }
      else
      {
         contentView.setVisibility(View.GONE);
         warningView.setVisibility(View.VISIBLE);
      }
      subtitleView.setText(item.getLabel());

      return new View[]{view, addButton, toggleButton, displayButton, editButton, showCommentsButton};
   }

   /**
    * Brings the overlays in line with the current content's points, leaving overlays of points
    * outside the content as they are; the key set is copied before any overlay is added.
    */
   final void syncOverlays()
   {
      HashSet /*<PointPlace>*/ overlayItems;
      ArrayList /*<PointPlace>*/ points;
      ContentProvider content;

      content = this.getContent();
      if (content != null)
      {
         overlayItems = new HashSet /*<PointPlace>*/ (
         this.overlayByItem.keySet());
         points = content.getPoints();
         for (Iterator it = points.iterator(); it.hasNext();)
         {
            PointPlace item = (PointPlace) it.next();
            // Points that already have an overlay go to refreshOverlay; the rest get a new one.
            if (overlayItems.contains(item))
            {
               this.refreshOverlay(item);
            }
            else
            {
               this.addOverlay(item);
            }
         }
      }
   }

   /**
    * Adds a non-existing overlay on the current map.
    *
    * @param item
    *       PointPlace
    */
   final void addOverlay(PointPlace item)
   {
      // Replaces any holder already stored for the item; OverlayHolder's constructor computes its
      // selected and in-route state at creation.
      OverlayHolder holder = this.createOverlay(item);
      this.overlayByItem.put(item, holder);
   }

   /**
    * Returns an existing overlay for given point.
    *
    * @param item
    *       a PointPlace
    * @return
    *       OverlayHolder
    */
   final OverlayHolder getOverlay(PointPlace item)
   {
      return (OverlayHolder) this.overlayByItem.get(item);
   }

   /**
    * Removes an overlay with given point from the current map.
    *
    * @param item
    *       a PointPlace
    * @return
    *       the removed OverlayHolder or null
    */
   OverlayHolder removeOverlay(PointPlace item)
   {
      // Only forgets the holder here; the method is not final, so a subclass can override it.
      return (OverlayHolder) this.overlayByItem.remove(item);
   }

   /**
    * Clears all overlays from the map.
    */
   final void clearOverlays()
   {
      // Iterates a copy because removeOverlay, which a subclass can override, deletes from the
      // map; the final clear removes whatever is left.
      for (Iterator it = new HashSet /*<PointPlace>*/ (this.overlayByItem.keySet()).iterator(); it.hasNext();)
      {
         PointPlace key = (PointPlace) it.next();
         this.removeOverlay(key);
      }

      this.overlayByItem.clear();
   }

   @Override
   public void onSelectionChanged(ContentProvider oldContent, ContentProvider newContent,
      boolean initialSetting)
   {
      // Called when the picker selection moves from oldContent to newContent; old overlays go
      // first so points shared with the new selection are added again below.
      this.removeUnselectedOverlays(oldContent);
      if (newContent != null)
      {
         for (Iterator it = newContent.getPoints()
            .iterator(); it.hasNext();)
         {
            PointPlace item = (PointPlace) it.next();
            // Only points without an overlay are added, so overlays of the current content and of
            // notified places are kept as they are.
            if (this.overlayByItem.get(item) == null)
            {
               this.addOverlay(item);
            }
         }
         if (newContent instanceof Track)
         {
            this.setTrackSummary(
               C4wApp.getAssignment((Track) newContent));
         }
         // The camera only follows the selection on its first setting; later changes keep the
         // user's view.
         if (initialSetting)
         {
            this.zoomToBounds(newContent);
         }
      }
   }

   /**
    * Keeps overlays of points on the current content or notified and removes the rest of the
    * deselected content's points; the track summary is cleared in every case, also for null
    * content.
    */
   private void removeUnselectedOverlays(ContentProvider deselectedContent)
   {
      if (deselectedContent != null)
      {
         ContentProvider currentContent = this.getContent();
         Collection /*<PointPlace>*/ points = deselectedContent.getPoints();

         for (Iterator pois =
            points.iterator(); pois.hasNext();)
         {
            PointPlace poi = (PointPlace) pois.next();
            if (currentContent != null && currentContent.containsPoint(poi)
               || this.notifiedItems.contains(poi))
            {
               continue;
            }

            this.removeOverlay(poi);
         }
      }
      this.setTrackSummary(null);
   }

   @Override
   public void onSelect(ChartView.DataPoint point)
   {
      // Chart selections are ignored while the fragment is inactive.
      if (this.isActive())
      {
         this.showSummary(point);
      }
   }

   @Override
   protected void updateChart()
   {
      ContentProvider content;
      Assignment summary;

      if (this.isShowing())
      {
         content = getContent();
         // Only a Track with an assignment has chart data; any other content, or a track without
         // one, shows the no-data message.
         summary = (content instanceof Track) ? C4wApp.getAssignment((Track) content)
            : null;
         if (summary != null)
         {
            this.chart.setChartData(summary, true);
         }
         else
         {
            this.chart.setMessage(StringIds.chart_no_data);
         }
         this.updateTrackSummary();
      }
   }

   /**
    * Passes the summary of the current track to the map.
    */
   private void updateTrackSummary()
   {
      if (!this.isActive())
      {
         return;
      }

      // Sets the subclass's track info to the current Track's assignment, or to null for any other
      // content.
      ContentProvider content = this.getContent();

      Assignment summary = null;

      if (content instanceof Track)
      {
         summary = C4wApp.getAssignment((Track) content);
      }

      this.setTrackInfo(summary);
   }

   private void markChecked(AreaPlace area)
   {
      // Stores the checked state before calling the subclass, then moves the camera to the area's
      // bounds; unchecking leaves the camera in place.
      selectionMap.put(area, Boolean.TRUE);
      this.onItemSelected(area);
      this.showBounds(area.bounds);
   }

   private void putSelection(AreaPlace area, boolean checked)
   {
      // Only unknown areas are inserted, so an area the user already toggled keeps its value; a
      // notified area first added as false by loadContent stays false when refreshOverlaySelection
      // passes true.
      Object known = selectionMap.get(area);
      if (known == null)
      {
         selectionMap.put(area, checked);
         // While inactive the state is only stored; applySelections draws it on the next refresh.
         if (this.active)
         {
            this.showAreaSelection(area, checked);
         }
      }
   }

   private void markUnchecked(AreaPlace area)
   {
      selectionMap.put(area, Boolean.FALSE);
      this.onItemUnselected(area);
   }

   /**
    * Static accessors used by the inner classes; they return the live fields, not copies.
    */
   static C4wGpsControls getGpsControls(BaseMapFragment fragment)
   {
      return fragment.gpsControls;
   }

   static HashSet getNotifiedItems(BaseMapFragment fragment)
   {
      return fragment.notifiedItems;
   }

   static void uncheckSelection(BaseMapFragment fragment, AreaPlace area)
   {
      fragment.markUnchecked(area);
   }

   static void checkSelection(BaseMapFragment fragment, AreaPlace area)
   {
      fragment.markChecked(area);
   }

   /**
    * Updates the overlays after the selection or the notified places changed.
    */
   final void refreshOverlaySelection()
   {
      ContentProvider selectedPicker, selectedContent;

      // Iterates a snapshot because removeOverlay deletes from the live map during the loop.
      HashMap /*<PointPlace,OverlayHolder>*/ oldMap = new HashMap /*<PointPlace,OverlayHolder>*/ (this.overlayByItem);

      selectedContent = getContent();
      // The picker can be null after onDestroyView, in which case only the current content keeps a
      // dropped notified overlay.
      selectedPicker = (this.itemPicker != null) ? this.itemPicker.getSelected() : null;

      for (Iterator items = oldMap.keySet()
         .iterator(); items.hasNext();)
      {
         PointPlace item = (PointPlace) items.next();
         OverlayHolder holder = (OverlayHolder) this.overlayByItem.get(item);
         // Only overlays marked as notified that are no longer notified are revisited. Those still
         // on the current content or on the picker's selection go to refreshOverlay; the rest are
         // removed.
         if (holder != null && holder.isSelected() && !this.notifiedItems.contains(item))
         {
            if (selectedContent != null && selectedContent.containsPoint(item)
               || selectedPicker != null && selectedPicker.containsPoint(item))
            {
               this.refreshOverlay(item);
            }
            else
            {
               this.removeOverlay(item);
            }
         }
      }
      // Second pass: notified points without an overlay get one, and notified areas are inserted
      // as checked unless already known.
      for (Iterator pois = this.notifiedItems.iterator(); pois.hasNext();)
      {
         Place key = (Place) pois.next();

         if (key instanceof PointPlace)
         {
            PointPlace item = (PointPlace) key;
            OverlayHolder holder = (OverlayHolder) this.overlayByItem.get(item);
            if (holder != null)
            {
               // An overlay created before its place became notified still has selected false, so
               // it is passed to refreshOverlay.
               if (!holder.isSelected())
               {
                  this.refreshOverlay(item);
               }

               continue;
            }

            this.addOverlay(item);

         }
         else if (key instanceof AreaPlace)
         {
            this.putSelection((AreaPlace) key, true);
         }
      }
   }

   boolean isChecked(AreaPlace area)
   {
      // Missing and FALSE entries both count as unchecked.
      return Boolean.TRUE.equals(selectionMap.get(area));
   }

   boolean isActive()
   {
      return this.active;
   }

   /**
    * Reapplies the stored selection of every known area to the map.
    */
   private void applySelections()
   {
      Boolean checked;

      // Redraws every stored area with its state, treating a missing value as unchecked.
      for (Iterator it = selectionMap.keySet()
         .iterator(); it.hasNext();)
      {
         AreaPlace area = (AreaPlace) it.next();
         checked = (Boolean) selectionMap.get(area);
         this.showAreaSelection(area, checked != null && (checked));
      }
   }

   /**
    * Activates or deactivates the current fragment.
    */
   final void setActive(boolean active)
   {
      // The flag is set before refreshItems because refreshItems returns early while the fragment
      // is inactive.
      this.active = active;
      if (active)
      {
         this.refreshItems();
      }
      else
      {
         this.resetOverlays();
      }
   }

   /**
    * Forgets all overlays and resets the map view.
    */
   void resetOverlays()
   {
      // Empties the map without calling removeOverlay for each entry, leaving the map surface to
      // resetMapView.
      this.overlayByItem.clear();
      this.resetMapView();
   }

   void refreshItems()
   {
      if (!this.isActive())
      {
         return;
      }
      // Starts from an empty map and no track info or summary, so nothing from the previous
      // content survives.
      this.clearOverlays();
      this.setTrackInfo(null);
      this.setTrackSummary(null);
      this.resetMapView();

      // Area selections and the content's overlays come before refreshOverlaySelection, so
      // notified points already on the content are refreshed instead of added twice.
      this.applySelections();
      this.syncOverlays();

      this.updateTrackSummary();

      this.refreshOverlaySelection();

      // The picker state and the camera are restored last, after all overlays exist.
      this.restorePickerState();
      this.restoreCachedView();
   }

   /**
    * Sets up the action bar buttons for the current content.
    */
   private void setupActionBar()
   {
      ContentProvider content;
      Integer[] icons;

      // The action bar anchors its popups to the map container and reports item clicks to this
      // fragment.
      this.actionBar.setAnchor(this.mapContainer)
         .setCallbacks(this);

      content = getContent();
      // Four icon sets: nine icons for editable content on an editable map, eight for a Track,
      // five for any other content and only area selection and add without content.
      icons = (this.isEditable() && content instanceof EditableContentProvider) ? new Integer[]
         {
               ActionIds.ic_edit_menu, ActionIds.ic_details, ActionIds.ic_edit,
               ActionIds.ic_open_file, ActionIds.ic_chart, ActionIds.ic_gpx,
               ActionIds.ic_related, ActionIds.ic_select_areas,
               ActionIds.ic_add_menu
         }
            : (content instanceof Track) ? new Integer[]
            {
                  ActionIds.ic_edit_content, ActionIds.ic_details, ActionIds.ic_open_file,
                  ActionIds.ic_chart, ActionIds.ic_gpx, ActionIds.ic_related,
                  ActionIds.ic_select_areas, ActionIds.ic_add_menu
            }
               : (content != null) ? new Integer[]
               {
                     ActionIds.ic_edit_content, ActionIds.ic_details, ActionIds.ic_open_file,
                     ActionIds.ic_select_areas, ActionIds.ic_add_menu
               }
                  : new Integer[]{ActionIds.ic_select_areas, ActionIds.ic_add_menu};

      // Opening the file needs an existing content file, and the gpx action a Track whose gpx file
      // exists.
      this.actionBar.setIcons(icons)
         .addImageItem(ActionIds.ic_chart, null)
         .setItemEnabled(ActionIds.ic_open_file, content != null && content.getFile()
            .exists())
         .setItemEnabled(ActionIds.ic_gpx, content instanceof Track
            && ((Track) content).getGpxFile()
            .exists());

      this.updateChartVisibility();

      ViewState viewState = (ViewState) viewStates.get(content);
      if (viewState != null)
      {
         // Restores the action bar scroll position saved by onContentCleared for this content.
         this.actionBar.setFirstVisibleIndex(ScrollState.getScrollPosition(ViewState.getMapState(viewState)));
      }
   }

   /**
    * Holds the overlay of a place together with its selection and route state.
    */
   abstract class OverlayHolder
   {
      /**
       * selected means notified, inRoute means on the current content; both are fixed when refresh
       * runs.
       */
      private boolean selected, inRoute;

      final PointPlace item;

      /**
       * Creates a new OverlayHolder object for the given place.
       *
       * @param item
       *       PointPlace
       */
      OverlayHolder(PointPlace item)
      {
         this.item = item;

         // Computes both flags at creation, so a holder reflects the notified set and content of
         // that moment until refreshed.
         this.refresh();
      }

      boolean isInRoute()
      {
         return this.inRoute;
      }

      boolean isSelected()
      {
         return this.selected;
      }

      /**
       * Selected takes precedence: a notified point on the route gets the selected colour, and a
       * point on the route that is not notified gets the in-route colour.
       */
      int getMarkerColor()
      {
         int color;

         color = ColorIds.marker_default;
         if (this.isSelected())
         {
            color = ColorIds.selected;
         }
         else if (this.isInRoute())
         {
            color = ColorIds.in_route;
         }

         return color;
      }

      void refresh()
      {
         ContentProvider current;

         current = getContent();
         // Reads the live notified set through the static accessor, so later notifications only
         // show after another refresh.
         this.selected = getNotifiedItems(BaseMapFragment.this).contains(this.item);
         this.inRoute = current != null && current.containsPoint(this.item);
      }
   }

   final Bitmap renderMarkerBitmap(OverlayHolder holder)
   {
      ContentProvider content;
      String label;

      content = this.getContent();
      // Points on the route are labelled with their 1-based position, so the third point of the
      // content shows 3; other points get the default label string.
      label = (holder.isInRoute() && content != null) ? Integer.toString(content.getPoints()
         .indexOf(holder.item) + 1) : this.getString(StringIds.marker_default_label);

      LayoutInflater inflater = (LayoutInflater) this.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View markerView = inflater.inflate(Layouts.map_marker, null);

      ImageView markerImage = markerView.findViewById(ViewIds.marker_image);
      markerImage.setImageResource(holder.item.getMarkerResId());

      TextView markerTitle = markerView.findViewById(ViewIds.marker_label);

      ConstraintLayout markerContainer = markerView.findViewById(ViewIds.marker_background);
      // The background colour comes from getMarkerColor, so markers follow the holder's selected
      // and in-route state.
      markerContainer.setBackgroundColor(ContextCompat.getColor(this.requireContext(), holder.getMarkerColor()));
      markerTitle.setText(label);

      // The shared renderer lays out the inflated view and turns it into a bitmap; it must exist,
      // which restoreContent ensures.
      bitmapRenderer.layoutView(markerView);
      return bitmapRenderer.toBitmap();
   }

   /**
    * Returns a bitmap describing the given chart point.
    *
    * @param item
    *       a DataPoint object
    * @return
    *       a Bitmap object
    */
   final Bitmap renderSummaryBitmap(ChartView.DataPoint item)
   {
      View summaryView;
      LayoutInflater inflater;

      TextView x_view, y_view;

      inflater = (LayoutInflater) this.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      summaryView = inflater.inflate(Layouts.chart_summary, null);

      x_view = summaryView.findViewById(ViewIds.summary_x);
      y_view = summaryView.findViewById(ViewIds.summary_y);

      x_view.setText(this.getString(StringIds.summary_x_format, item.getX()));

      // A point without a y value shows the no-value string instead of the format.
      if (item.getY() != null)
      {
         y_view.setText(this.getString(StringIds.summary_y_format, item.getY()));
      }
      else
      {
         y_view.setText(this.getString(StringIds.summary_no_y));
      }

      this.bitmapRenderer.layoutView(summaryView);

      return this.bitmapRenderer.toBitmap();
   }

   /**
    * Camera position used by the view cache and the item picker: a zoom level and the centre of a
    * bounding box, built with a null elevation.
    */
   public static class ZoomTarget
   {
      private final float zoom;
      private final ElevationPoint center;

      ZoomTarget(float zoom, BoundingBox bounds)
      {
         this.zoom = zoom;
         this.center = new ElevationPoint(bounds.centerLat(), bounds.centerLon(), null);
      }

      ElevationPoint getCenter()
      {
         return this.center;
      }

      float getZoom()
      {
         return this.zoom;
      }
   }

   /**
    * Snapshot of one content's map screen, stored in the static viewStates map by
    * onContentCleared.
    */
   private class ViewState
   {
      private final ZoomTarget zoomTarget;
      private final ScrollState mapState;
      private final ItemPicker.ItemPickerState pickerState;
      private final boolean editing;

      private ViewState(ZoomTarget zoomTarget, ScrollState mapState, ItemPicker.ItemPickerState pickerState)
      {
         this.zoomTarget = zoomTarget;
         this.mapState = mapState;
         this.pickerState = pickerState;

         // The editing flag is true only for editable content on an editable map while the GPS
         // controls are visible; updateView uses it to show the controls again.
         this.editing = BaseMapFragment.this.isEditable() && BaseMapFragment.this.getContent() instanceof EditableContentProvider && getGpsControls(BaseMapFragment.this).getVisibility() == View.VISIBLE;
      }

      static ZoomTarget getZoomTarget(ViewState param)
      {
         return param.zoomTarget;
      }

      static boolean isEditing(ViewState param)
      {
         return param.editing;
      }

      static ItemPicker.ItemPickerState getPickerState(ViewState param)
      {
         return param.pickerState;
      }

      static ScrollState getMapState(ViewState param)
      {
         return param.mapState;
      }
   }

   /**
    * Chart flag and action bar scroll index saved as part of a ViewState.
    */
   private static class ScrollState
   {
      private final boolean chartShown;
      private final int scrollPosition;

      private ScrollState(boolean chartShown, int scrollPosition)
      {
         this.chartShown = chartShown;
         this.scrollPosition = scrollPosition;
      }

      static boolean isChartShown(ScrollState scrollState)
      {
         return scrollState.chartShown;
      }

      static int getScrollPosition(ScrollState param)
      {
         return param.scrollPosition;
      }
   }

   /** Defines a generic class for buttons which trigger display changes on the current map. */
   abstract class ButtonClickListener implements View.OnClickListener
   {
      final Place target;

      /**
       * Set only by createOverlayViews as add, toggle, display and edit; null for area rows, which
       * disables updateButtons.
       */
      private ImageView[] buttons;

      /**
       * Creates a new ButtonClickListener object.
       *
       * @param target
       *       the place the buttons act on
       */
      ButtonClickListener(Place target)
      {
         this.target = target;
      }

      /**
       * Sets the buttons whose icons are switched when editing the route.
       *
       * @param buttons
       *       an array of ImageView items or null
       */
      static void setButtons(ButtonClickListener buttonListener, ImageView[] buttons)
      {
         buttonListener.buttons = buttons;
      }

      /** Updates the icon and function of the connected buttons. */
      private void updateButtons()
      {
         ImageView button;
         ContentProvider content;
         ArrayList /*<PointPlace>*/ selectedPois;
         int poiIndex;

         if (this.buttons == null)
         {
            return;
         }

         // The first button is only shown for user places
         button = this.buttons[0];
         if (this.target instanceof UserPlace)
         {
            button.setTag(ActionIds.ic_location);
            button.setImageResource(ActionIds.ic_location);

            button.setVisibility(View.VISIBLE);
         }
         else
         {
            button.setVisibility(View.GONE);
         }

         content = BaseMapFragment.this.getContent();
         selectedPois = (content != null) ? content.getPoints() : new ArrayList /*<PointPlace>*/  ();

         // Position of the target in the current route, or -1 when it is absent or there is no
         // content.
         poiIndex = (content != null) ? selectedPois.indexOf((PointPlace) this.target) : -1;

         button = this.buttons[1];
         button.setTag(ActionIds.ic_move_up);
         button.setImageResource(ActionIds.ic_move_up);
         // Moving up needs a predecessor; in [P, Q, R] it is enabled for Q and R but not for P.
         button.setEnabled(poiIndex > 0);

         button = this.buttons[2];
         button.setTag(ActionIds.ic_move_down);
         button.setImageResource(ActionIds.ic_move_down);
         // Moving down needs a successor; in [P, Q, R] index 2 fails 2 < 2, so R cannot move down,
         // and a target that is absent gets -1 and both moves stay disabled.
         button.setEnabled(poiIndex >= 0 && poiIndex < selectedPois.size() - 1);

         button = this.buttons[3];
         button.setTag(ActionIds.ic_remove_from_route);
         button.setImageResource(ActionIds.ic_remove_from_route);

         // The move buttons reuse the toggle and routes buttons, which stay hidden and unwired for a
         // point without an area or on a single route.
         for (int i = 1; i < this.buttons.length; i++)
         {
            this.buttons[i].setVisibility(View.VISIBLE);
            this.buttons[i].setOnClickListener(this);
         }
      }

      @Override
      public final void onClick(View view)
      {
         Object tag = view.getTag();
         if (tag instanceof Integer)
         {
            PointPlace poi;
            AreaPlace checkedArea;
            // The clicked button's tag holds the action id set when the row was built or switched
            // by updateButtons.
            int action = (Integer) tag;
            if (action == ActionIds.ic_add_place)
            {
               // An area-linked point opens its area instead of the point, and nothing opens when
               // the point has no area.
               if (PlaceType.POI2AOI.equals(target.getType()))
               {
                  AreaPlace area;
                  if (target instanceof PointPlace)
                  {
                     area = ((PointPlace) target).getArea();

                     if (area != null)
                     {
                        host.onShowPlace("c4w.112", area, getContent());
                     }
                  }
                  else
                  {
                     host.onShowPlace("c4w.112", target, getContent());
                  }
               }
               else
                  host.onShowPlace("c4w.112", target, getContent());
            }
            else if (action == ActionIds.ic_unchecked || action == ActionIds.ic_checked)
            {
               checkedArea = null;
               if (target instanceof AreaPlace)
               {
                  checkedArea = (AreaPlace) target;
               }
               else if (PlaceType.POI2AOI.equals(target.getType()))
               {
                  if (target instanceof PointPlace)
                  {
                     checkedArea = ((PointPlace) target).getArea();
                  }
               }

               // The tag holds the current icon, so an unchecked icon checks the area and a
               // checked one unchecks it.
               if (checkedArea != null)
               {
                  if (action == ActionIds.ic_unchecked)
                  {
                     checkSelection(BaseMapFragment.this, checkedArea);
                  }
                  else if (action == ActionIds.ic_checked)
                  {
                     uncheckSelection(BaseMapFragment.this, checkedArea);
                  }
               }
            }
            else if (action == ActionIds.ic_location && target instanceof UserPlace)
            {
               host.onPlaceAction("c4w.504", (UserPlace) target);
            }
            else if (action == ActionIds.ic_routes)
            {
               showItemPicker(C4wApp.getRoutesContaining(this.target), true);
            }
            else if (target instanceof PointPlace)
            {
               ContentProvider content = getContent();
               // Route edits are only accepted for editable content on an editable map.
               if (content instanceof EditableContentProvider && isEditable())
               {
                  if (action == ActionIds.ic_route_edit || action == ActionIds.ic_add_to_route
                     || action == ActionIds.ic_remove_from_route
                     || action == ActionIds.ic_move_up || action == ActionIds.ic_move_down)
                  {
                     poi = (PointPlace) this.target;

                     EditableContentProvider depot;
                     depot = (EditableContentProvider) content;
                     // Switching the row into edit mode returns early, so onButtonClick is not
                     // called for this click.
                     if (action == ActionIds.ic_route_edit && this.buttons != null)
                     {
                        this.updateButtons();
                        return;
                     }
                     else if (action == ActionIds.ic_add_to_route)
                     {
                        depot.setInRoute(poi, true);
                     }
                     else if (action == ActionIds.ic_remove_from_route)
                     {
                        depot.setInRoute(poi, false);
                        // Removing a user place from the route also passes the place to the host
                        // for a follow-up action.
                        if (this.target instanceof UserPlace)
                        {
                           BaseMapFragment.this.host.onPlaceAction("c4w.513",
                              (UserPlace) this.target);
                        }
                     }
                     else if (action == ActionIds.ic_move_up)
                     {
                        depot.moveUp(poi);
                     }
                     else
                     {
                        depot.moveDown(poi);
                     }

                     // After each change the host is told about the edited content and an activity
                     // event is posted for it.
                     host.onRouteAction("c4w.507", depot);
                     AppEvents.postActivity(depot);
                  }
               }
            }
         }
         // Every click that does not switch a row into edit mode reaches the subclass here, after
         // the shared handling.
         this.onButtonClick(view);
      }

      /**
       * Subclass hook for row clicks, called after the shared actions above.
       */
      abstract void onButtonClick(View view);
   }
}
