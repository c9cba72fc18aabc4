package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the the custom label styleable and its attribute indices that the code reads through static fields.
 */
public abstract class AttrIds {
    public static final int[] labelStyleable = R.styleable.C4wCustomLabel;
    public static final int stateOne = R.styleable.C4wCustomLabel_labelOpen;
    public static final int stateTwo = R.styleable.C4wCustomLabel_labelText;
    public static final int zeroValue = R.styleable.C4wCustomLabel_showEmpty;
}
