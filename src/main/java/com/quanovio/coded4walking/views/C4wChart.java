package com.quanovio.coded4walking.views;

import android.content.Context;
import android.util.AttributeSet;

import chart.ChartView;

import data.DataSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class C4wChart extends ChartView {
	public C4wChart(Context c, AttributeSet a) {
		super(c, a);
	}

	/**
	 * Builds the axis model from a series. A null series gives a null model. Points with a null y
	 * still add their x, but they are left out of the value range.
	 */
	private ChartData createChartModel(DataSeries dataSeries) {
		if (dataSeries == null) {
			return null;
		}
		List<Double> xVals = new ArrayList<>();
		List<Double> yVals = new ArrayList<>();
		for (DataPoint item : dataSeries.points) {
			xVals.add(item.getX());
			Double yVal = item.getY();
			if (yVal != null)
				yVals.add(yVal);
		}
		double rangeMin = 0;
		// With no y values the range stays 0..0. The steps below then turn it into -5..5, which
		// gives grid lines at -5 and 0.
		if (!yVals.isEmpty())
			rangeMin = Math.floor(Collections.min(yVals));
		double rangeMax = 0;
		if (!yVals.isEmpty())
			rangeMax = Math.ceil(Collections.max(yVals));
		double rangeSize = rangeMax - rangeMin;
		// Grid step grows with the size of the value range
		double step = 5;
		if (rangeSize <= 25)
			step = 5;
		else if (rangeSize <= 50)
			step = 10;
		else if (rangeSize <= 100)
			step = 25;
		else if (rangeSize <= 250)
			step = 50;
		else if (rangeSize <= 500)
			step = 100;
		else if (rangeSize <= 1000)
			step = 250;
		else
			step = 500;
		// Align the range to the step and pad it by one step on both ends
		if (rangeMin % step == 0)
			rangeMin -= step;
		// Example: values 12..37 have a size of 25, so the step is 5. The minimum floors to 10 and
		// the maximum becomes 40 + 5 = 45.
		rangeMin = Math.floor(rangeMin / step) * step;
		rangeMax = Math.ceil(rangeMax / step) * step;
		rangeMax += step;
		List<Double> gridLines = new ArrayList<>();
		List<Double> yAxisLabels = new ArrayList<>();
		// The loop stops before rangeMax, so the top grid line is rangeMax - step. In the example
		// that gives lines 10, 15 … 40.
		for (double i = rangeMin; i < rangeMax; i += step) {
			gridLines.add(i);
			yAxisLabels.add(i);
		}
		// The domain ends are taken from the first and last x, so points must arrive in x order.
		// With fewer than two points the maximum stays at 10, or one past a single x of 10 or more.
		double domainMin = 0;
		if (!xVals.isEmpty()) {
			domainMin = xVals.get(0);
			domainMin = Math.floor(domainMin);
		}
		double domainMax = Math.max(10, domainMin + 1);
		if (xVals.size() > 1) {
			domainMax = xVals.get(xVals.size() - 1);
			domainMax = Math.ceil(domainMax);
		}
		return new ChartData(domainMin, domainMax, rangeMin, rangeMax, yAxisLabels, gridLines);
	}

	public void setChartData(DataSeries dataSeries, boolean animate) {
		setData(createChartModel(dataSeries), dataSeries != null ? dataSeries.points : null, animate);
	}
}
