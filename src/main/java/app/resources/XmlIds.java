/*
 * Holds the XML id of the preference screen.
 */
package app.resources;

import com.quanovio.coded4walking.R;

/**
 * Exposes the XML resources that the code reads through static fields.
 */
public abstract class XmlIds {
    public static final int preferences = R.xml.preferences;
}
