/*
 * Radio button that can tint its button drawable with colors derived from the current Material
 * theme. The constructor wraps the context in a theme overlay, applies an explicit buttonTint
 * attribute if one is set, and reads the useMaterialThemeColors flag. With the flag on, the theme
 * tint is built lazily and applied when the view attaches, but only if no button tint is set yet;
 * setUseMaterialThemeColors switches the theme tint on or off directly.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;
import app.theme.ThemeColorUtils;
import material.MaterialAttrs;
import material.MaterialStyleables;
import material.MaterialStyles;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeButton extends AppCompatRadioButton {

    /**
     * Fallback style used both for the theme overlay and as the default style when reading
     * attributes.
     */
    private static final int DEFAULT_STYLE = MaterialStyles
                    .Widget_MaterialComponents_Button;

    /**
     * Row order matters: ColorStateList uses the first row whose states all match, each colors
     * entry sits at the same index as its row, and a negative attribute means that state must be
     * absent.
     */
    private static final int[][] TINT_STATES =
            new int[][] {
                new int[] {
                    android.R.attr.state_enabled, android.R.attr.state_checked
                },
                new int[] {
                    android.R.attr.state_enabled, -android.R.attr.state_checked
                },
                new int[] {
                    -android.R.attr.state_enabled, android.R.attr.state_checked
                },
                new int[] {
                    -android.R.attr.state_enabled, -android.R.attr.state_checked
                }
            };

    /**
     * Cached so the theme colors are resolved once per view; this class never resets it.
     */
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public MaterialThemeButton(
                    Context context, AttributeSet attrs) {
        this(context, attrs, MaterialAttrs.materialButtonStyle);
    }

    // Builds the tint for the enabled/checked state combinations once, from theme colors.
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int colorOnSurface =
                            ThemeColorUtils
                                            .resolveViewColor(
                                                            this,
                                                            MaterialAttrs.colorOnSurface);
            int colorSurface =
                            ThemeColorUtils
                                            .resolveViewColor(this, MaterialAttrs.colorSurface);
            int colorPrimary =
                            ThemeColorUtils
                                            .resolveViewColor(this, MaterialAttrs.colorPrimary);

            // Enabled-unchecked uses a 0.54 ratio and both disabled rows use 0.38 with the same
            // colors, so a disabled button looks alike checked or not.
            int[] colors =
                            new int[TINT_STATES.length];
            colors[0] =
                            ThemeColorUtils.blendColors(colorPrimary, colorOnSurface, 1f);
            colors[1] =
                            ThemeColorUtils.blendColors(
                                            colorPrimary, colorSurface, 0.54f);
            colors[2] =
                            ThemeColorUtils.blendColors(
                                            colorPrimary, colorSurface, 0.38f);
            colors[3] =
                            ThemeColorUtils.blendColors(
                                            colorPrimary, colorSurface, 0.38f);
            materialTintList =
                            new ColorStateList(TINT_STATES, colors);
        }

        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the theme tint on attach only when no tint exists, so a tint from the buttonTint
        // attribute or one set in code since construction is kept.
        if (useMaterialThemeColors) {
            if (CompoundButtonCompat.getButtonTintList(
                                            this)
                            == null) {
                setUseMaterialThemeColors(true);
            }
        }
    }

    /**
     * Turning the flag off clears the button tint entirely, including one that came from the
     * buttonTint attribute.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(
                            this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialThemeButton(
                    Context context,
                    AttributeSet attrs,
                    int defStyleAttr) {
        // The overlay-wrapped context goes to super so that getContext() below returns it.
        super(
                        MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEFAULT_STYLE),
                        attrs,
                        defStyleAttr);

        // Ensure we are using the correctly themed context rather than the context that was passed
        // in.
        context = getContext();

        // Reads the radio button attributes from the layout, then defStyleAttr, then
        // DEFAULT_STYLE.
        TypedArray a =
                        ThemeEnforcement.obtainStyledAttributes(
                                        context,
                                        attrs,
                                        MaterialStyleables.MaterialRadioButton,
                                        defStyleAttr,
                                        DEFAULT_STYLE);

        // An explicit tint is applied at once; since the flag is only stored here,
        // onAttachedToWindow then finds a non-null tint and keeps it.
        if (a.hasValue(MaterialStyleables.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                            this,
                            MaterialResources.getColorStateList(
                                            context, a, MaterialStyleables.MaterialRadioButton_buttonTint));
        }

        useMaterialThemeColors =
                        a.getBoolean(
                                        MaterialStyleables.MaterialRadioButton_useMaterialThemeColors, false);
        // The TypedArray must be recycled once its values have been read.
        a.recycle();
    }
}
