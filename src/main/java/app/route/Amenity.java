/*
 * Maps each amenity tag to an enum constant and an icon resource. Lookup compares tags exactly.
 */
package app.route;

import app.resources.ActionIds;

/**
 * Who a route suits. The tag is the value in a route's "amenities" and of the user filter setting.
 */
public enum Amenity {
    ANY_USER("any", 0),
    WALK("walk", ActionIds.amenityWalk),
    BIKE("bike", ActionIds.amenityBike),
    ACCESSIBLE("accessible", ActionIds.amenityAccessible),
    PETS("pets", ActionIds.amenityPets);

    public final String tag;
    private final int iconRes;

    Amenity(String tag, int iconRes) {
        this.tag = tag;
        this.iconRes = iconRes;
    }

    /**
     * A null or unknown tag returns ANY_USER.
     */
    public static Amenity fromTag(String tag) {
        // The match is case-sensitive, so "Walk" is not WALK and falls through to ANY_USER.
        for (Amenity amenity : values())
            if (amenity.tag.equals(tag))
                return amenity;
        return ANY_USER;
    }

    /**
     * ANY_USER has no icon and returns 0.
     */
    public int getIconRes() {
        // A caller must check for 0 before using this as a drawable id.
        return iconRes;
    }
}
