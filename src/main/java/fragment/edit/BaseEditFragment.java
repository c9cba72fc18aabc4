/*
 * Shared editor behind the route and place edit screens: a language radio group picks which
 * language's name and description appear in two text inputs, and a primary group is left for
 * subclasses to fill. loadContent builds the ordered language list and updateView shows it.
 * Choosing a language first saves the text of the previous one, whose code is kept as the name
 * input's tag. A dirty flag set by the text watchers decides whether saveEdits writes anything;
 * saving also runs in onPause, and each save ends in the subclass's onEditsChanged.
 */
package fragment.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwRadioGroup;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.fragments.SingleItemFragment;
import app.resources.Layouts;
import app.resources.ViewIds;

/**
 * Fragment to edit POIs and Routes, and their descriptions in the available languages.
 */
abstract class BaseEditFragment extends SingleItemFragment implements
    NqwScrollBar.SelectionCallback, TextWatcher {
  
  /**
   * Language codes in display order, rebuilt by loadContent and read by updateView.
   */
  private final ArrayList<String> languages = new ArrayList<>();
  private NqwRadioGroup languageGroup;
  private TextInputEditText nameInput;
  private TextInputEditText descriptionInput;
  /**
   * Package-private so subclasses can fill it and compare event sources against it.
   */
  NqwRadioGroup primaryGroup;
  // flags dirty when edit text content is changed
  private boolean dirty = false;
  
  
  @Override
  public void afterTextChanged(Editable s) {
    // A change in either input marks the edits unsaved; the setText calls made when a language is
    // selected fire this too.
    dirty = true;
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    final View root = inflater.inflate(Layouts.fragment_edit, container, false);
    languageGroup = root.findViewById(ViewIds.language_group);
    primaryGroup = root.findViewById(ViewIds.primary_group);
    nameInput = root.findViewById(ViewIds.name_input);
    descriptionInput = root.findViewById(ViewIds.description_input);
    nameInput.addTextChangedListener(this);
    descriptionInput.addTextChangedListener(this);
    languageGroup.setCallbacks(this);
    primaryGroup.setCallbacks(this);
    return root;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    nameInput = null;
    descriptionInput = null;
    primaryGroup = null;
    languageGroup = null;
  }
  
  @Override
  public void onItemSelected(@NonNull NqwScrollBar source, @Nullable View view,
                                  @Nullable Object item) {
    // Events from any other group are ignored here; subclasses handle their own before delegating.
    if (source.equals(languageGroup)) {
      if (item instanceof String) {
        final C4wApp.DataStore store = (C4wApp.DataStore) getContent();
        // save eventual edits to the previous item
        saveEdits();
        // clear focus from edit texts
        nameInput.clearFocus();
        descriptionInput.clearFocus();
        final String language = (String) item;
        // saveEdits ran above while the tag still held the previous language, so those edits were
        // stored under it; only now does the tag move to the new language.
        nameInput.setTag(language);
        // Text for the new language comes from the store, or is blank without one; these setText
        // calls trigger afterTextChanged, leaving dirty set.
        nameInput.setText(store != null ? store.getString(language) : null);
        descriptionInput.setText(store != null ? store.getPath(language) : null);
      }
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Pausing writes pending text; the inputs still exist here because onDestroyView comes later
    // in the lifecycle.
    saveEdits();
  }
  
  abstract void onEditsChanged();
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  /**
   * Load the list of languages, preferred ones first, into the <code>languages</code>
   * private field
   */
  @Override
  protected void loadContent() {
    // Cleared first so that reloading does not append a second copy of every code.
    languages.clear();
    // order languages: default locale first, Italian next, English, German,
    // Spanish, French
    final AbstractCollection<String>
        sortedLanguages =
        new LinkedHashSet<>();
    final C4wApp.DataStore store = (C4wApp.DataStore) getContent();
    // The LinkedHashSet keeps first insertion order and drops repeats: with a German default
    // locale the order is de, it, en, es, fr, followed by any store keys not already listed.
    sortedLanguages.add(Locale.getDefault().getLanguage());
    sortedLanguages.add(Locale.ITALIAN.getLanguage());
    sortedLanguages.add(Locale.ENGLISH.getLanguage());
    sortedLanguages.add(Locale.GERMAN.getLanguage());
    // Locale has no constant for Spanish, so the code is given directly.
    sortedLanguages.add("es");
    sortedLanguages.add(Locale.FRENCH.getLanguage());
    if (store != null) sortedLanguages.addAll(store.getKeys());
    languages.addAll(sortedLanguages);
  }
  
  @Override
  protected final void onContentCleared() {
  }
  
  /**
   * Uses data in private fields to refresh the list of languages.
   */
  @Override
  protected void updateView() {
    // Each code serves as both item and label; index 0 preselects the first entry, the default
    // locale's language.
    String[] codes = languages.toArray(new String[0]);
    languageGroup.setTextItems(
        Layouts.item_language,
        codes,
        codes,
        0);
  }
  
  /**
   * Save the pending edits for the selected language
   */
  private void saveEdits() {
    final C4wApp.DataStore store = (C4wApp.DataStore) getContent();
    // Nothing is written unless content is loaded and a watcher has flagged a change.
    if (store != null && dirty) {
      final Object tag = nameInput.getTag();
      // The tag is a String only after a language has been selected, so a save before any
      // selection does nothing and leaves dirty set.
      if (tag instanceof String) {
        final String language = (String) tag;
        CharSequence name = nameInput.getText();
        // Empty text is stored as null rather than as an empty string.
        store.putString(language,
                        name != null && name.length() > 0 ? name.toString() : null);
        CharSequence descr = descriptionInput.getText();
        store.putText(language,
                      descr != null && descr.length() > 0 ? descr.toString() : null);
        // Reset before notifying, so a further save with no new typing writes nothing.
        dirty = false;
        onEditsChanged();
      }
    }
  }
  
}
