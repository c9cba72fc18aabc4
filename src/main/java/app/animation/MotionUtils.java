/*
 * Reads animation settings from the theme, so styles can set motion without code changes.
 * MaterialAttributes.resolve returns null when the theme does not set the attribute, and each
 * method then returns the default it was given.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Reads motion values from the theme; an attribute the theme does not set gives the default.
 */
abstract class MotionUtils {

    /**
     * The interpolator resource the attribute refers to.
     */
    static TimeInterpolator resolveInterpolator(Context context, int attrId, TimeInterpolator defaultInterpolator) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        // The attribute must point at an interpolator resource, because loadInterpolator loads it
        // by tv.resourceId.
        return (tv != null) ? AnimationUtils.loadInterpolator(context, tv.resourceId) : defaultInterpolator;
    }

    /**
     * The duration in milliseconds that the attribute holds.
     */
    static int resolveDuration(Context context, int attrId, int defaultDuration) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        // tv.data is the attribute's raw integer, so the attribute must hold an integer value.
        return (tv != null) ? tv.data : defaultDuration;
    }
}
