package app.theme;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

// A collection of helpful utilities for resolving colours inside themed applications.

public abstract class ThemeColorUtils {

    /**
     * Returns {@code color} multiplied by {@code alpha} (a value between 0..255). The result is the
     * same color but with an alpha of {@code original_alpha * alpha / 255}.
     */
    public static int withAlpha(int color, int alpha) {
        // Integer division truncates, e.g. colour alpha 200 with alpha 128 gives 200 * 128 / 255 =
        // 100.
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }

    // Resolves the color of the given {@code attrId} by looking it up in the current theme
    // according to the passed {@code context}. Also allows passing a default value to be returned
    // in case {@code attrId} is not part of the current theme.
    public static int resolveColor(Context context, int attrId, int defaultColor) {
        // A null from findColor means the attribute could not be resolved in this theme.
        Integer color = findColor(context, attrId);
        return (color != null) ? color : defaultColor;
    }

    /**
     * Unlike findColor there is no null fallback here; the value from MaterialAttributes.resolveOrThrow is used directly.
     */
    public static int resolveColorByName(Context ctx, int attrId, String errorMessageComponent) {
        return MaterialAttributes.resolveOrThrow(ctx, attrId, errorMessageComponent);
    }

    /**
     * Like resolveColorByName, this has no default: the value from MaterialAttributes.resolveOrThrow is used as is.
     */
    public static int resolveViewColor(View view, int attrId) {
        return MaterialAttributes.resolveOrThrow(view, attrId);
    }

    /**
     * Only the view's context is used, so any overlay applied to the view itself is not consulted.
     */
    public static int resolveViewColorOr(View view, int attrId, int defaultColor) {
        return resolveColor(view.getContext(), attrId, defaultColor);
    }

    public static Integer findColor(Context context, int attrId) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv != null) {
            return resolveTypedValue(context, tv);
        }
        return null;
    }

    public static ColorStateList findColorStateListOr(Context context, int attrId, ColorStateList defaultColorStateList) {
        ColorStateList colorStateList = null;
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv != null) {
            colorStateList = resolveTypedStateList(context, tv);
        }
        return (colorStateList == null) ? defaultColorStateList : colorStateList;
    }

    /**
     * An inline value of 0 returns null, the same as an unresolved attribute, so a literal
     * transparent colour cannot be returned here.
     */
    public static ColorStateList resolveColorStateList(Context context, int attrId) {
        ColorStateList ret = null;
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv != null) {
            if (tv.resourceId != 0) {
                ret = ContextCompat.getColorStateList(context, tv.resourceId);
            } else if (tv.data != 0) {
                ret = ColorStateList.valueOf(tv.data);
            }
        }
        return ret;
    }

    // Returns true if the color is light (eg. white), or false if it is dark (eg. black). This is
    // derived from the relative luminance of the color.
    public static boolean isLightColor(int color) {
        // Fully transparent is treated as dark whatever the luminance test would say.
        return (color != Color.TRANSPARENT) && ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * The arguments reach compositeColors in the opposite order, with the foreground first.
     */
    public static int compositeOver(int background, int foreground) {
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * fgRatio scales fg's own alpha: alpha 255 with ratio 0.4 rounds to 102. A ratio of 1 keeps
     * fg's alpha and 0 gives alpha 0.
     */
    public static int blendColors(int bg, int fg, float fgRatio) {
        int opaqueFg = ColorUtils.setAlphaComponent(fg, Math.round(Color.alpha(fg) * fgRatio));
        return compositeOver(bg, opaqueFg);
    }

    public static int blendViewColors(View view, int bg, int fg, float fgRatio) {
        return blendColors(ThemeColorUtils.resolveViewColor(view, bg),
                ThemeColorUtils.resolveViewColor(view, fg),
                fgRatio);
    }

    /**
     * A non-zero resourceId means the attribute points at a colour resource; otherwise data holds
     * the colour inline.
     */
    private static int resolveTypedValue(Context context, TypedValue tv) {
        return (tv.resourceId != 0) ? ContextCompat.getColor(context, tv.resourceId) : tv.data;
    }

    private static ColorStateList resolveTypedStateList(Context context, TypedValue tv) {
        return (tv.resourceId != 0) ? ContextCompat.getColorStateList(context, tv.resourceId) : ColorStateList.valueOf(tv.data);
    }
}
