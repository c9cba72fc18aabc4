/*
 * Base for view animations that, once built, holds the target view plus an easing curve and three
 * durations read through MotionUtils from the view's context and MaterialAttrs theme attributes.
 * Each lookup is given a default beside the attribute: a path curve, then 300, 150 and 100.
 * Subclasses use the protected fields.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;
import app.material.MaterialAttrs;

public abstract class MotionSpec {
    private final TimeInterpolator interpolator;
    protected final int durationMedium;
    protected final int durationShort;
    protected final int durationShortest;
    protected final View view;

    public MotionSpec(View view) {
        this.view = view;
        Context context = view.getContext();
        // The default curve is a cubic path with control points (0, 0) and (0, 1).
        this.interpolator = MotionUtils.resolveInterpolator(
                context,
                MaterialAttrs.motionEasing,
                PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f)
        );
        this.durationMedium = MotionUtils.resolveDuration(context, MaterialAttrs.motionDurationMedium, 300);
        this.durationShort = MotionUtils.resolveDuration(context, MaterialAttrs.motionDurationShort, 150);
        this.durationShortest = MotionUtils.resolveDuration(context, MaterialAttrs.motionDurationShortest, 100);
    }
}
