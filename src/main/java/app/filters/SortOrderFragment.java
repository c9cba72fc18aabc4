/*
 * Abstract base for filter screens: it inflates the subclass's layout, sets up two sort order
 * boxes and turns each group of check boxes into a radio group. onCheckedChanged relies on three
 * hooks, findCheckBox, saveSelection and isCurrentSelection, which subclasses extend for their own
 * groups and leave to this class for the sort boxes. Choices are saved to the default shared
 * preferences.
 */
package app.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.resources.Formatter;
import app.resources.ViewIds;
import navigation.SortHelper;

abstract class SortOrderFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, SortHelper.SortCallbacks {
    /**
     * The checked sort order box, or null when the saved order is neither 0 nor 1 or the view is
     * gone.
     */
    private CheckBox selectedBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(this.getLayoutId(), container, false);
        int[] checkBoxes = new int[]{ViewIds.sortOrderFirst, ViewIds.sortOrderSecond};
        // The first box stands for 0 and the second for 1; a saved order of 1 checks the second
        // box.
        int[] values = new int[]{0, 1};
        int order = Formatter.getSortingOrder(PreferenceManager.getDefaultSharedPreferences(this.requireContext()));
        for (int i = 0; i < 2; i++) {
            CheckBox checkBox = view.findViewById(checkBoxes[i]);
            int value = values[i];
            if (order == value) {
                checkBox.setChecked(true);
                this.selectedBox = checkBox;
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(this);
            // saveSelection unboxes this tag as the int written under the sorting order key.
            checkBox.setTag(value);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.selectedBox = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public SortHelper.SortOrder sortOrder() {
        // The order comes from this fragment's own tag, not from the check boxes.
        return SortHelper.sortOrderFor(this.getTag());
    }

    /**
     * Ignores the id: a box reaching this version belongs to the sort group.
     */
    CheckBox findCheckBox(int checkboxId) {
        return this.selectedBox;
    }

    void saveSelection(CompoundButton buttonView) {
        int id = buttonView.getId();
        // Ids outside the sort group are ignored here, leaving the stored selection unchanged.
        if (id != ViewIds.sortOrderFirst && id != ViewIds.sortOrderSecond) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.requireContext());
        this.selectedBox = (CheckBox) buttonView;
        preferences.edit().putInt("c4w.sorting_order", (Integer) this.selectedBox.getTag()).apply();
    }

    boolean isCurrentSelection(CompoundButton buttonView) {
        return buttonView.equals(this.selectedBox);
    }

    // Radio-like behaviour: the selected box of a group cannot be unchecked,
    // and checking another box unchecks the previous one.
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked && isCurrentSelection(buttonView)) {
            buttonView.setChecked(true);
        } else {
            if (isChecked) {
                // The previous box must be looked up before saveSelection replaces the stored
                // selection with the new one.
                CompoundButton checked = findCheckBox(buttonView.getId());
                saveSelection(buttonView);
                if (checked != null) {
                    // Unchecking the old box fires this listener again with false, but by then it
                    // is no longer the current selection, so it stays unchecked.
                    checked.setChecked(false);
                }
            }

        }
    }

    /**
     * The returned layout must contain both sort order boxes, since onCreateView looks them up by
     * id.
     */
    abstract int getLayoutId();
}
