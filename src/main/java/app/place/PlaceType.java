/*
 * Maps the short type tags found in place JSON to place kinds, and each kind to a label resource
 * and a marker icon resource. fromTag scans the constants in declaration order and compares tags
 * case-insensitively. Any tag that matches nothing becomes GEN. The two switch methods differ:
 * INTERSECTION and POI2AOI have their own labels but use the default marker icon. ANY, ARCH and
 * GEN use the defaults for both.
 */
package app.place;

import java.util.EnumSet;

import app.resources.ActionIds;

public enum PlaceType {
    /**
     * Parsed like any other tag, but no switch case names it, so it uses the default label and the
     * default marker.
     */
    ANY("any"),
    ARCH("a"),
    BAR("bar"),
    BUILDING("b"),
    CASTLE("ca"),
    CHURCH("c"),
    /**
     * Returned by fromTag for unknown or null tags. It is also the type given by Place's
     * code-built constructor.
     */
    GEN("g"),
    FOOD("food"),
    INTERSECTION("x"),
    MOSQUE("mo"),
    MUSEUM("m"),
    NAT("nat"),
    NIGHTLIFE("nl"),
    OBS_POINT("obs"),
    PARKING("parking"),
    PICNIC("picnic"),
    /**
     * PointPlace rejects this type unless the "l" lookup yields an area.
     */
    POI2AOI("l"),
    RIVER("r"),
    SHOP("shop"),
    SYNAGOGUE("sy"),
    THEATER("t"),
    WATER("water");

    /**
     * UserPlace.toJson writes this value back as "type", so it must stay unique for fromTag to
     * round-trip it.
     */
    public final String tag;

    PlaceType(String v) {
        tag = v;
    }

    /**
     * Example: "BAR" and "bar" both give BAR, while "zz" gives GEN. A null tag matches nothing,
     * because equalsIgnoreCase(null) is false, so it also gives GEN.
     */
    public static PlaceType fromTag(String t) {
        for (PlaceType g : EnumSet.allOf(PlaceType.class))
            if (g.tag.equalsIgnoreCase(t))
                return g;
        return GEN;
    }

    /**
     * Only ANY, ARCH and GEN reach the default branch.
     */
    public int getLabelRes() {
        switch(this) {
            case BAR:
                return ActionIds.LABEL_BAR;
            case BUILDING:
                return ActionIds.LABEL_BUILDING;
            case CASTLE:
                return ActionIds.LABEL_CASTLE;
            case CHURCH:
                return ActionIds.LABEL_CHURCH;
            case FOOD:
                return ActionIds.LABEL_FOOD;
            case INTERSECTION:
                return ActionIds.LABEL_INTERSECTION;
            case MOSQUE:
                return ActionIds.LABEL_MOSQUE;
            case MUSEUM:
                return ActionIds.LABEL_MUSEUM;
            case NAT:
                return ActionIds.LABEL_NAT;
            case NIGHTLIFE:
                return ActionIds.LABEL_NIGHTLIFE;
            case OBS_POINT:
                return ActionIds.LABEL_OBS_POINT;
            case PARKING:
                return ActionIds.LABEL_PARKING;
            case PICNIC:
                return ActionIds.LABEL_PICNIC;
            case POI2AOI:
                return ActionIds.LABEL_POI2AOI;
            case RIVER:
                return ActionIds.LABEL_RIVER;
            case SHOP:
                return ActionIds.LABEL_SHOP;
            case SYNAGOGUE:
                return ActionIds.LABEL_SYNAGOGUE;
            case THEATER:
                return ActionIds.LABEL_THEATER;
            case WATER:
                return ActionIds.LABEL_WATER;

            default:
                return ActionIds.LABEL_DEFAULT;
        }
    }

    /**
     * Unlike getLabelRes, INTERSECTION and POI2AOI have no case here, so they share the default
     * icon with ANY, ARCH and GEN.
     */
    public int getMarkerIconRes() {
        switch(this) {
            case BAR:
                return ActionIds.MARKER_BAR;
            case BUILDING:
                return ActionIds.MARKER_BUILDING;
            case CASTLE:
                return ActionIds.MARKER_CASTLE;
            case CHURCH:
                return ActionIds.MARKER_CHURCH;
            case FOOD:
                return ActionIds.MARKER_FOOD;
            case MOSQUE:
                return ActionIds.MARKER_MOSQUE;
            case MUSEUM:
                return ActionIds.MARKER_MUSEUM;
            case NAT:
                return ActionIds.MARKER_NAT;
            case NIGHTLIFE:
                return ActionIds.MARKER_NIGHTLIFE;
            case OBS_POINT:
                return ActionIds.MARKER_OBS_POINT;
            case PARKING:
                return ActionIds.MARKER_PARKING;
            case PICNIC:
                return ActionIds.MARKER_PICNIC;
            case RIVER:
                return ActionIds.MARKER_RIVER;
            case SHOP:
                return ActionIds.MARKER_SHOP;
            case SYNAGOGUE:
                return ActionIds.MARKER_SYNAGOGUE;
            case THEATER:
                return ActionIds.MARKER_THEATER;
            case WATER:
                return ActionIds.MARKER_WATER;

            default:
                return ActionIds.MARKER_DEFAULT;
        }
    }
}
