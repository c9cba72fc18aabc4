/*
 * Theme attribute ids for the elevation overlay tint, to be resolved against the current theme.
 */
package app.res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the theme attributes of the elevation tint through static fields.
 */
public abstract class MaterialAttrs {
    public static final int elevationOverlayColor = R.attr.elevationOverlayColor;
    public static final int colorSurface = R.attr.colorSurface;
    public static final int elevationOverlayAccentColor = R.attr.elevationOverlayAccentColor;
    public static final int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
}
