/*
 * Holds the styleable array of the custom label. The three indices pick values out of the
 * TypedArray that obtainStyledAttributes returns for that array.
 */
package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the custom label styleable and its attribute indices that the code reads through static fields.
 */
public abstract class AttrIds {
    public static final int[] labelStyleable = R.styleable.C4wCustomLabel;
    public static final int labelOpen = R.styleable.C4wCustomLabel_labelOpen;
    public static final int labelText = R.styleable.C4wCustomLabel_labelText;
    public static final int showEmpty = R.styleable.C4wCustomLabel_showEmpty;
}
