/*
 * Copies colour resource ids from R.color into fields, so code reads them here rather than from R.
 * Each field holds only the id, and a Context or Resources call turns it into a colour. Most
 * fields carry the resource's own name, and a few carry a camelCase form of it.
 */
package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the colours that the code reads through static fields.
 */
public abstract class ColorIds {
    /**
     * areaOutline and area_outline both hold R.color.area_outline. Either name reaches the same
     * colour, and editing one field leaves the other unchanged.
     */
    public static final int areaOutline = R.color.area_outline;
    public static final int area_outline = R.color.area_outline;
    public static final int in_route = R.color.in_route;
    public static final int marker_default = R.color.marker_default;
    public static final int menuBackground = R.color.menu_background;
    public static final int popup_color = R.color.popup_color;
    public static final int popup_menu_color = R.color.popup_menu_color;
    public static final int popup_tint = R.color.popup_tint;
    public static final int popup_title_background = R.color.popup_title_background;
    /**
     * routeLine and routeLineDashed name two separate colour resources.
     */
    public static final int routeLine = R.color.route_line;
    public static final int routeLineDashed = R.color.route_line_dashed;
    public static final int selected = R.color.selected;
    public static final int settings_background = R.color.settings_background;
    public static final int title_background = R.color.title_background;
    public static final int track_line = R.color.track_line;
    public static final int track_summary_line = R.color.track_summary_line;
}
