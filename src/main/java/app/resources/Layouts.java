/*
 * Copies each layout resource id from R.layout into a field of its own, so code elsewhere reads
 * them through Layouts instead of R. Each value is read once, when the class is initialized. A
 * field holds only the id, which a LayoutInflater or an adapter turns into views. Most field names
 * match the resource names, but some are camelCase forms, as c4wTextView for c4w_text_view.
 * Renaming a field doesn't rename the resource, and the other way round. Adding a layout here
 * needs the matching file under res/layout, because the reference to R must compile.
 */
package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the layouts that the code reads through static fields.
 */
public abstract class Layouts {
    public static final int c4wTextView = R.layout.c4w_text_view;
    public static final int chart_summary = R.layout.chart_summary;
    public static final int collection_divider = R.layout.collection_divider;
    public static final int customLabel = R.layout.custom_label;
    public static final int dialog_elevation = R.layout.dialog_elevation;
    public static final int dialog_export = R.layout.dialog_export;
    /**
     * This names downloadable_item, a different layout from item_downloadable in the field of that
     * name.
     */
    public static final int downloadableItem = R.layout.downloadable_item;
    public static final int fragment_activity_list = R.layout.fragment_activity_list;
    public static final int fragment_content_list = R.layout.fragment_content_list;
    public static final int fragment_detail = R.layout.fragment_detail;
    public static final int fragment_downloadables = R.layout.fragment_downloadables;
    public static final int fragment_edit = R.layout.fragment_edit;
    public static final int fragment_file_info = R.layout.fragment_file_info;
    public static final int fragment_list = R.layout.fragment_list;
    public static final int fragment_map = R.layout.fragment_map;
    public static final int fragment_menu = R.layout.fragment_menu;
    public static final int fragment_text_file = R.layout.fragment_text_file;
    public static final int gpsControls = R.layout.gps_controls;
    public static final int info_window = R.layout.info_window;
    public static final int itemPicker = R.layout.item_picker;
    public static final int item_activity = R.layout.item_activity;
    /**
     * SortingFragment's CardAdapter inflates this as the row of each place.
     */
    public static final int item_content_card = R.layout.item_content_card;
    public static final int item_difficulty = R.layout.item_difficulty;
    public static final int item_downloadable = R.layout.item_downloadable;
    public static final int item_icon = R.layout.item_icon;
    public static final int item_language = R.layout.item_language;
    public static final int item_waypoint = R.layout.item_waypoint;
    public static final int list_divider = R.layout.list_divider;
    public static final int list_item = R.layout.list_item;
    public static final int map_marker = R.layout.map_marker;
    public static final int poiCollectionItem = R.layout.poi_collection_item;
    public static final int poiFilter = R.layout.poi_filter;
    public static final int poi_detail_fragment = R.layout.poi_detail_fragment;
    public static final int popup_list = R.layout.popup_list;
    public static final int popup_list_options = R.layout.popup_list_options;
    public static final int popup_radio = R.layout.popup_radio;
    /**
     * This holds radio_text_item, not popup_radio, which is a separate layout.
     */
    public static final int radioTextItem = R.layout.radio_text_item;
    public static final int routeListItem = R.layout.route_list_item;
    public static final int routeMap = R.layout.route_map;
    public static final int route_picker_popup = R.layout.route_picker_popup;
    public static final int suggestionItem = R.layout.suggestion_item;
    public static final int trailFilter = R.layout.trail_filter;
}
