/*
 * Copies the Material radio button styleable array and two of its indices into constants. An index
 * is a position in that array, so it only makes sense with attributes obtained through that same
 * array.
 */
package material;

import com.google.android.material.R;

/**
 * Exposes the styleable that MaterialThemeButton reads, and its attribute indices, through static fields.
 * buttonTint and useMaterialThemeColors belong to Material's radio button styleable.
 */
public abstract class MaterialStyleables {
    public static final int[] MaterialRadioButton = R.styleable.MaterialRadioButton;
    public static final int MaterialRadioButton_buttonTint = R.styleable.MaterialRadioButton_buttonTint;
    public static final int MaterialRadioButton_useMaterialThemeColors = R.styleable.MaterialRadioButton_useMaterialThemeColors;
}
