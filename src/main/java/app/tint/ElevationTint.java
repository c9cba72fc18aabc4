package app.tint;

import com.google.android.material.resources.MaterialAttributes;
import androidx.core.graphics.ColorUtils;
import app.res.MaterialAttrs;
import app.theme.ThemeColorUtils;

import android.content.Context;
import android.graphics.Color;

public class ElevationTint {
    /**
     * Rounds to 5, which is used as the alpha of the tint overlay in applyTint.
     */
    private static final int SHADOW_RADIUS = (int) Math.round(5.1000000000000005);
    private final boolean enabled;
    private final int lightColor;
    private final int tintColor;
    private final int targetAlpha;
    private final float density;

    public ElevationTint(Context context) {
        this(MaterialAttributes.resolveBoolean(context, MaterialAttrs.elevationTintEnabled, false), ThemeColorUtils.resolveColor(context, MaterialAttrs.elevationLightColor, 0), ThemeColorUtils.resolveColor(context, MaterialAttrs.elevationTintColor, 0), ThemeColorUtils.resolveColor(context, MaterialAttrs.elevationTargetAlpha, 0), context.getResources().getDisplayMetrics().density);
    }

    public ElevationTint(boolean enabled, int lightColor, int tintColor, int targetAlpha, float density) {
        this.enabled = enabled;
        this.lightColor = lightColor;
        this.tintColor = tintColor;
        this.targetAlpha = targetAlpha;
        this.density = density;
    }

    private boolean hasTargetAlpha(int n) {
        // Compares n with its alpha forced to 0xFF, so n's own alpha never affects the match.
        return ColorUtils.setAlphaComponent(n, 0xFF) == this.targetAlpha;
    }

    public float getElevationFactor(float f) {
        // Zero or negative density or elevation gives 0, which also skips the tint overlay.
        if (this.density <= 0.0f || f <= 0.0f) {
            return 0.0f;
        }
        // With f equal to density, log1p(1) ≈ 0.693; ×4.5 + 2 ≈ 5.12; /100 ≈ 0.051. The result is
        // capped at 1.
        return Math.min((((float) Math.log1p(f / this.density)) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    public int applyTint(int n, float f) {
        float factor = this.getElevationFactor(f);
        // Blending works on the opaque color, and the original alpha is put back at the end.
        int n3 = Color.alpha(n);
        int blendColors = ThemeColorUtils.blendColors(ColorUtils.setAlphaComponent(n, 0xFF), this.lightColor, factor);
        if (factor > 0.0f && this.tintColor != 0) {
            blendColors = ThemeColorUtils.compositeOver(blendColors, ColorUtils.setAlphaComponent(this.tintColor, SHADOW_RADIUS));
        }
        return ColorUtils.setAlphaComponent(blendColors, n3);
    }

    public int tintIfEnabled(int n, float f) {
        if (this.enabled && this.hasTargetAlpha(n)) {
            return this.applyTint(n, f);
        }
        return n;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
