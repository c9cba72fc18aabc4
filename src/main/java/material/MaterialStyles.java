/*
 * Copies the Material button style id into a constant of this package.
 */
package material;

import com.google.android.material.R;

/**
 * Exposes the Material style that MaterialThemeButton defaults to through a static field.
 */
public abstract class MaterialStyles {
    public static final int Widget_MaterialComponents_Button = R.style.Widget_MaterialComponents_Button;
}
