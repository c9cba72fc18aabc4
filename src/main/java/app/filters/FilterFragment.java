/*
 * Filter screen that adds two radio-like groups to the sort order boxes of SortOrderFragment, five
 * difficulty boxes and five user boxes, plus one independent on/off option. onCreateView reads
 * each saved filter from the default shared preferences, checks the matching box, tags every box
 * with its value and remembers the checked box per group. When a box changes, the base class's
 * onCheckedChanged calls the findCheckBox, saveSelection and isCurrentSelection overrides here.
 * These pick the group by looking the view id up in the id arrays and hand sort boxes back to the
 * base class.
 */
package app.filters;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.ViewIds;
import app.route.Amenity;
import app.route.Difficulty;

public class FilterFragment extends SortOrderFragment {
    private CheckBox difficultyBox;
    private CheckBox userBox;
    /**
     * Position i here pairs with position i of the difficulties array in onCreateView, so
     * ViewIds.difficultyEasy is tagged EASY.
     */
    private final Integer[] difficultyIds = new Integer[]{ViewIds.difficultyAny, ViewIds.difficultyEveryone, ViewIds.difficultyEasy, ViewIds.difficultyModerate, ViewIds.difficultyHard};
    private final Integer[] userIds = new Integer[]{ViewIds.userAny, ViewIds.userWalk, ViewIds.userBike, ViewIds.userAccessible, ViewIds.userPets};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Both value arrays must stay as long as the id arrays, because the loops index them with
        // a counter that advances once per id.
        Difficulty[] difficulties = new Difficulty[]{Difficulty.ANY_DIFFICULTY, Difficulty.EVERYONE, Difficulty.EASY, Difficulty.MODERATE, Difficulty.HARD};
        Amenity[] amenities = new Amenity[]{Amenity.ANY_USER, Amenity.WALK, Amenity.BIKE, Amenity.ACCESSIBLE, Amenity.PETS};
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.requireContext());
        Difficulty difficulty = Formatter.readDifficultyFilter(preferences);
        Amenity amenity = Formatter.readUserFilter(preferences);
        int index = 0;

        for (Integer id : this.difficultyIds) {
            CheckBox checkBox = view.findViewById(id);
            Difficulty diff = difficulties[index];
            // If the saved value matches no entry, every box stays unchecked and difficultyBox
            // stays null, so the first pick has no previous box to clear.
            if (difficulty == diff) {
                checkBox.setChecked(true);
                this.difficultyBox = checkBox;
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(this);
            // saveSelection reads this tag back to get the string stored under the difficulty
            // preference key.
            checkBox.setTag(diff);
            ++index;
        }

        index = 0;

        for (Integer checkBoxId : this.userIds) {
            CheckBox checkBox = view.findViewById(checkBoxId);
            Amenity amen = amenities[index];
            if (amenity == amen) {
                checkBox.setChecked(true);
                this.userBox = checkBox;
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(amen);
            ++index;
        }

        CompoundButton optionBox = view.findViewById(ViewIds.filterOption);
        // The option belongs to no group: it starts from the saved boolean, false when absent, and
        // its own listener writes every toggle straight back without the radio logic.
        optionBox.setChecked(preferences.getBoolean("c4w.c_o", false));
        optionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(FilterFragment.this.requireContext()).edit().putBoolean("c4w.c_o", isChecked).apply();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed view's boxes; onCreateView sets them again.
        this.difficultyBox = null;
        this.userBox = null;
    }

    @Override
    int getLayoutId() {
        return Layouts.trailFilter;
    }

    @Override
    CheckBox findCheckBox(int checkboxId) {
        // Example: a tap on the Hard box passes its id, which is found in difficultyIds, so the
        // previously checked difficulty box is returned for the base class to uncheck.
        if (Arrays.asList(this.difficultyIds).contains(checkboxId)) {
            return this.difficultyBox;
        } else {
            return Arrays.asList(this.userIds).contains(checkboxId) ? this.userBox : super.findCheckBox(checkboxId);
        }
    }

    @Override
    void saveSelection(CompoundButton buttonView) {
        int id = buttonView.getId();
        if (Arrays.asList(this.difficultyIds).contains(id)) {
            this.difficultyBox = (CheckBox) buttonView;
            // Stores the tag string of the Difficulty attached to the box in onCreateView.
            PreferenceManager.getDefaultSharedPreferences(this.requireContext()).edit().putString("c4w.difficulty_filter", ((Difficulty) this.difficultyBox.getTag()).tag).apply();
        } else if (Arrays.asList(this.userIds).contains(id)) {
            this.userBox = (CheckBox) buttonView;
            PreferenceManager.getDefaultSharedPreferences(this.requireContext()).edit().putString("c4w.user_filter", ((Amenity) this.userBox.getTag()).tag).apply();
        } else {
            super.saveSelection(buttonView);
        }

    }

    @Override
    boolean isCurrentSelection(CompoundButton buttonView) {
        // A box counts as current if it is the selection of any of the three groups, so an attempt
        // to uncheck it is undone.
        return super.isCurrentSelection(buttonView) || buttonView.equals(this.difficultyBox) || buttonView.equals(this.userBox);
    }
}
