/*
 * Edits a user place's category on top of the shared name and description editor. The primary
 * group shows one icon for each entry of a fixed category list. Picking one sets the place's type,
 * refreshes every editable route that contains the place and passes the place to the host.
 * contentFromPaths accepts only user places, so any other place leaves the screen empty.
 */
package fragment.edit;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.Arrays;

import app.place.Place;
import app.place.PlaceType;
import app.place.UserPlace;
import app.resources.Layouts;
import app.content.ContentProvider;
import app.content.EditableContentProvider;

public class CategoryFragment extends BaseEditFragment {
  
  /**
   * The order here is the order shown, and categoryIcons is indexed in step with it.
   */
  private static final PlaceType[] categories = {PlaceType.GEN,
      PlaceType.NAT, PlaceType.BUILDING, PlaceType.MUSEUM, PlaceType.THEATER,
      PlaceType.CASTLE, PlaceType.CHURCH, PlaceType.MOSQUE, PlaceType.SYNAGOGUE,
      PlaceType.FOOD, PlaceType.BAR, PlaceType.SHOP, PlaceType.NIGHTLIFE,
      PlaceType.OBS_POINT, PlaceType.WATER, PlaceType.PARKING, PlaceType.PICNIC,
      PlaceType.RIVER
  };
  private static final Integer[] categoryIcons = new Integer[categories.length];
  
  static {
    // Filled once when the class loads, so each icon sits at the same index as its category.
    for (int i = 0; i < categories.length; ++i) {
      categoryIcons[i] = categories[i].getMarkerIconRes();
    }
  }
  
  public static CategoryFragment newInstance(@NonNull UserPlace poi) {
    final CategoryFragment instance = new CategoryFragment();
    final Bundle args = new Bundle();
    args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{poi
        .getKey()});
    
    instance.setArguments(args);
    return instance;
  }
  
  @Override
  public void onItemSelected(@NonNull NqwScrollBar source, @Nullable View view,
                                  @Nullable Object item) {
    // A PlaceType from primaryGroup on a loaded place is applied; other events, such as language
    // choices, go to the base class.
    if (item instanceof PlaceType && source.equals(primaryGroup)) {
      final UserPlace poi = (UserPlace) getContent();
      if (poi != null) {
        poi.setType((PlaceType) item);
        // refresh the routes containing the POI
        for (ContentProvider route : C4wApp.getRoutesContaining(poi)) {
          // Only routes that are EditableContentProvider instances are refreshed; any others are
          // skipped.
          if (route instanceof EditableContentProvider)
            route.refresh();
        }
        onEditsChanged();
      }
    } else
      super.onItemSelected(source, view, item);
  }
  
  @Override
  protected void updateView() {
    super.updateView();
    final Place content = (UserPlace) getContent();
    if (content != null) {
      // The selected index is the type's position in categories, e.g. CHURCH gives 6; a type not
      // in the list gives -1.
      primaryGroup.setImageItems(Layouts.item_icon,
                                 categories,
                                 categoryIcons,
                                 Arrays.asList(categories).indexOf(content.getType())
      );
    } else primaryGroup.clearItems();
  }
  
  @Override
  void onEditsChanged() {
    UserPlace poi = (UserPlace) getContent();
    if (poi != null)
      host.onPlaceAction("c4w.507", poi);
  }
  
  @Override
  protected UserPlace contentFromPaths(@Nullable String... paths) {
    if (paths != null && paths.length > 0) {
      // A place that is not a UserPlace, or no place for the key, yields null.
      final Place content = C4wApp.getPoi(paths[0]);
      return content instanceof UserPlace ? (UserPlace) content : null;
    } else return null;
  }
}
