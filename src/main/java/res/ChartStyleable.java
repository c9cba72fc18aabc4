/*
 * Maps the chart view's and the player UI's styleable arrays, and the attribute indices into them,
 * to static fields. ATTRS and PLAYER_ATTRS are the arrays passed to obtainStyledAttributes; each
 * index constant addresses a slot in the TypedArray obtained for its own array.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the styleables and their attribute indices that the code reads through static fields.
 */
public abstract class ChartStyleable {
    public static final int ASPECT_RATIO = R.styleable.ChartView_aspectRatio;
    /**
     * The chart indices around this array are positions in the TypedArray obtained with ATTRS, and
     * are only meaningful against that TypedArray.
     */
    public static final int[] ATTRS = R.styleable.ChartView;
    public static final int AXIS_FORMAT = R.styleable.ChartView_axisFormat;
    public static final int EMPTY_TEXT = R.styleable.ChartView_emptyText;
    public static final int GRADIENT_END_COLOR = R.styleable.ChartView_gradientEndColor;
    public static final int GRADIENT_START_COLOR = R.styleable.ChartView_gradientStartColor;
    public static final int LABEL_COLOR = R.styleable.ChartView_labelColor;
    public static final int LINE_COLOR = R.styleable.ChartView_lineColor;
    public static final int MARKER_COLOR = R.styleable.ChartView_markerColor;
    public static final int MARKER_TEXT_SIZE = R.styleable.ChartView_markerTextSize;
    public static final int MARKER_X_FORMAT = R.styleable.ChartView_markerXFormat;
    public static final int MARKER_Y_FORMAT = R.styleable.ChartView_markerYFormat;
    public static final int MESSAGE_COLOR = R.styleable.ChartView_messageColor;
    public static final int MESSAGE_TEXT_SIZE = R.styleable.ChartView_messageTextSize;
    public static final int NO_VALUE_TEXT = R.styleable.ChartView_noValueText;
    public static final int VALUE_FORMAT = R.styleable.ChartView_valueFormat;
    public static final int Y_AXIS_TITLE = R.styleable.ChartView_yAxisTitle;
    /**
     * A separate array: PLAYER_PRIMARY_COLOR and PLAYER_ACCENT_COLOR index the TypedArray obtained
     * for PLAYER_ATTRS, not the one for ATTRS.
     */
    public static final int[] PLAYER_ATTRS = R.styleable.NqwPlayerUi;
    public static final int PLAYER_PRIMARY_COLOR = R.styleable.NqwPlayerUi_primaryColor;
    public static final int PLAYER_ACCENT_COLOR = R.styleable.NqwPlayerUi_accentColor;
}
