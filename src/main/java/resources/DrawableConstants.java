/*
 * Exposes one drawable resource id as a public static int field.
 */
package resources;

public abstract class DrawableConstants {
    public static int iconDrawable = R.drawable.ic_help_white_24dp;
}
