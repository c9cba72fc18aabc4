package app.res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the theme attributes of the elevation tint through static fields.
 */
public abstract class MaterialAttrs {
    public static final int elevationLightColor = R.attr.elevationOverlayColor;
    public static final int elevationTargetAlpha = R.attr.colorSurface;
    public static final int elevationTintColor = R.attr.elevationOverlayAccentColor;
    public static final int elevationTintEnabled = R.attr.elevationOverlayEnabled;
}
