package app.profile;

import java.util.ArrayList;

/**
 * A track line that also has its points as the online map draws them.
 */
public interface DetailedProfile {
    /**
     * The points as com.google.android.gms.maps.model.LatLng, in order.
     */
    ArrayList getDetailedPoints();
}
