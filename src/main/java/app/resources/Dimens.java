/*
 * Holds the dimension id of the map padding.
 */
package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the dimensions that the code reads through static fields.
 */
public abstract class Dimens {
    public static final int mapPadding = R.dimen.map_padding;
}
