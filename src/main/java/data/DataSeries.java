/*
 * A public, fixed list that callers fill in place and keep in x order.
 */
package data;

import java.util.ArrayList;

import chart.ChartView;

/**
 * The points of one chart line, in ascending x order.
 */
public class DataSeries {
    public final ArrayList<ChartView.DataPoint> points = new ArrayList<>();
}
