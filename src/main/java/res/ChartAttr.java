/*
 * Maps the player default colour and the chart marker colour resources to static int ids.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the colours that the code reads through static fields.
 */
public abstract class ChartAttr {
    public static final int playerDefaultColor = R.color.player_default;
    public static final int markerColor = R.color.chart_marker;
}
