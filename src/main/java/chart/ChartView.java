/*
 * Draws a line chart over a gradient-filled area, with y-axis labels, dotted grid lines and a
 * touch-driven vertical marker, or a centred message when there is nothing to plot. setData stores
 * a ChartData holding bounds, label and grid values, plus the points, and requests a redraw.
 * onDraw picks a message or drawChart, which sizes the plot rectangle from the measured labels and
 * stores it in fields that the coordinate converters, marker drawing and touch selection read
 * afterwards. Touches near the bottom edge select the nearest point by x and report it to the
 * ChartListener, while other touches go to a GestureDetector that reports double taps.
 */
package chart;

import androidx.core.view.MotionEventCompat;

import res.ChartAttr;
import res.ChartStyleable;
import res.StringIds;

import app.util.DensityUtil;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public abstract class ChartView extends View {
    private Paint linePaint;
    private Paint markerPaint;
    private Paint labelPaint;
    private Paint messagePaint;
    private Paint fillPaint;
    private Paint gridPaint;
    /**
     * Marker dot radius in pixels; it also insets both ends of the plot and sets the height of the
     * bottom touch strip.
     */
    private float markerRadius;
    /**
     * Gap between the y labels and the plot, and between the marker line and its text.
     */
    private float labelPaddingPx;
    private GestureDetector gestureDetector;

    /**
     * The plot rectangle in pixels is recomputed on each drawChart call; dataXToPixel,
     * dataYToPixel, drawMarker and selectAtX read the values left by the last draw.
     */
    private float plotLeft;
    private float plotRight;
    private float plotWidth;
    private float plotBottom;
    private float plotHeight;

    /**
     * Holds the axis bounds, labels and grid lines; while it is null only the empty text is drawn
     * and touches fall through to the base View.
     */
    private ChartData data = null;

    /**
     * Points are kept in the caller's order; the range loop in drawChart and the binary search in
     * selectNearestPoint both rely on ascending x.
     */
    private ArrayList<DataPoint> points;
    /**
     * A null selection parks the marker at the left edge of the plot with no text.
     */
    private DataPoint selectedPoint = null;
    private ChartListener listener = null;
    /**
     * When false the marker is hidden and touches are left to the base View.
     */
    private boolean touchable = true;
    /**
     * Formats y-axis labels when a VALUE_FORMAT pattern is given; otherwise Double.toString is
     * used.
     */
    private DecimalFormat formatter = null;
    /**
     * While non-null this text replaces the chart entirely.
     */
    private String message;
    /**
     * Height as a fraction of width, used by onMeasure when the height is not fixed; 0.5 makes a
     * 400 px wide view 200 px tall.
     */
    private float aspectRatio;
    private String emptyMsg;
    /**
     * Format strings for the marker's x and y text, each given a single double argument.
     */
    private String xFormat;
    private String yFormat;
    private String valueMissingMsg;
    private String yAxisTitle;
    /**
     * Format for the min and max x labels; when null they fall back to Double.toString.
     */
    private String axisFormat;
    /**
     * Fill colours at plotBottom and at plotTop respectively.
     */
    private int[] gradientColors;

    /**
     * Only the XML constructor exists, so init runs with no default style attribute or resource.
     */
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, null, null);
    }

    /**
     * Sets every default first and then lets styled attributes override them, so anything left out
     * of the XML keeps its default; a null attrs skips the theme lookup. A null defStyleAttr or
     * defStyleRes is passed on as 0, which means no default style is looked up.
     */
    protected void init(AttributeSet attrs, Integer defStyleAttr, Integer defStyleRes) {
        final Context context = getContext();
        final int defaultColor = ContextCompat.getColor(context, ChartAttr.markerColor);

        data = null; //If no data has been provided
        points = new ArrayList<>();
        // The detector only sees touches that fall outside the bottom strip, as routed by
        // onTouchEvent.
        gestureDetector = new GestureDetector(context, new GestureHandler());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float DEFAULT_TEXT_SIZE = 16; //sp
        // 16 sp converted to pixels, so the default text size follows the user's font scale; the 5
        // dp and 4 dp sizes below follow screen density only.
        final float defaultTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, displayMetrics);
        final float DEFAULT_MARKER_Radius = 5; //dp
        markerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MARKER_Radius, displayMetrics);
        final float DEFAULT_LINE_WIDTH = 4; //dp
        final float defaultLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_WIDTH, displayMetrics);
        // This single padding value is shared by the y labels, the y-axis title and the marker
        // text.
        labelPaddingPx = DensityUtil.dpToPx(context, 8);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(defaultLineWidth);
        linePaint.setColor(Color.DKGRAY);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(defaultColor);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(defaultTextSizePx);
        labelPaint.setColor(Color.DKGRAY);
        messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        messagePaint.setTextSize(defaultTextSizePx);
        messagePaint.setColor(Color.DKGRAY);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Intervals of 1 on and 1 off give the dotted look of the grid lines.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));

        message = null;
        aspectRatio = 0.5f;
        emptyMsg = context.getString(StringIds.emptyTextId);
        xFormat = context.getString(StringIds.markerXFormatId);
        yFormat = context.getString(StringIds.markerYFormatId);
        valueMissingMsg = context.getString(StringIds.noValueTextId);
        formatter = null;
        axisFormat = null;
        yAxisTitle = null;
        // LinearGradient needs at least two colours.
        gradientColors = new int[]{Color.WHITE, Color.WHITE};
        if (attrs != null) {
            final int defStyleAttrValue = defStyleAttr != null ? defStyleAttr : 0;
            final int defStyleResValue = defStyleRes != null ? defStyleRes : 0;
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ChartStyleable.ATTRS, defStyleAttrValue, defStyleResValue);
            linePaint.setColor(a.getColor(ChartStyleable.LINE_COLOR, Color.DKGRAY));
            // The marker text size is applied to both the marker text and the axis labels, while
            // the message has its own size.
            final int markerTextSize = a.getDimensionPixelSize(ChartStyleable.MARKER_TEXT_SIZE, (int) defaultTextSizePx);
            markerPaint.setColor(a.getColor(ChartStyleable.MARKER_COLOR, defaultColor));
            markerPaint.setTextSize(markerTextSize);
            labelPaint.setColor(a.getColor(ChartStyleable.LABEL_COLOR, Color.DKGRAY));
            labelPaint.setTextSize(markerTextSize);
            messagePaint.setColor(a.getColor(ChartStyleable.MESSAGE_COLOR, Color.DKGRAY));
            final int messageTextSize = a.getDimensionPixelSize(ChartStyleable.MESSAGE_TEXT_SIZE, (int) defaultTextSizePx);
            messagePaint.setTextSize(messageTextSize);
            gradientColors = new int[]{
                    a.getColor(ChartStyleable.GRADIENT_START_COLOR, Color.WHITE),
                    a.getColor(ChartStyleable.GRADIENT_END_COLOR, Color.WHITE),
            };

            final String xFormatString = a.getString(ChartStyleable.MARKER_X_FORMAT);
            // A missing attribute leaves the string-resource default in place; the empty and
            // missing-value texts below follow the same pattern.
            xFormat = xFormatString == null ? xFormat : xFormatString;
            final String yFormatString = a.getString(ChartStyleable.MARKER_Y_FORMAT);
            yFormat = yFormatString == null ? yFormat : yFormatString;
            final String valueFormat = a.getString(ChartStyleable.VALUE_FORMAT);
            // A pattern that DecimalFormat rejects throws IllegalArgumentException here, during
            // inflation.
            formatter = (valueFormat == null) ? null : new DecimalFormat(valueFormat);
            yAxisTitle = a.getString(ChartStyleable.Y_AXIS_TITLE);
            axisFormat = a.getString(ChartStyleable.AXIS_FORMAT);
            //Set measurement parameters
            aspectRatio = a.getFloat(ChartStyleable.ASPECT_RATIO, aspectRatio);

            final String emptyMsgString = a.getString(ChartStyleable.EMPTY_TEXT);
            emptyMsg = emptyMsgString == null ? emptyMsg : emptyMsgString;
            final String valueMissingMsgString = a.getString(ChartStyleable.NO_VALUE_TEXT);
            valueMissingMsg = valueMissingMsgString == null ? valueMissingMsg : valueMissingMsgString;

            // The TypedArray must be recycled only after its last read.
            a.recycle();
        }
    }

    /**
     * Measures the labels, derives the plot rectangle from them, then draws the x labels, the line
     * and its fill, the y-axis title, the grid lines and the y labels, and finally the marker on
     * top. The converters divide by the data ranges, so this runs only after onDraw has ruled out
     * missing, unusable or empty data.
     */
    protected void drawChart(Canvas canvas) {
        final float canvasWidth = canvas.getWidth();
        final float canvasHeight = canvas.getHeight();


        // The min and max x labels decide how much height is reserved under the plot; the taller
        // of the two wins.
        final String minXValStr = axisFormat != null
                ? String.format(Locale.getDefault(), axisFormat, ChartData.getMinX(data))
                : Double.toString(ChartData.getMinX(data));
        Rect minXTextBounds = new Rect();//TODO: Allocating layout objects in real time - not great
        labelPaint.getTextBounds(minXValStr, 0, minXValStr.length(), minXTextBounds);
        final float xAxisLabelHeight = minXTextBounds.height();

        final String maxXValStr = axisFormat != null
                ? String.format(Locale.getDefault(), axisFormat, ChartData.getMaxX(data))
                : Double.toString(ChartData.getMaxX(data));
        Rect maxXTextBounds = new Rect();//TODO: Allocating layout objects in real time - not great
        labelPaint.getTextBounds(maxXValStr, 0, maxXValStr.length(), maxXTextBounds);
        final float xAxisLabelHeightMax = Math.max(xAxisLabelHeight, maxXTextBounds.height());
        // An 8 dp gap separates the plot bottom from the x labels.
        final float xAxisSeparation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // The left margin is the widest y label, or the title, plus padding; a 40 px label with 8
        // px padding reserves 48 px.
        float yAxisLabelWidth = 0;
        final ArrayList<Double> axisLabels = ChartData.getAxisLabels(data);
        for (double yAxisLabelVal : axisLabels) {
            Rect yLabelBounds = new Rect();//TODO: Allocating layout objects in real time - not great
            final String yValStr = formatValue(yAxisLabelVal);
            labelPaint.getTextBounds(yValStr, 0, yValStr.length(), yLabelBounds);
            yAxisLabelWidth = Math.max(yAxisLabelWidth, yLabelBounds.width() + labelPaddingPx);
        }
        float yAxisTitleHeight = 0;
        // Half the title height is added above the plot so that the title, centred on plotTop,
        // stays inside the top padding.
        if (yAxisTitle != null) {
            Rect yAxisTitleBounds = new Rect();//TODO: Allocating layout objects in real time - not great
            labelPaint.getTextBounds(yAxisTitle, 0, yAxisTitle.length(), yAxisTitleBounds);
            yAxisTitleHeight = yAxisTitleBounds.height();
            yAxisLabelWidth = Math.max(yAxisLabelWidth, yAxisTitleBounds.width() + labelPaddingPx);
        }

        // Example: a 300 px canvas with no padding, 20 px x labels and an 8 px gap gives
        // plotBottom 272; with no title plotTop is 0, so plotHeight is 272.
        plotBottom = canvasHeight - getPaddingBottom() - xAxisLabelHeightMax - xAxisSeparation;
        final float plotTop = getPaddingTop() + yAxisTitleHeight / 2;
        plotHeight = plotBottom - plotTop;
        // Insetting both sides by markerRadius keeps the marker dot fully visible at minX and at
        // maxX.
        plotLeft = getPaddingLeft() + yAxisLabelWidth + markerRadius;
        plotRight = canvasWidth - getPaddingRight() - markerRadius;
        plotWidth = plotRight - plotLeft;

        // Vertical gradient from the first colour at plotBottom to the second at plotTop; CLAMP
        // extends the end colours beyond that span.
        final Shader fillGradient = new LinearGradient(plotLeft, plotBottom, plotLeft, plotTop, gradientColors, null, Shader.TileMode.CLAMP);

        //draw x axis text
        canvas.drawText(minXValStr, plotLeft, canvasHeight - getPaddingBottom(), labelPaint);
        Rect maxXValTextBounds = new Rect();//TODO: Allocating layout objects in real time - not great
        labelPaint.getTextBounds(maxXValStr, 0, maxXValStr.length(), maxXValTextBounds);
        // The max label is right-aligned to plotRight; both x labels use the bottom padding line
        // as their baseline.
        canvas.drawText(maxXValStr, plotRight - maxXValTextBounds.width(), canvasHeight - getPaddingBottom(), labelPaint);

        //draw filled path
        Path fillPath = new Path(); //TODO: Allocating layout objects in real time - not great
        // prevPoint joins consecutive drawn points and stays null until the first point inside the
        // x range that has a y value.
        ScreenPoint prevPoint = null;
        // The fill starts at the bottom-left corner, follows the line, drops to plotBottom under
        // the last drawn point, and is closed back along the bottom when filled.
        fillPath.moveTo(plotLeft, plotBottom);
        for (DataPoint point : points) {
            // Points left of minX are skipped, and the first point right of maxX ends the loop,
            // since later points would lie even further right.
            if (point.getX() < ChartData.getMinX(data)) {
                continue;
            }
            if (point.getX() > ChartData.getMaxX(data)) {
                break;
            }
            final float xPos = dataXToPixel(point.getX());
            final Double yVal = point.getY();
            // A null y is skipped, so the line and fill bridge straight across to the next point
            // that has a value.
            if (yVal == null) {
                continue;
            }
            final float yPos = dataYToPixel(yVal);
            ScreenPoint nextPoint = new ScreenPoint(xPos, yPos);
            if (prevPoint != null) {
                canvas.drawLine(prevPoint.x, prevPoint.y, nextPoint.x, nextPoint.y, linePaint);
            }
            fillPath.lineTo(nextPoint.x, nextPoint.y);
            prevPoint = nextPoint;
        }
        // With no drawable point the path holds only the starting corner and fills nothing.
        if (prevPoint != null) {
            fillPath.lineTo(prevPoint.x, plotBottom);
        }
        fillPaint.setShader(fillGradient);
        canvas.drawPath(fillPath, fillPaint);

        //draw y axis title
        if (yAxisTitle != null) {
            Rect yAxisTitleBounds = new Rect(); //TODO: Allocating layout objects in real time - not great
            labelPaint.getTextBounds(yAxisTitle, 0, yAxisTitle.length(), yAxisTitleBounds);
            // The title is right-aligned against the plot like the y labels, with its baseline at
            // plotTop plus half the title height.
            canvas.drawText(yAxisTitle, plotLeft - labelPaddingPx - yAxisTitleBounds.width(), plotTop + yAxisTitleHeight / 2, labelPaint);
        }

        //draw grid lines
        final ArrayList<Double> gridLines = ChartData.getGridLines(data);
        for (double gridLineDouble : gridLines) {
            // Grid values are y data values, so any outside minY..maxY land outside the plot
            // rectangle.
            final float yGridLine = dataYToPixel(gridLineDouble);
            canvas.drawLine(plotLeft, yGridLine, plotRight, yGridLine, gridPaint);
        }

        //draw axis labels
        for (double yAxisLabelVal : axisLabels) {
            final String yValStr = formatValue(yAxisLabelVal);
            Rect yLabelBounds = new Rect();//TODO: Allocating layout objects in real time - not great
            labelPaint.getTextBounds(yValStr, 0, yValStr.length(), yLabelBounds);
            // Each y label is right-aligned against the plot and centred vertically on its value
            // by adding half its text height to the baseline.
            canvas.drawText(yValStr, plotLeft - labelPaddingPx - yLabelBounds.width(), dataYToPixel(yAxisLabelVal) + yLabelBounds.height() / 2f, labelPaint);
        }
        // Drawing the marker last puts it over the line and fill.
        drawMarker(canvas);
    }

    /**
     * True for touches no higher than one marker diameter above plotBottom, which covers the dot
     * row and the x labels below it; with plotBottom 272 and a 10 px radius the strip starts at y
     * 252. It uses the rectangle from the last draw.
     */
    protected boolean isTouchOnPlot(MotionEvent event) {
        return event.getY() >= plotBottom - markerRadius * 2;
    }

    /**
     * Draws nothing unless interaction is allowed and there is usable data with points. The marker
     * is a dot on plotBottom plus a vertical line up to the top padding, not to plotTop, so the
     * line also crosses the title area.
     */
    private void drawMarker(Canvas canvas) {
        if (!touchable || data == null || !ChartData.isUsable(data) || points.isEmpty()) {
            return;
        }
        final float plotTop = getPaddingTop();
        if (selectedPoint == null) {
            canvas.drawCircle(plotLeft, plotBottom, markerRadius, markerPaint);
            canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, markerPaint);
        } else {
            final float xPos = dataXToPixel(selectedPoint.getX());
            canvas.drawCircle(xPos, plotBottom, markerRadius, markerPaint);
            canvas.drawLine(xPos, plotBottom, xPos, plotTop, markerPaint);

            Rect markerXLabelBounds = new Rect();//TODO: Allocating layout objects in real time - not great
            Rect markerYLabelBounds = new Rect();//TODO: Allocating layout objects in real time - not great
            // A missing y value shows the configured missing-value text instead of formatted text.
            final String markerXTxt = String.format(Locale.getDefault(), xFormat, selectedPoint.getX());
            final Double yValue = selectedPoint.getY();
            final String markerYTxt;
            if (yValue != null) {
                markerYTxt = String.format(Locale.getDefault(), yFormat, yValue);
            } else {
                markerYTxt = valueMissingMsg;
            }
            markerPaint.getTextBounds(markerXTxt, 0, markerXTxt.length(), markerXLabelBounds);
            markerPaint.getTextBounds(markerYTxt, 0, markerYTxt.length(), markerYLabelBounds);
            final int maxTextWidth = Math.max(markerXLabelBounds.width(), markerYLabelBounds.width());
            // Text goes right of the line unless the wider of the two labels would pass plotRight,
            // in which case each label is right-aligned to the left of the line; with xPos 380,
            // padding 8, 60 px text and plotRight 420, 448 > 420 puts it on the left.
            if (xPos + labelPaddingPx + maxTextWidth > plotRight) {
                //Draw marker text to the left
                canvas.drawText(markerXTxt, xPos - labelPaddingPx - markerXLabelBounds.width(), plotTop + markerXLabelBounds.height(), markerPaint);
                // The y text is stacked one padding below the x text, both measured down from the
                // top padding.
                canvas.drawText(markerYTxt, xPos - labelPaddingPx - markerYLabelBounds.width(), plotTop + markerXLabelBounds.height() + labelPaddingPx + markerYLabelBounds.height(), markerPaint);
            } else {
                //Draw marker text to the right
                canvas.drawText(markerXTxt, xPos + labelPaddingPx, plotTop + markerXLabelBounds.height(), markerPaint);
                canvas.drawText(markerYTxt, xPos + labelPaddingPx, plotTop + markerXLabelBounds.height() + labelPaddingPx + markerYLabelBounds.height(), markerPaint);
            }
        }
    }

    /**
     * Binary search that expects points sorted by ascending x. A click at or beyond either end
     * picks that end point. Otherwise it narrows a bracket whose left point lies below the click
     * and whose right point lies above it, stopping when the indices are adjacent, and then picks
     * the nearer point, with ties going left. For x values 0, 10 and 20, a click at 14 brackets 10
     * and 20 with distances 4 and 6, so 20 is chosen; an exact hit returns at once.
     */
    private void selectNearestPoint(double xClick) {
        if (points == null || points.isEmpty()) {
            selectedPoint = null;
        } else if (xClick <= points.get(0).getX()) {
            selectedPoint = points.get(0);
        } else if (xClick >= points.get(points.size() - 1).getX()) {
            selectedPoint = points.get(points.size() - 1);
        } else {
            int closeIndex1 = 0;
            int closeIndex2 = points.size() - 1;
            while (closeIndex2 - closeIndex1 > 1) {
                int checkIndex = (closeIndex1 + closeIndex2) / 2;
                DataPoint checkPoint = points.get(checkIndex);
                if (checkPoint.getX() == xClick) {
                    selectedPoint = checkPoint;
                    return;
                }
                if (xClick < checkPoint.getX()) {
                    //look further left
                    closeIndex2 = checkIndex;
                } else if (xClick > checkPoint.getX()) {
                    //look further right
                    closeIndex1 = checkIndex;
                }
            }
            //Pick the closest of the two indices
            DataPoint closeValue1 = points.get(closeIndex1);
            DataPoint closeValue2 = points.get(closeIndex2);
            if (Math.abs(closeValue2.getX() - xClick) < Math.abs(xClick - closeValue1.getX())) {
                selectedPoint = closeValue2;
            } else {
                selectedPoint = closeValue1;
            }
        }
    }

    /**
     * It is used for both the measuring and the drawing pass of the y labels, so the measured
     * widths match the drawn text.
     */
    private String formatValue(double value) {
        return formatter != null ? formatter.format(value) : Double.toString(value);
    }

    /**
     * Clamps the touch to the plot, maps it linearly back to a data x and selects the nearest
     * point. With plotLeft 50, plotRight 450, minX 0 and xRange 100, a touch at 250 gives 0 + 200
     * * 100 / 400 = 50. The listener fires on every call, including repeats of the same point
     * during a drag.
     */
    private void selectAtX(float xClickPx) {
        //Find the X data value represented by the users selection
        //Make sure we clamp to the range of data
        float xClickInPlotArea = Math.min(Math.max(xClickPx, plotLeft), plotRight) - plotLeft;
        double pointerX = ChartData.getMinX(data) + xClickInPlotArea * ChartData.getXRange(data) / (plotRight - plotLeft);

        selectNearestPoint(pointerX);
        if (listener != null && selectedPoint != null && touchable) {
            listener.onSelect(selectedPoint);
        }
    }

    /**
     * Linear map from minX..maxX onto plotLeft..plotLeft + plotWidth; values outside the range
     * land outside the plot.
     */
    private float dataXToPixel(double xVal) {
        //Find x value on plot as proportion of range
        return (float) (plotLeft + ((xVal - ChartData.getMinX(data)) * plotWidth / ChartData.getXRange(data)));
    }

    /**
     * The map is inverted because screen y grows downward: minY maps to plotBottom and maxY to
     * plotBottom minus plotHeight.
     */
    private float dataYToPixel(double yVal) {
        //Find y value on plot as proportion of range
        return (float) (plotBottom - ((yVal - ChartData.getMinY(data)) * plotHeight / ChartData.getYRange(data)));
    }

    /**
     * Replaces the data and copies the given elements into the existing list, leaving it empty for
     * a null collection. The selection survives only if the new list contains an equal point, so
     * DataPoint equality decides whether the marker keeps its place across a refresh. Any message
     * is cleared, so the chart or the empty text shows again.
     */
    public void setData(ChartData data, Collection points, boolean allowUserInteraction) {
        message = null;
        this.data = data;
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
        if (!this.points.contains(selectedPoint)) {
            selectedPoint = null;
        }
        touchable = allowUserInteraction;
        invalidate();
    }

    /**
     * A null message hands the view back to the data.
     */
    public void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    public void setMessage(int msgRefId) {
        setMessage(getContext().getString(msgRefId));
    }

    /**
     * Shows or hides the marker and turns touch selection on or off, while keeping the current
     * selection.
     */
    public void setUserInteractionAllowed(boolean allowed) {
        touchable = allowed;
        invalidate();
    }

    /**
     * Returns this so calls can be chained.
     */
    public ChartView setListener(ChartListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A message set by setMessage takes priority over data. Missing, unusable or empty data shows
        // the empty text, so drawChart always has positive ranges and at least one point.
        if (message != null) {
            drawMessage(canvas, message);
        } else if (data == null || !ChartData.isUsable(data) || points.isEmpty()) {
            drawMessage(canvas, emptyMsg);
        } else {
            drawChart(canvas);
        }
    }

    /**
     * Centres the text horizontally and vertically using its measured bounds.
     */
    private void drawMessage(Canvas canvas, String msg) {
        Rect textBounds = new Rect();//TODO: Allocating layout objects in real time - not great
        messagePaint.getTextBounds(msg, 0, msg.length(), textBounds);
        canvas.drawText(msg, canvas.getWidth() / 2f - textBounds.width() / 2f, canvas.getHeight() / 2f + textBounds.height() / 2f, messagePaint);
    }

    /**
     * Changes only a height that is not fixed: UNSPECIFIED takes width times aspectRatio, and
     * AT_MOST takes the smaller of that and the limit, so a width of 600 with ratio 0.5 and an
     * AT_MOST of 250 gives 250. EXACTLY keeps the parent's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            final int idealHeight = (int) (getMeasuredWidth() * aspectRatio);
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                setMeasuredDimension(getMeasuredWidth(), idealHeight);
            } else {
                setMeasuredDimension(getMeasuredWidth(), Math.min(idealHeight, getMeasuredHeight()));
            }
        }
    }

    /**
     * Without usable data, or with interaction off, the base View handles the touch. Touches in
     * the bottom strip are always consumed, and only down and move update the selection and
     * redraw. Other touches go to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || !ChartData.isUsable(data) || !touchable) {
            return super.onTouchEvent(event);
        } else if (isTouchOnPlot(event)) {
            final int maskedAction = MotionEventCompat.getActionMasked(event);
            switch (maskedAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    selectAtX(event.getX());
                    invalidate();
                    break;
                }
            }
            return true;
        } else {
            //Detect taps and such
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * A plotted value whose null y marks a missing value: the line skips it and the marker shows
     * the missing-value text for it.
     */
    public interface DataPoint {
        double getX();

        Double getY();
    }

    /**
     * onSelect comes from touch selection in the bottom strip, and onDoubleTap from a double tap
     * elsewhere on the view.
     */
    public interface ChartListener {
        void onSelect(DataPoint point);

        void onDoubleTap();
    }

    /**
     * Axis bounds plus the y-label and grid-line values, with the collections copied into new
     * lists. The ranges and validity are computed once in the constructor, and the data is usable
     * only when maxX exceeds minX and maxY exceeds minY.
     */
    public static class ChartData {
        private final double minX;
        private final double maxX;
        private final double minY;
        private final double maxY;
        private double xRange;
        private double yRange;
        private final ArrayList<Double> gridLines;
        private final ArrayList<Double> axisLabels;
        private boolean valid;

        /**
         * A null label or grid collection becomes an empty list. Bounds of minX 0, maxX 10, minY 5
         * and maxY 5 give yRange 0, so the view shows the empty text.
         */
        public ChartData(double minX, double maxX, double minY, double maxY, Collection axisLabels, Collection gridLines) {

            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.axisLabels = axisLabels != null ? new ArrayList(axisLabels) : new ArrayList();
            this.gridLines = gridLines != null ? new ArrayList(gridLines) : new ArrayList();
            computeRanges();
        }

        static double getXRange(ChartData chartData) {
            return chartData.xRange;
        }

        static double getYRange(ChartData chartData) {
            return chartData.yRange;
        }

        static double getMaxX(ChartData chartData) {
            return chartData.maxX;
        }

        static double getMinX(ChartData chartData) {
            return chartData.minX;
        }

        static double getMinY(ChartData chartData) {
            return chartData.minY;
        }

        static ArrayList<Double> getGridLines(ChartData chartData) {
            return chartData.gridLines;
        }

        static ArrayList<Double> getAxisLabels(ChartData chartData) {
            return chartData.axisLabels;
        }

        static boolean isUsable(ChartData chartData) {
            return chartData.isValid();
        }

        private boolean isValid() {
            return valid;
        }

        /**
         * A NaN bound makes its range NaN, which also fails the greater-than-zero test.
         */
        private void computeRanges() {
            //Compute ranges
            xRange = maxX - minX;
            yRange = maxY - minY;

            //Check validity of data content
            valid = xRange > 0 && yRange > 0;
        }

        /**
         * The four bounds are compared with Double.compare, so NaN equals NaN and 0.0 differs from
         * -0.0, and then the label and grid lists are compared in order. The ranges and validity
         * follow from the bounds, so they are left out.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ChartData chartData = (ChartData) o;

            if (Double.compare(chartData.minX, minX) != 0) {
                return false;
            }

            if (Double.compare(chartData.maxX, maxX) != 0) {
                return false;
            }

            if (Double.compare(chartData.minY, minY) != 0) {
                return false;
            }

            if (Double.compare(chartData.maxY, maxY) != 0) {
                return false;
            }

            if (!axisLabels.equals(chartData.axisLabels)) {
                return false;
            }

            return gridLines.equals(chartData.gridLines);
        }

        /**
         * Combines the same fields as equals, hashing each double's bits the way Double.hashCode
         * does, so equal instances hash alike.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(minX);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(maxX);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(minY);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(maxY);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + axisLabels.hashCode();
            result = 31 * result + gridLines.hashCode();
            return result;
        }
    }

    /**
     * Pixel position of the previous drawn point while the line is being built.
     */
    private static class ScreenPoint {
        private final float x;
        private final float y;

        private ScreenPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Returning true from onDown makes the detector claim the gesture, so later events of it keep
     * arriving and a double tap can be recognised.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (listener != null) {
                listener.onDoubleTap();
            }
            return true;
        }
    }
}
