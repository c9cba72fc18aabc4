/*
 * Copies Material theme attribute ids into constants of this package, so callers can reference
 * them without importing the library's R class.
 */
package material;

import com.google.android.material.R;

/**
 * Exposes the Material theme attributes that MaterialThemeButton reads through static fields.
 */
public abstract class MaterialAttrs {
    public static final int colorOnSurface = R.attr.colorOnSurface;
    public static final int colorPrimary = R.attr.colorPrimary;
    public static final int colorSurface = R.attr.colorSurface;
    public static final int materialButtonStyle = R.attr.materialButtonStyle;
}
