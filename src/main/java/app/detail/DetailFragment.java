/*
 * Shows the details of one content item, a track or a place, as sections for title, HTML
 * description, chart, photos, waypoints and downloads, each under a label managed by a
 * LabelSelector. loadContent starts background loads for track data and the photo gallery, and
 * updateView rebuilds every section from the current content. EventBus handlers then refresh
 * single sections when distances, download progress, gallery results or GPS data change. Clicks go
 * to the host, directly or through a popup menu for editable content, and label selection per
 * content is kept in a static map.
 */
package app.detail;

import app.collect.CursorList;
import app.collect.NodeList;
import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;
import download.DownloadItem;
import app.downloads.DownloadSorter;
import app.gps.Assignment;
import location.DistanceTracker;
import app.place.Place;
import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.tasks.DownloadTask;
import app.util.DensityUtil;
import app.util.HtmlUtils;
import app.util.PopupUtils;
import app.viewer.GalleryFragment;
import chart.ChartView;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.views.C4wChart;
import com.quanovio.coded4walking.views.C4wCustomLabel;
import com.quanovio.coded4walking.views.C4wDownloadableView;
import com.quanovio.coded4walking.views.C4wPoiCollectionView;
import com.quanovio.coded4walking.views.LabelSelector;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends EventBusFragment implements View.OnClickListener, ChartView.ChartListener, HtmlUtils.LinkResolver {
    /**
     * Maps each ContentProvider to the LabelSelector state saved in onContentCleared. Being
     * static, it outlives this fragment instance; updateView restores from it and gets null for
     * content never saved.
     */
    private static final HashMap selectionCache = new HashMap();
    private TypedValue selectableBackground;
    private TextView titleView;
    private TextView descriptionView;
    private LinearLayout waypointsContainer;
    private LinearLayout tracksContainer;
    private LinearLayout photoContainer;
    private C4wPoiCollectionView poiCollectionView;
    private C4wChart chartView;
    private ImageView actionButton;
    private ImageView menuButton;
    private C4wCustomLabel chartLabel;
    private C4wCustomLabel tracksLabel;
    private C4wCustomLabel photosLabel;
    private C4wCustomLabel waypointsLabel;
    private LabelSelector labelController;

    /**
     * Only the provider's key goes into the arguments, as a one-element string array, so the
     * provider object itself is not put in the bundle.
     */
    public static DetailFragment newInstance(ContentProvider contentProvider) {
        DetailFragment detailFragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{contentProvider.getKey()});
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    /**
     * Shows a popup list of four route actions beside the menu button. onClick calls this only for
     * EditableContentProvider content, and the item listener checks that again before acting.
     */
    private void showActionMenu() {
        int popupTag = ViewIds.popup_window_tag;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    ContentProvider contentProvider = DetailFragment.this.getContent();
                    if (contentProvider instanceof EditableContentProvider) {
                        EditableContentProvider editableContentProvider = (EditableContentProvider) contentProvider;
                        // The item tag is the id of the clicked label, so it is compared with the
                        // same ids passed in labels below; three go to onRouteAction and one to
                        // onShowRoute, each with its own action string.
                        int intValue = (Integer) tag;
                        if (intValue == StringIds.action_c4w_505) {
                            DetailFragment.this.host.onRouteAction("c4w.505", editableContentProvider);
                        } else if (intValue == StringIds.action_c4w_114) {
                            DetailFragment.this.host.onShowRoute("c4w.114", editableContentProvider);
                        } else if (intValue == StringIds.action_c4w_508) {
                            DetailFragment.this.host.onRouteAction("c4w.508", editableContentProvider);
                        } else if (intValue == StringIds.action_c4w_509) {
                            DetailFragment.this.host.onRouteAction("c4w.509", editableContentProvider);
                        }
                    }
                }
                // the popup stores itself under this tag key so any item click can close it
                Object tagObj = view.getTag(popupTag);
                if (tagObj instanceof PopupWindow) {
                    ((PopupWindow) tagObj).dismiss();
                }
            }
        };
        int[] labels = {StringIds.action_c4w_505, StringIds.action_c4w_114, StringIds.action_c4w_508, StringIds.action_c4w_509};
        Context context = this.requireContext();
        int color = ColorIds.popup_tint;
        PopupWindow popupWindow = PopupUtils.createListPopup(context,
                onClickListener, labels, color,
                ActionIds.popup_background, color, null, null,
                null, null, true, popupTag);
        // Shifts the popup left by its own width plus 8 dp, e.g. width 400 px at density 2 gives
        // -416. The y offset of minus the button height lifts it from the button's bottom edge to
        // its top.
        int xOffset = -popupWindow.getWidth() - DensityUtil.dpToPx(context, 8);
        int yOffset = -this.menuButton.getHeight();
        popupWindow.showAsDropDown(this.menuButton, xOffset, yOffset);
    }

    /**
     * Rebuilds the photo strip from the gallery cache entry for the content's file. A missing
     * entry shows photos_unavailable, an empty list or no content shows no_photos, and a non-empty
     * list adds one thumbnail per item before showing the content. It runs from updateView and
     * again when a matching gallery event arrives.
     */
    private void refreshPhotos() {
        this.photoContainer.removeAllViews();
        ContentProvider contentProvider = this.getContent();
        if (contentProvider != null) {
            NodeList galleryItemList = (CursorList) GalleryFragment.galleryCache.get(contentProvider.getFile());
            if (galleryItemList == null || !galleryItemList.isEmpty()) {
                if (galleryItemList == null) {
                    this.photosLabel.setEmptyViewText(StringIds.photos_unavailable);
                } else {
                    Context context = this.requireContext();
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContentProvider contentProvider = DetailFragment.this.getContent();
                            if (contentProvider != null) {
                                DetailFragment.this.host.onShowImage(contentProvider.getFile(), (Integer) view.getTag());
                            }
                        }
                    };
                    int padding = DensityUtil.dpToPx(context, 2);

                    // One LayoutParams is shared by all thumbnails: full height, with the width
                    // following the image because adjustViewBounds keeps its aspect ratio.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    int index = 0;

                    for (GalleryFragment.GalleryItem galleryItem : (Iterable<GalleryFragment.GalleryItem>) galleryItemList) {
                        ImageView imageView = new ImageView(context);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setPadding(padding, padding, padding, padding);
                        imageView.setAdjustViewBounds(true);
                        imageView.setOnClickListener(onClickListener);
                        // The tag is the item's position in the list. The click listener passes it
                        // to host.onShowImage, so it must stay in step with the iteration order.
                        imageView.setTag(index);

                        Glide.with(context)
                                .load(galleryItem.getUrl())
                                .placeholder(ActionIds.photo_placeholder)
                                .into(imageView);

                        this.photoContainer.addView(imageView);
                        ++index;
                    }
                    this.photosLabel.showContentOnly();
                }
            } else {
                this.photosLabel.setEmptyViewText(StringIds.no_photos);
            }
        } else {
            this.photosLabel.setEmptyViewText(StringIds.no_photos);
        }
    }

    /**
     * Besides restoring the content, creates labelController and resolves the theme's
     * selectableItemBackground; onCreateView uses both, so they must exist before the view is
     * inflated. The array has five entries, as many as the labels attached there, with only the
     * first set.
     */
    protected ContentProvider restoreContent(Bundle savedInstanceState) {
        ContentProvider contentProvider = super.restoreContent(savedInstanceState);
        this.labelController = new LabelSelector(new boolean[]{true, false, false, false, false});
        this.selectableBackground = new TypedValue();
        this.requireActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, this.selectableBackground, true);
        return contentProvider;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(Layouts.fragment_detail, viewGroup, false);

        ScrollView scrollView = view.findViewById(ViewIds.detail_scroll);
        this.poiCollectionView = view.findViewById(ViewIds.detail_poi_collection);
        this.menuButton = view.findViewById(ViewIds.detail_menu_button);
        this.titleView = view.findViewById(ViewIds.detail_title);
        this.descriptionView = view.findViewById(ViewIds.detail_description);
        this.chartView = view.findViewById(ViewIds.detail_chart);
        this.photoContainer = view.findViewById(ViewIds.detail_photo_container);
        this.tracksContainer = view.findViewById(ViewIds.detail_tracks_container);
        this.waypointsContainer = view.findViewById(ViewIds.detail_waypoints_container);
        this.poiCollectionView.setBackgroundResource(this.selectableBackground.resourceId);
        this.poiCollectionView.setOnClickListener(this);
        this.chartView.setListener(this);

        C4wCustomLabel summaryLabel = view.findViewById(ViewIds.detail_summary_label);
        this.chartLabel = view.findViewById(ViewIds.detail_chart_label);
        this.photosLabel = view.findViewById(ViewIds.detail_photos_label);
        this.tracksLabel = view.findViewById(ViewIds.detail_tracks_label);
        this.waypointsLabel = view.findViewById(ViewIds.detail_waypoints_label);
        this.labelController.attach(scrollView, summaryLabel, this.chartLabel, this.photosLabel, this.tracksLabel, this.waypointsLabel);
        this.actionButton = view.findViewById(ViewIds.detail_action_button);
        this.actionButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.labelController.clear();
        this.poiCollectionView = null;
        this.tracksContainer = null;
        this.photoContainer = null;
        this.actionButton = null;
        this.menuButton = null;
        this.waypointsContainer = null;
        this.titleView = null;
        this.descriptionView = null;
        this.chartLabel = null;
        this.photosLabel = null;
        this.tracksLabel = null;
        this.waypointsLabel = null;
    }

    @Override
    public void onSelect(ChartView.DataPoint dataPoint) {
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        ContentProvider provider = this.getContent();
        if (provider != null && !GalleryFragment.galleryCache.containsKey(provider.getFile())) {
            this.runInBackground(new GalleryFragment.GalleryLoader(new GalleryFragment.GalleryArgs(provider.getFile(), null)));
        }
    }

    @Override
    protected void onContentCleared() {
        ContentProvider contentProvider = this.getContent();
        if (contentProvider != null) {
            selectionCache.put(contentProvider, this.labelController.saveState());
        }
    }

    @Override
    protected void updateView() {
        super.updateView();
        this.waypointsContainer.removeAllViews();
        this.tracksContainer.removeAllViews();
        ContentProvider contentProvider = this.getContent();
        if (contentProvider instanceof Track) {
            this.titleView.setText(StringIds.track_details_title);
        } else {
            this.titleView.setText(StringIds.place_details_title);
        }

        this.poiCollectionView.bind(contentProvider);
        if (contentProvider instanceof EditableContentProvider) {
            this.menuButton.setVisibility(View.VISIBLE);
        } else {
            this.menuButton.setVisibility(View.GONE);
        }

        this.actionButton.setVisibility(contentProvider != null ? View.VISIBLE : View.INVISIBLE);
        String description = contentProvider != null ? contentProvider.getDescription() : null;
        if (description != null) {
            this.descriptionView.setGravity(Gravity.START);
            // Links are built through resolveLink on this fragment, and LinkMovementMethod is what
            // makes those spans react to taps.
            this.descriptionView.setText(HtmlUtils.fromHtml(description, this));
            this.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            this.descriptionView.setText(StringIds.no_description);
            this.descriptionView.setGravity(Gravity.CENTER);
        }

        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        ArrayList<Place> places = new ArrayList<>();
        if (contentProvider != null) {
            places.addAll(contentProvider.getPoints());
            downloadItems.addAll(contentProvider.getDownloads());
            // Downloads are sorted by name; waypoints keep the order of getPoints, which sets
            // their numbers.
            Collections.sort(downloadItems, new DownloadSorter.ByName());
        }

        LayoutInflater inflater = this.getLayoutInflater();
        int count;
        if (!places.isEmpty()) {
            int index = 0;
            count = 0;

            // Each row shows a 1-based number, carries its Place as tag for onClick, and gets a
            // divider unless it is last. count holds the rows before it: with three places it is
            // 0, 1, 2 against size - 1 = 2, so dividers follow the first two rows.
            for (Place place : places) {
                View wrapperLayout = inflater.inflate(Layouts.item_waypoint, this.waypointsContainer, false);
                ConstraintLayout visibleView = wrapperLayout.findViewById(ViewIds.waypoint_badge);
                visibleView.setBackgroundResource(ActionIds.waypoint_badge_background);
                TextView labelView = wrapperLayout.findViewById(ViewIds.waypoint_label);
                labelView.setText(place.getLabel());
                TextView countTextView = wrapperLayout.findViewById(ViewIds.waypoint_number);
                ++index;
                countTextView.setText(Integer.toString(index));
                ImageView iconView = wrapperLayout.findViewById(ViewIds.waypoint_icon);
                iconView.setImageResource(place.getMarkerResId());
                wrapperLayout.setBackgroundResource(this.selectableBackground.resourceId);
                wrapperLayout.setTag(place);
                wrapperLayout.setOnClickListener(this);
                waypointsContainer.addView(wrapperLayout);
                if (count < places.size() - 1) {
                    View separator = inflater.inflate(Layouts.list_divider, waypointsContainer, false);
                    waypointsContainer.addView(separator);
                }

                count = index;
            }

            this.waypointsLabel.showContentOnly();
        } else {
            this.waypointsLabel.setEmptyViewText(StringIds.no_waypoints);
        }

        if (!downloadItems.isEmpty()) {
            count = 0;

            // Same divider rule as the waypoints: every download view but the last is followed by
            // a divider.
            for (DownloadItem downloadItem : downloadItems) {
                C4wDownloadableView downloadableView = new C4wDownloadableView(this.getContext());
                downloadableView.bindItem(downloadItem);
                downloadableView.setBackgroundResource(this.selectableBackground.resourceId);
                downloadableView.setOnClickListener(this);
                tracksContainer.addView(downloadableView);
                if (count < downloadItems.size() - 1) {
                    View separator = inflater.inflate(Layouts.list_divider, tracksContainer, false);
                    tracksContainer.addView(separator);
                }
                ++count;
            }

            this.tracksLabel.showContentOnly();
        } else {
            this.tracksLabel.setEmptyViewText(StringIds.no_downloads);
        }

        this.refreshPhotos();
        // Restored last, after each section has its content or empty text; null when this content
        // has no saved state.
        this.labelController.restoreState((LabelSelector.SelectionState) selectionCache.get(contentProvider));
    }

    /**
     * Checks run in order: action button or POI collection with content opens the route; the menu
     * button opens the menu only for editable content; a download view runs its own action; a view
     * tagged with a Place opens it. Anything else, including the action button with null content,
     * posts action_not_supported.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        ContentProvider contentProvider = this.getContent();

        if (contentProvider != null && (viewId == ViewIds.detail_action_button || viewId == ViewIds.detail_poi_collection)) {
            this.host.onShowRoute("c4w.100", contentProvider);
            return;
        }

        if (viewId == ViewIds.detail_menu_button && contentProvider instanceof EditableContentProvider) {
            this.showActionMenu();
            return;
        }

        if (view instanceof C4wDownloadableView) {
            ((C4wDownloadableView)view).performAction(this.host);
            return;
        }

        Object placeObj = view.getTag();
        if (placeObj instanceof Place) {
            this.host.onShowPlace("c4w.112", (Place)placeObj, contentProvider);
            return;
        }

        AppEvents.postAction(StringIds.action_not_supported, null);
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onNqwDistanceEvent(DistanceTracker.DistanceChangeEvent distanceChangeEvent) {
        if (this.isViewReady()) {
            this.poiCollectionView.updateDistance();
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onNqwDwldProgress(TaskStatusEvent statusEvent) {
        if (this.isViewReady() && statusEvent.task instanceof DownloadTask) {
            for (int i = 0; i < this.tracksContainer.getChildCount(); ++i) {
                View view = this.tracksContainer.getChildAt(i);
                if (view instanceof C4wDownloadableView) {
                    ((C4wDownloadableView)view).updateProgress(((DownloadTask)statusEvent.task).item);
                }
            }
        }
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onNqwPictureLoaded(GalleryFragment.GalleryLoadedEvent galleryEvent) {
        ContentProvider contentProvider = this.getContent();
        if (this.isViewReady() && contentProvider != null && galleryEvent.file.equals(contentProvider.getFile())) {
            this.refreshPhotos();
        }
    }

    /**
     * Shows the chart section only for tracks. A null result from C4wApp.getAssignment shows
     * no_chart_data; the base class calls this again when a matching GPS data event arrives, so
     * the empty text can later become a chart.
     */
    protected void updateChart() {
        ContentProvider contentProvider = this.getContent();
        if (!(contentProvider instanceof Track)) {
            this.chartLabel.setVisibility(View.GONE);
        } else {
            this.chartLabel.setVisibility(View.VISIBLE);
            Assignment trackData = C4wApp.getAssignment((Track)contentProvider);
            if (trackData != null) {
                this.chartView.setChartData(trackData, true);
                this.chartLabel.showContentOnly();
            } else {
                this.chartLabel.setEmptyViewText(StringIds.no_chart_data);
            }
        }
    }

    @Override
    public HtmlUtils.LinkSpan resolveLink(String url) {
        // mailto links get no custom span; every other link calls host.onOpenLink with the URL.
        return url.startsWith("mailto") ? null : new HtmlUtils.LinkSpan(url) {
            @Override
            protected void onUrlClicked(View view) {
                DetailFragment.this.host.onOpenLink(url);
            }
        };
    }
}
