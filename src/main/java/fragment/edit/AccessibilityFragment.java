/*
 * Edits a route's difficulty and amenities on top of the shared name and description editor in
 * BaseEditFragment. newInstance stores the route key in the arguments, and contentFromPaths turns
 * the first path back into an editable route. updateView fills the difficulty radio group and the
 * amenity checkbox array from the route. The two selection callbacks write each choice straight
 * into the route and then call onEditsChanged, which passes the route to the host; language
 * choices fall through to the base class.
 */
package fragment.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwCheckboxArray;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.Arrays;

import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.route.Amenity;
import app.content.ContentProvider;
import app.route.Difficulty;
import app.content.EditableContentProvider;
import app.content.Track;

/**
 * Fragment to edit Tracks and their descriptions in the available languages.
 */
public class AccessibilityFragment extends BaseEditFragment implements
    NqwCheckboxArray.ItemCheckedListener {
  
  /**
   * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
   */
  private NqwCheckboxArray accessibilityGroup;
  
  public static AccessibilityFragment newInstance(@NonNull EditableContentProvider route) {
    final AccessibilityFragment instance = new AccessibilityFragment();
    final Bundle args = new Bundle();
    // A one-element array; contentFromPaths likewise reads only paths[0].
    args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{route.getKey()});
    instance.setArguments(args);
    return instance;
  }
  
  @Override
  public void onItemSelected(@NonNull NqwScrollBar source, @Nullable View view,
                                  @Nullable Object item) {
    final EditableContentProvider route = (EditableContentProvider) getContent();
    // Only a Difficulty chosen in primaryGroup on a loaded route is applied; anything else, such
    // as a language choice, goes to the base handler.
    if (source.equals(primaryGroup) && item instanceof Difficulty && route != null) {
      route.setDifficulty((Difficulty) item);
      onEditsChanged();
    } else {
      super.onItemSelected(source, view, item);
    }
  }
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    final View root = super.onCreateView(inflater, container, savedInstanceState);
    accessibilityGroup = root.findViewById(ViewIds.accessibility_group);
    // The listener can be set only after super.onCreateView has inflated the shared layout; only
    // this subclass makes the group visible, and CategoryFragment, which uses the same layout,
    // never touches it.
    accessibilityGroup.setListener(this);
    accessibilityGroup.setVisibility(View.VISIBLE);
    return root;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    accessibilityGroup = null;
  }
  
  /**
   * Uses data in private fields to refresh the languages, the difficulty and the amenities.
   */
  @Override
  protected void updateView() {
    super.updateView();
    final Track route = (EditableContentProvider) getContent();
    if (route != null) {
      // populate primary group
      final Difficulty[]
          allDiffs =
          new Difficulty[]{Difficulty.EVERYONE, Difficulty.EASY,
              Difficulty.MODERATE, Difficulty.HARD};
      // The selected index comes from indexOf on the same array the items use, e.g. MODERATE gives
      // 2; a difficulty not among the four gives -1.
      primaryGroup.setTextItems(Layouts.item_difficulty,
                                allDiffs,
                                new Integer[]{StringIds.difficulty_everyone, StringIds.difficulty_easy,
                                    StringIds.difficulty_moderate, StringIds.difficulty_hard},
                                Arrays.asList(allDiffs).indexOf(route.getDifficulty()));
      // populate secondary group
      final Amenity[]
          allAmenities =
          new Amenity[]{Amenity.WALK, Amenity.BIKE,
              Amenity.ACCESSIBLE, Amenity.PETS};
      // Items and icons are parallel arrays indexed alike, and the route's current amenities
      // become the checked set.
      accessibilityGroup.setItems(Layouts.item_icon,
                                  allAmenities,
                                  new Integer[]{allAmenities[0]
                                      .getIconRes(), allAmenities[1].getIconRes(),
                                      allAmenities[2].getIconRes(), allAmenities[3].getIconRes()},
                                  route
                                      .getAmenities().toArray(new Amenity[0]));
      
    } else {
      // With no route both groups are emptied, so no choices from an earlier route stay on screen.
      primaryGroup.clearItems();
      accessibilityGroup.clearItems();
    }
  }
  
  @Override
  public void onItemChecked(@NonNull NqwCheckboxArray source, @Nullable Object item,
                            boolean isChecked) {
    final EditableContentProvider route = (EditableContentProvider) getContent();
    // Only events from this fragment's own checkbox group on a loaded route are stored, passing
    // isChecked on to setAmenity.
    if (accessibilityGroup.equals(source) && route != null && item instanceof Amenity) {
      route.setAmenity((Amenity) item, isChecked);
      onEditsChanged();
    }
  }
  
  @Override
  void onEditsChanged() {
    // BaseEditFragment.saveEdits also calls this after name or description changes, so every kind
    // of edit reaches the host here; nothing is sent without a route.
    EditableContentProvider route = ((EditableContentProvider) getContent());
    if (route != null)
      host.onRouteAction("c4w.507", route);
  }
  
  @Override
  protected EditableContentProvider contentFromPaths(@Nullable String... paths) {
    if (paths != null && paths.length > 0) {
      final ContentProvider content = C4wApp.getRoute(paths[0]);
      // Content of another kind, or no route for the key, yields null, which the other methods
      // treat as nothing to edit.
      return content instanceof EditableContentProvider ? (EditableContentProvider) content : null;
    } else return null;
  }
  
}
