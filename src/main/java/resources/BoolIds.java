/*
 * Maps the default-alerts boolean resource to a static int id.
 */
package resources;

/**
 * Exposes the booleans that the code reads through static fields.
 */
public abstract class BoolIds {
    public static final int defaultAlertsEnabled = R.bool.default_alerts_enabled;
}
