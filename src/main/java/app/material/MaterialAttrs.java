/*
 * Maps the motion durations and easing to fixed Material theme attribute ids.
 */
package app.material;

import com.quanovio.coded4walking.R;

/**
 * Exposes the motion theme attributes that MotionSpec reads through static fields.
 */
public abstract class MaterialAttrs {
    public static final int motionDurationMedium = R.attr.motionDurationMedium2;
    /**
     * The names don't follow the attribute numbers: short reads Short3, shortest reads Short2, and
     * medium reads Medium2.
     */
    public static final int motionDurationShort = R.attr.motionDurationShort3;
    public static final int motionDurationShortest = R.attr.motionDurationShort2;
    public static final int motionEasing = R.attr.motionEasingStandardDecelerateInterpolator;
}
