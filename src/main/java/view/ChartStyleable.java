/*
 * Maps the scroll bar's styleable array, and the attribute indices into the TypedArray obtained
 * for that array, to static fields.
 */
package view;

import com.quanovio.coded4walking.R;

/**
 * Exposes the styleables and their attribute indices that the code reads through static fields.
 */
public abstract class ChartStyleable {
    public static final int[] ATTRS = R.styleable.NqwScrollBar;
    public static final int IMAGE_OFFSET = R.styleable.NqwScrollBar_imageOffset;
    public static final int NEXT_IMAGE = R.styleable.NqwScrollBar_nextImage;
    public static final int ORIENTATION = R.styleable.NqwScrollBar_orientation;
    public static final int PREV_IMAGE = R.styleable.NqwScrollBar_prevImage;
    public static final int SPACING = R.styleable.NqwScrollBar_spacing;
    public static final int TEXT_OFFSET = R.styleable.NqwScrollBar_textOffset;
}
