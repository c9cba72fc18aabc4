/*
 * Computes an elevation tint for surface colors: a factor that grows with the log of elevation in
 * density units blends the color with lightColor and, when a tint color is set, overlays it at a
 * low fixed alpha. The context constructor reads the flag and colors from the theme, defaulting to
 * false and 0. tintIfEnabled applies this only when enabled and the opaque color equals the
 * surface color; other colors pass through unchanged.
 */
package app.tint;

import com.google.android.material.resources.MaterialAttributes;
import androidx.core.graphics.ColorUtils;
import app.res.MaterialAttrs;
import app.theme.ThemeColorUtils;

import android.content.Context;
import android.graphics.Color;

public class ElevationTint {
    /**
     * Math.round of this value is 5, the alpha used for the tint overlay.
     */
    private static final int TINT_ALPHA = (int) Math.round(5.1000000000000005);
    private final boolean enabled;
    private final int lightColor;
    private final int tintColor;
    private final int surfaceColor;
    private final float density;

    public ElevationTint(Context context) {
        this(MaterialAttributes.resolveBoolean(context, MaterialAttrs.elevationOverlayEnabled, false), ThemeColorUtils.resolveColor(context, MaterialAttrs.elevationOverlayColor, 0), ThemeColorUtils.resolveColor(context, MaterialAttrs.elevationOverlayAccentColor, 0), ThemeColorUtils.resolveColor(context, MaterialAttrs.colorSurface, 0), context.getResources().getDisplayMetrics().density);
    }

    public ElevationTint(boolean enabled, int lightColor, int tintColor, int surfaceColor, float density) {
        this.enabled = enabled;
        this.lightColor = lightColor;
        this.tintColor = tintColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    private boolean isSurfaceColor(int color) {
        // Compares color with its alpha forced to 0xFF, so its own alpha never affects the match.
        return ColorUtils.setAlphaComponent(color, 0xFF) == this.surfaceColor;
    }

    /**
     * Zero or negative density or elevation gives 0. With elevation 8 times the density: log1p(8)
     * ≈ 2.197, ×4.5 + 2 ≈ 11.89, /100 ≈ 0.119.
     */
    public float getElevationFactor(float elevation) {
        if (this.density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // With elevation equal to density, log1p(1) ≈ 0.693; ×4.5 + 2 ≈ 5.12; /100 ≈ 0.051. The
        // result is capped at 1.
        return Math.min((((float) Math.log1p(elevation / this.density)) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    /**
     * Works on the opaque color and puts the original alpha back at the end, so a translucent
     * input keeps its transparency; at factor 0 the tint overlay is skipped.
     */
    public int applyTint(int color, float elevation) {
        float factor = this.getElevationFactor(elevation);
        int alpha = Color.alpha(color);
        int blended = ThemeColorUtils.blendColors(ColorUtils.setAlphaComponent(color, 0xFF), this.lightColor, factor);
        if (factor > 0.0f && this.tintColor != 0) {
            blended = ThemeColorUtils.compositeOver(blended, ColorUtils.setAlphaComponent(this.tintColor, TINT_ALPHA));
        }
        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int tintIfEnabled(int color, float elevation) {
        if (this.enabled && this.isSurfaceColor(color)) {
            return this.applyTint(color, elevation);
        }
        return color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
