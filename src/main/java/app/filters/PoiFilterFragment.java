/*
 * Point-of-interest filter that extends the sort order screen with a radio-like group of one check
 * box per place type, built at runtime rather than inflated. onCreateView reads the saved type,
 * creates and tags the boxes, records their generated ids and deals them across three columns. The
 * base class's onCheckedChanged then routes through the overrides here, which recognise this group
 * by the recorded ids and save the chosen type's tag.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import app.place.PlaceType;
import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.ViewIds;
import app.util.AppUtils;
import app.util.DensityUtil;

public class PoiFilterFragment extends SortOrderFragment {
    private CheckBox poiBox;
    /**
     * Eighteen types, dealt round-robin so each column gets six; this order sets both column and
     * row position.
     */
    private final PlaceType[] poiTypes = new PlaceType[]{PlaceType.GEN, PlaceType.NAT, PlaceType.BUILDING, PlaceType.MUSEUM, PlaceType.THEATER, PlaceType.CASTLE,
            PlaceType.CHURCH, PlaceType.MOSQUE, PlaceType.SYNAGOGUE, PlaceType.FOOD, PlaceType.BAR, PlaceType.SHOP, PlaceType.NIGHTLIFE, PlaceType.OBS_POINT,
            PlaceType.WATER, PlaceType.PARKING, PlaceType.PICNIC, PlaceType.RIVER};
    /**
     * Ids of the generated boxes, refilled on every onCreateView so ids from an earlier view are
     * not matched.
     */
    private final ArrayList poiIds = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = this.requireContext();
        PlaceType placeType = Formatter.getPoiType(PreferenceManager.getDefaultSharedPreferences(context));
        LinearLayout[] layouts = new LinearLayout[]
                {view.findViewById(ViewIds.poiColumnFirst),
                        view.findViewById(ViewIds.poiColumnSecond),
                        view.findViewById(ViewIds.poiColumnThird)};
        int padding = DensityUtil.dpToPx(context, 16);
        // Both width and height wrap the content. A single params object is shared by every
        // box.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.poiIds.clear();
        int index = 0;

        // Check boxes are created at runtime and spread over three columns.
        for (PlaceType type : this.poiTypes) {
            CheckBox checkBox = new CheckBox(context);
            // A view id is needed because findCheckBox and saveSelection recognise this group by
            // getId().
            AppUtils.assignViewId(checkBox);
            this.poiIds.add(checkBox.getId());
            checkBox.setLayoutParams(linearLayoutParams);
            // The type's marker icon sits on the right of the box, separated by 16 dp converted to
            // pixels above.
            checkBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, type.getMarkerIconRes(), 0);
            checkBox.setCompoundDrawablePadding(padding);
            // If the saved type equals none in the list, no box is checked and poiBox stays null.
            if (placeType.equals(type)) {
                checkBox.setChecked(true);
                this.poiBox = checkBox;
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(type);
            // Example: the fifth type, index 4, goes to column 4 % 3 = 1, the second column.
            layouts[index % 3].addView(checkBox);
            ++index;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference to a box of the destroyed view.
        this.poiBox = null;
    }

    @Override
    int getLayoutId() {
        return Layouts.poiFilter;
    }

    @Override
    CheckBox findCheckBox(int checkboxId) {
        // The int id is boxed before the lookup, so contains compares Integer values.
        return poiIds.contains(checkboxId) ? this.poiBox : super.findCheckBox(checkboxId);
    }

    @Override
    void saveSelection(CompoundButton buttonView) {
        if (poiIds.contains(buttonView.getId())) {
            this.poiBox = (CheckBox) buttonView;
            // Stores the tag string of the PlaceType attached to the box in onCreateView.
            PreferenceManager.getDefaultSharedPreferences(this.requireContext()).edit().putString("c4w.poiType", ((PlaceType) this.poiBox.getTag()).tag).apply();
        } else {
            super.saveSelection(buttonView);
        }

    }

    @Override
    boolean isCurrentSelection(CompoundButton buttonView) {
        return super.isCurrentSelection(buttonView) || buttonView.equals(this.poiBox);
    }
}
