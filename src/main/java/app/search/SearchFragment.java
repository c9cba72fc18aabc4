package app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.place.AreaPlace;
import app.place.Place;
import app.place.PointPlace;
import app.resources.ActionIds;
import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.views.C4wPoiCollectionView;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import metadata.Author;
import metadata.Tag;
import app.route.Amenity;
import app.content.ContentProvider;
import app.route.Difficulty;
import app.content.Track;

/**
 * A fragment showing a sorted list of filtered routes that can be searched by route, place, author or tag.
 */
public class SearchFragment extends BaseSortingFragment {

	/** Adapter for the routes of the list view. */
	private PoiAdapter listAdapter;

	/** Adapter for the suggestions of the search input. */
	private SuggestionAdapter suggestionAdapter;

	/** Layout containing the auto-completion widget for the search input. */
	private LinearLayout searchContainer;

	/** The auto-completion widget for the search input field. */
	private AutoCompleteTextView searchInput;

	/** Text view shown when filtered search results are hidden; a click shows all of them. */
	private TextView hiddenItemsNotice;

	/** Collection of view items currently valid for display (used by the custom list adapter). */
	private final ArrayList<C4wApp.Labeled> displayedItems = new ArrayList<>();

	/** User filter setting from preferences. */
	private Amenity userFilter;

	/** Difficulty filter setting from preferences. */
	private Difficulty difficultyFilter;

	/** True if routes are shown regardless of the current language. */
	private boolean allLanguages;

	/** Key of the preference that sets allLanguages. */
	private String preferenceKey;

	/** Current language for checking the routes' languages */
	@SuppressWarnings("SpellCheckingInspection")
	private final String languageCode = Locale.getDefault().getLanguage();

	/** Switch indicating completed routes filtering */
	private boolean completedOnly;

	/** The current search filter state (null if all (accessible) routes are shown).*/
	private SearchState activeState;

	/** The current suggestions, applied as filter when the search is confirmed. */
	private final HashSet<C4wApp.Labeled> selectedSuggestions = new HashSet<>();

	/** True if all items must be shown */
	private boolean showAllItems = false;

	/** True if there exists any items that are hidden */
	private boolean hasHiddenItems = false;

	// --------------------------------------------------------------------------------
	/**
	 * A suggestion adapter filtering all items of the app.
	 */
	private class SuggestionAdapter extends ArrayAdapter<C4wApp.Labeled> {

		/** Label comparator for ordering the adapter filter results. */
		private final C4wApp.LabelComparator comparator = new C4wApp.LabelComparator();

		/** Private storage set by replaceItems(List<Labeled>) */
		private final List<C4wApp.Labeled> items = new ArrayList<>();

		/**
		 * A filter for suggested items. Query and label are split into tokens at white spaces, dots, semicolons, hyphens,
		 * colons, commas, parentheses and apostrophes.
		 *
		 * @see Filter
		 */
		private final Filter filter = new Filter() {

			/** A low-level list of query words used as intermediate storage for matching a particular item. */
			private final ArrayList<String> queryWords = new ArrayList<>();

			/** A low-level list of label words used as intermediate storage for matching a particular item. */
			private final ArrayList<String> labelWords = new ArrayList<>();

			/** A low-level list of item candidates used as intermediate storage for collecting all matches. */
			private final ArrayList<C4wApp.Labeled> matches = new ArrayList<>();

			/**
			 * Returns the first label word containing the query word or null if there is no match.
			 *
			 * @param qWord
			 *            The query word (from the input field).
			 * @return The first label word containing the query word or null if there is no match.
			 */
			private String findMatch(String qWord) {
				// A null query word never matches, so null input text yields no suggestions.
				if (qWord != null) {
					for (String lWord : labelWords) {
						if (lWord != null && lWord.contains(qWord)) {
							return lWord;
						}
					}
				}
				return null;
			}

			/**
			 * If the query word set is contained in the label word set, all query words are consumed and the method returns true. Otherwise, the method returns false.
			 *
			 * @return True if the query word set is contained in the label word set; false otherwise.
			 */
			private boolean consumeQueryWords() {
				// Whole-word match: every complete query word must equal some label word. List
				// containsAll ignores counts, so a query word repeated twice needs only one label
				// occurrence. removeAll then drops every occurrence of those words, so the last
				// query word has to be found in a different word. Example: label "hill path" with
				// query "hill hi" fails, because "hi" is then searched only in "path".
				if (labelWords.containsAll(queryWords)) {
					labelWords.removeAll(queryWords);
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Collects all items whose lowered label contains every complete query word as a word and the last query
			 * word as part of one of the remaining words. The matches are sorted by label.
			 *
			 * @return Filter results as required by the filter. Only the fields count and values are relevant.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence text) {
				FilterResults filterResults = new FilterResults();
				matches.clear();
				queryWords.clear();
				// Query and labels are both lowered with the default locale, so the match is
				// case-insensitive within that locale.
				String workingCopy = text != null ? text.toString().toLowerCase() : null;
				String qWord = null;
				if (workingCopy != null) {
					// String.split drops trailing empty tokens. So "old mi" and "old mi " both
					// give ["old", "mi"], and "mi" is still treated as the word being typed.
					Collections.addAll(queryWords, workingCopy.split("\\s+|\\.|;|-|:|,|\\(|\\)|'"));
					if (!queryWords.isEmpty()) {
						// The last word is still being typed and needs only a substring match.
						// Example: "old mi" leaves queryWords ["old"] and qWord "mi".
						qWord = queryWords.remove(queryWords.size() - 1);
					}
				}
				// Each item's label is split again on every pass; labelWords is reused, so it must
				// be cleared per item.
				for (C4wApp.Labeled item : items) {
					workingCopy = item.getLabel().toLowerCase();
					labelWords.clear();
					Collections.addAll(labelWords, workingCopy.split("\\s+|\\.|;|-|:|,|\\(|\\)|'"));
					if (this.consumeQueryWords()) {
						// The last query word only has to be part of a remaining label word
						if (findMatch(qWord) != null) {
							matches.add(item);
						}
					}
				}
				// Matches are re-sorted because an item only passes the checks; the order of items
				// is not relied upon here.
				Collections.sort(matches, comparator);
				filterResults.count = matches.size();
				// A copy, so the next pass can clear matches while this one is published.
				filterResults.values = new ArrayList<>(matches);
				return filterResults;
			}

			/**
			 * Publishes new results as filter list. When finished, the filter list will contain exactly values.
			 *
			 * @param resultDummy Not used
			 * @param results The results as provided by performFiltering.
			 */
			@Override
			protected void publishResults(CharSequence resultDummy, FilterResults results) {
				// values is a copy of the filter's reusable list, so the next filtering pass does not
				// change it. If the copy throws ConcurrentModificationException, the adapter and
				// selectedSuggestions stay unchanged, because both clears come after it.
				ArrayList<C4wApp.Labeled> filterList = new ArrayList<>();
				try {
					if (results.values != null) {
						filterList.addAll((List<C4wApp.Labeled>) results.values);
					}
					SuggestionAdapter.this.clear();
					// selectedSuggestions always mirrors the current dropdown contents. Confirming
					// the search with the keyboard applies all of them as the filter.
					selectedSuggestions.clear();
					SuggestionAdapter.this.addAll(filterList);
					selectedSuggestions.addAll(filterList);
					SuggestionAdapter.this.notifyDataSetChanged();
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}
			}

		};

		/**
		 * Constructs the adapter from the given list of items.
		 *
		 * @param context
		 *            The current context.
		 * @param resource
		 *            The resource ID for a layout file containing a layout to use when instantiating views.
		 * @param items
		 *            The objects to represent in the ListView.
		 */
		public SuggestionAdapter(Context context, int resource, List<C4wApp.Labeled> items) {
			// The adapter starts with its own empty list. Shown entries come only from
			// publishResults, while items holds the full source the filter searches.
			super(context, resource, new ArrayList<>());
			replaceItems(items);
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		/** Replaces all compatible items by the new items. */
		private void replaceItems(List<C4wApp.Labeled> newItems) {
			// Replacing the items does not refresh the dropdown. New items show up on the next
			// filtering pass.
			this.items.clear();
			this.items.addAll(newItems);
			Collections.sort(items, comparator);
		}

		/**
		 * Returns an adequate view for the corresponding position in dropdown. If <code>convertView</code> is not null, it is reused; otherwise, a new view (SuggestionViewHolder) is created.
		 * A view holder ensures that information is translated into the proper visible elements (ImageView, TextView),
		 *
		 * @return Updated or new created convertView containing an image (left) and a text (right).
		 */
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			SuggestionViewHolder suggestionViewHolder;
			if (convertView == null) {
				suggestionViewHolder = new SuggestionViewHolder();
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(Layouts.suggestionItem, parent, false);
				SuggestionViewHolder.setIconView(suggestionViewHolder, convertView.findViewById(ViewIds.suggestionIcon));
				SuggestionViewHolder.setTitleView(suggestionViewHolder, convertView.findViewById(ViewIds.suggestionTitle));
				convertView.setTag(suggestionViewHolder);
			} else {
				suggestionViewHolder = (SuggestionViewHolder) convertView.getTag();
			}

			// getItem may return null; the title is then cleared rather than left from a recycled
			// view.
			C4wApp.Labeled item = getItem(position);
			String title = item != null ? item.getLabel() : null;
			SuggestionViewHolder.getTitleView(suggestionViewHolder).setText(title);

			// The first matching instanceof branch decides the icon. Reordering the checks changes
			// the icon for items that match more than one type.
			if (item instanceof PointPlace) {
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageResource(((PointPlace) item).getMarkerResId());
			} else if (item instanceof ContentProvider) {
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageResource(ActionIds.routeIcon);
			} else if (item instanceof Author) {
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageResource(ActionIds.authorIcon);
			} else if (item instanceof AreaPlace) {
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageResource(ActionIds.areaIcon);
			} else if (item instanceof Tag) {
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageResource(ActionIds.tagIcon);
			} else {
				// The icon is cleared explicitly so a recycled row does not keep the previous
				// item's icon.
				SuggestionViewHolder.getIconView(suggestionViewHolder).setImageDrawable(null);
			}
			return convertView;
		}
	}

	// --------------------------------------------------------------------------------
	/**
	 * Base object for holding the search parameters in Fragment and save to Bundle.
	 */
	private static class SearchState {

		/** The context of the owner fragment. */
		@NonNull
		private final Context context;

		/** The selected base elements. */
		@NonNull
		private final HashSet<C4wApp.Labeled> selections;

		/** The resulting routes of the query. */
		@NonNull
		private final ArrayList<ContentProvider> matches;

		/** Descriptions for the resulting routes describing reason for the match. */
		@NonNull
		private final HashMap<String, String> descriptions;

		// ------------------------------------------------------------------------------------------------
		/**
		 * Adds all hits and descriptions from the given query.
		 */
		private void buildMatches() {
			// Match descriptions are only built for multi-selection searches. With a single
			// selection no description is stored, and rows show none.
			boolean multipleQueries = selections.size() > 1;
			for (ContentProvider result : C4wApp.getRoutes()) {
				StringBuilder description = new StringBuilder();
				boolean isResult = false;
				// Selections are combined with OR: a route is a result if any selection matches
				// it. With several matches, the descriptions are joined by " - ".
				for (C4wApp.Labeled query : selections) {
					String queryName = query.getLabel();
					String queryDescription = null;
					if (query instanceof Author) {
						if (query.equals(result.getAuthor())) {
							queryDescription = context.getString(StringIds.authorMatch, queryName);
						}
					} else if (query instanceof PointPlace) {
						if (result.containsPoint((PointPlace) query)) {
							queryDescription = context.getString(StringIds.poiMatch, queryName);
						}
					} else if (query instanceof AreaPlace) {
						if (result.getAreas().contains(query)) {
							queryDescription = context.getString(StringIds.areaMatch, queryName);
						}
					} else if (query instanceof Tag) {
						// Only Track results can match a tag; other content providers never do.
						if (result instanceof Track && ((Track) result).hasTag((Tag) query)) {
							queryDescription = context.getString(StringIds.tagMatch, queryName);
						}
					} else if (query instanceof ContentProvider) {
						// A route matches itself.
						if (query.equals(result)) {
							queryDescription = context.getString(StringIds.routeMatch, queryName);
						}
					}
					if (queryDescription != null) {
						isResult = true;
						if (multipleQueries) {
							if (description.length() > 0) {
								description.append(" - ");
							}
							description.append(queryDescription);
						}
					}
				}
				if (isResult) {
					// Descriptions are keyed by the route key, the same key PoiAdapter uses for
					// its lookup.
					String id = result.getKey();
					matches.add(result);
					if (description.length() > 0) {
						descriptions.put(id, description.toString());
					}
				}
			}
		}

		// ------------------------------------------------------------------------------------------------
		/**
		 * Creates a search state for the given selections and collects the matching routes.
		 *
		 * @param context The context.
		 * @param arguments The selected base elements.
		 */
		private SearchState(@NonNull Context context, @NonNull Collection<? extends C4wApp.Labeled> arguments) {
			this.context = context;
			// Copying into a HashSet removes duplicate selections and detaches the state from the
			// caller's collection. Clearing selectedSuggestions afterwards therefore does not
			// affect it.
			selections = new HashSet<>(arguments);
			matches = new ArrayList<>();
			descriptions = new HashMap<>();
			buildMatches();
		}

		/**
		 * Returns a search state parsed from bundle or null if bundle is missing required information.
		 *
		 * @param context The context.
		 * @param bundle The bundle that contains the saved state.
		 * @return The new object or null if no active search is existing by the bundle content.
		 */
		private static @Nullable SearchState fromBundle(@NonNull Context context, @Nullable Bundle bundle) {
			ArrayList<C4wApp.Labeled> arguments = new ArrayList<>();
			if (bundle != null) {
				// "0" and "1" hold parallel lists written by writeToBundle: entry i of types
				// belongs to entry i of names. Type codes must stay in sync with writeToBundle.
				ArrayList<Integer> types = bundle.getIntegerArrayList("0");
				ArrayList<String> names = bundle.getStringArrayList("1");
				if (types != null && names !=null) {
					for (int i = 0; i < types.size(); i++) {
						int type =types.get(i);
						String name = names.get(i);
						C4wApp.Labeled arg = switch (type) {
							case 0 -> C4wApp.getRoute(name);
							case 2 -> C4wApp.getPoi(name);
							case 3 -> C4wApp.getAuthor(name);
							case 4 -> C4wApp.getTag(name);
							default -> null;
						};
						// Entries with an unknown type, or whose key no longer resolves to an
						// item, are dropped silently.
						if (arg != null) {
							arguments.add(arg);
						}
					}
				}
			}
			// An empty argument list means no active search. Matches are recomputed from the
			// current routes rather than restored.
			return !arguments.isEmpty() ? new SearchState(context, arguments) : null;
		}

		/**
		 * Saves the state to bundle.
		 *
		 * @param bundle The bundle that contains the saved state.
		 */
		private void writeToBundle(@NonNull Bundle bundle) {
			ArrayList<Integer> types = new ArrayList<>();
			ArrayList<String> names = new ArrayList<>();
			for (C4wApp.Labeled base : selections) {
				String name = base.getKey();
				int type = -1;
				// Checked from the most specific group; an item of none of these types gets -1 and
				// is not saved. The codes here must match the switch in fromBundle.
				if (base instanceof ContentProvider) {
					type = 0;
				} else if (base instanceof Place) {
					type = 2;
				} else if (base instanceof Tag) {
					type = 4;
				} else if (base instanceof Author) {
					type = 3;
				}
				if (type >= 0) {
					types.add(type);
					names.add(name);
				}
			}
			bundle.putIntegerArrayList("0", types);
			bundle.putStringArrayList("1", names);
		}

	}

	// --------------------------------------------------------------------------------
	/**
	 * Adapter for the routes shown in the list view.
	 */
	private class PoiAdapter extends ArrayAdapter<C4wApp.Labeled> {

		/** The managed layout (ListView). */
		private final int itemLayoutId;

		/**
		 * Constructs the adapter from the given list of routes.
		 *
		 * @param context
		 *            The current context.
		 * @param layoutId
		 *            The resource ID for a layout file containing a layout to use when instantiating views.
		 * @param routes
		 *            The routes to be represented in this fragment.
		 */
		public PoiAdapter(Context context, int layoutId, @NonNull List<C4wApp.Labeled> routes) {
			// The passed list is used directly as the adapter's data (displayedItems). reloadItems
			// changes it in place and then calls notifyDataSetChanged.
			super(context, layoutId, routes);
			itemLayoutId = layoutId;
		}

		/**
		 * Returns an adequate view for the corresponding route. If <code>convertView</code> is not null, it is reused; otherwise, a new view (PoiViewHolder) is created.
		 * The view shows the match description of the active search, if there is one.
		 *
		 * @return Updated or new created convertView.
		 */
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			PoiViewHolder poiViewHolder;
			C4wApp.Labeled item = getItem(position);
			if (convertView == null) {
				convertView = layoutInflater.inflate(itemLayoutId, parent, false);
				poiViewHolder = new PoiViewHolder();
				PoiViewHolder.setPoiView(poiViewHolder, convertView.findViewById(ViewIds.poiCollection));
				convertView.setTag(poiViewHolder);
			} else {
				poiViewHolder = (PoiViewHolder) convertView.getTag();
			}
			// The cast relies on reloadItems only putting ContentProvider entries into
			// displayedItems.
			PoiViewHolder.getPoiView(poiViewHolder).bind((ContentProvider) item);
			// Without an active search, or for a single-selection search, the description is
			// cleared so a recycled row does not show a stale one.
			if (activeState != null && activeState.descriptions.containsKey(((ContentProvider) item).getKey())) {
				PoiViewHolder.getPoiView(poiViewHolder).showMessage(activeState.descriptions.get(((ContentProvider) item).getKey()));
			} else {
				PoiViewHolder.getPoiView(poiViewHolder).hideMessage();
			}
			return convertView;
		}
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Holds the route view of a list item.
	 */
	private static class PoiViewHolder {

		/** View displaying a route. */
		private C4wPoiCollectionView poiView;

		static C4wPoiCollectionView getPoiView(PoiViewHolder viewHolder) {
			return viewHolder.poiView;
		}

		static void setPoiView(PoiViewHolder viewHolder, C4wPoiCollectionView poiView) {
			viewHolder.poiView = poiView;
		}
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Stores a graphical representation for title (text) and icon.
	 */
	private static class SuggestionViewHolder {

		/** Icon view. */
		private ImageView iconView;

		/** Title (Label) view */
		private TextView titleView;

		static ImageView getIconView(SuggestionViewHolder viewHolder) {
			return viewHolder.iconView;
		}

		static TextView getTitleView(SuggestionViewHolder viewHolder) {
			return viewHolder.titleView;
		}

		static void setIconView(SuggestionViewHolder viewHolder, ImageView iconView) {
			viewHolder.iconView = iconView;
		}

		static void setTitleView(SuggestionViewHolder viewHolder, TextView titleView) {
			viewHolder.titleView = titleView;
		}
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Retrieves the current soft input (the on-screen keyboard) from window manager and, if existing, hides input.
	 * If there is no on-screen keyboard, nothing is done.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Removes intermediate input text, removes focus and hides the search container (linear layout of auto completion widget).
	 */
	private void collapseSearch() {
		// Reverses openSearch: the action bar comes back and the search container is hidden.
		actionBar.setVisibility(View.VISIBLE);
		searchInput.clearFocus();
		searchInput.setText("");
		searchContainer.setVisibility(View.GONE);
		hideKeyboard();
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Updates filter information with respect to the given label and updates filter state from filter information.
	 *
	 * @param labeled The labeled item candidate.
	 * @param showAll Whether all items are shown without the preference filters.
	 */
	private void applySingleItem(@NonNull C4wApp.Labeled labeled, boolean showAll) {
		ArrayList<C4wApp.Labeled> arguments = new ArrayList<>();
		arguments.add(labeled);
		applyFilterState(arguments, showAll);
	}

	private void openSearch() {
		// Suggestions are refreshed before the container is shown so they reflect the current
		// items.
		refreshSuggestions();
		searchContainer.setVisibility(View.VISIBLE);
		actionBar.setVisibility(View.GONE);
		// Focus is requested first because showSoftInput acts on the given view, which must have
		// focus.
		searchInput.requestFocus();
		showKeyboard();
	}

	/**
	 * Retrieves the current soft input (the on-screen keyboard) from window manager and, if existing, shows input.
	 */
	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.showSoftInput(searchInput, 0);
		}
	}

	/**
	 * Updates the visibility of the hidden results notice (<code>hiddenItemsNotice</code>).
	 */
	private void updateEmptyView() {
		// Null after onDestroyView; callers may run while no view exists.
		if (hiddenItemsNotice != null) {
			hiddenItemsNotice.setVisibility(hasHiddenItems ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies the current filter state to the search item of the action bar. Does nothing if there is no action bar.
	 */
	private void updateSearchHeader() {
		if (actionBar != null) {
			// While a search is active the search item shows the clear icon. onItemSelected
			// uses the same activeState test to decide between opening and clearing.
			actionBar.updateImage(ActionIds.search, activeState != null ? ActionIds.clearSearch : null);
		}
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Sets the filter data: updates the demanded author, location route, tag, or point of interest and notifies the
	 * system about this changes.
	 *
	 * @param arguments Collection of (remaining) filter arguments.
	 * @param showAll Whether all items are shown without the preference filters.
	 */
	private void applyFilterState(Collection<? extends C4wApp.Labeled> arguments, boolean showAll) {
		// Every new filter state resets showAllItems, so a previous "show all" does not carry
		// over. Null or empty arguments clear the search.
		showAllItems = showAll;
		activeState = arguments != null && !arguments.isEmpty() ? new SearchState(requireContext(), arguments) : null;
		updateSearchHeader();
		reloadItems();
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Replaces all suggestions by all items of the app.
	 */
	private void refreshSuggestions() {
		if (suggestionAdapter != null) {
			suggestionAdapter.replaceItems(new ArrayList<>(C4wApp.getAllItems()));
		}
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Callback when an item has been selected and does some actions due to the selected item.
	 *
	 * @param nqwScrollBar The action bar containing the action bar item.
	 * @param itemView     The item clicked on NqwScrollBar.
	 * @param action       The action associated with the item.
	 */
	@Override
	public void onItemSelected(@NonNull NqwScrollBar nqwScrollBar, @NonNull View itemView, @NonNull Object action) {
		// The search action toggles: it opens the input when no search is active, otherwise it
		// clears the active search.
		if (action instanceof Integer && ((int) action) == ActionIds.search) {
			if (activeState == null) {
				openSearch();
			} else {
				applyFilterState(null, false);
			}
		} else {
			super.onItemSelected(nqwScrollBar, itemView, action);
		}
	}

	// ------------------------------------------------------------------------------------------------
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = super.onCreateView(inflater, container, savedInstanceState);

		// search
		searchContainer = root.findViewById(ViewIds.searchContainer);
		searchInput = root.findViewById(ViewIds.searchInput);
		hiddenItemsNotice = root.findViewById(ViewIds.hiddenItemsNotice);
		hiddenItemsNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View itemView) {
				// Functionality: show all items (without a message again)
				showAllItems = true;
				reloadItems();
			}
		});

		// list view
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof ContentProvider) {
					host.onShowRoute("c4w.111", (ContentProvider) item);
				}
			}
		});
		// listAdapter is created in restoreContent.
		listView.setAdapter(listAdapter);

		// search by input
		suggestionAdapter = new SuggestionAdapter(requireContext(), Layouts.suggestionItem, new ArrayList<>());
		searchInput.setAdapter(suggestionAdapter);
		// Suggestions start after the first typed character.
		searchInput.setThreshold(1);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Applies every suggestion from the last filtering pass. With none, the input
					// is only collapsed.
					if (!selectedSuggestions.isEmpty()) {
						// Functionality: apply all current suggestions as filter state
						applyFilterState(selectedSuggestions, false);
						// Safe to clear because SearchState copied the selections into its own
						// set.
						selectedSuggestions.clear();
					}
					collapseSearch();
				}
				// Returning false leaves further handling of the editor action to the default
				// behavior.
				return false;
			}
		});
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// The item is read before collapsing, because collapsing empties the input, which
				// refilters the dropdown.
				collapseSearch();
				if (item instanceof ContentProvider) {
					// Functionality: pass the route on to the host (without a changed selection state)
					host.onShowRoute("c4w.111", (ContentProvider) item);
				} else if (item instanceof C4wApp.Labeled) {
					// Functionality: update selection state only through this item (filter state changed)
					applySingleItem((C4wApp.Labeled) item, false);
				}
			}
		});

		// The close button empties and hides the search input.
		final ImageView closeButton = root.findViewById(ViewIds.closeSearch);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				collapseSearch();
			}
		});

		// empty view
		emptyView.setText(StringIds.noSearchResults);

		// action bar
		actionBar.addImageItem(ActionIds.search, null);
		updateSearchHeader();

		// fragment
		reloadItems();
		return root;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// View references are dropped with the view. updateEmptyView and refreshSuggestions check
		// for null.
		searchInput = null;
		hiddenItemsNotice = null;
		searchContainer = null;
	}

	// --------------------------------------------------------------------------------
	/**
	 * Saves the current fragment state in a bundle.
	 *
	 * @param bundle Is filled in this method.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (activeState != null) {
			// Nothing is written without an active search, so fromBundle finds no lists and
			// returns null.
			activeState.writeToBundle(bundle);
		}
	}

	// --------------------------------------------------------------------------------
	/**
	 * Receives search requests posted on the event bus.
	 *
	 * @param message
	 *            The related message.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onC4wSearchRequest(AppEvents.BaseEvent message) {
		throw null;
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Updates the filters from the changed preference and reloads the list.
	 *
	 * @param prefs
	 *            The related shared preferences.
	 * @param key
	 *            The updated key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each known key updates one filter and reloads the list. Other keys go to the base class,
		// which handles its own reloading. preferenceKey is set in restoreContent and must be
		// non-null before changes arrive.
		if ("c4w.difficulty_filter".equals(key)) {
			difficultyFilter = Formatter.readDifficultyFilter(prefs);
		} else if ("c4w.user_filter".equals(key)) {
			userFilter = Formatter.readUserFilter(prefs);
		} else if (preferenceKey.equals(key)) {
			allLanguages = Formatter.showsAllLanguages(requireContext());
		} else if ("c4w.c_o".equals(key)) {
			completedOnly = prefs.getBoolean("c4w.c_o", false);
		} else {
			super.onSharedPreferenceChanged(prefs, key);
			return;
		}
		reloadItems();
	}

	// --------------------------------------------------------------------------------
	/**
	 * Loads the filters from the preferences and the search state from the given bundle.
	 *
	 * @param bundle
	 *            The bundle
	 */
	@Override
	protected Void restoreContent(@Nullable Bundle bundle) {
		super.restoreContent(bundle);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
		difficultyFilter = Formatter.readDifficultyFilter(prefs);
		userFilter = Formatter.readUserFilter(prefs);
		allLanguages = Formatter.showsAllLanguages(requireContext());
		// The restored state rebuilds its matches from the routes available now.
		activeState = SearchState.fromBundle(requireContext(), bundle);
		completedOnly = prefs.getBoolean("c4w.c_o", false);
		listAdapter = new PoiAdapter(requireContext(), Layouts.routeListItem, displayedItems);
		preferenceKey = getString(StringIds.allLanguagesKey);
		return null;
	}

	/**
	 * Creates the items for the action bar.
	 *
	 * @return Returns the items for the action bar.
	 */
	@Override
	Integer[] createActionItems() {
		return new Integer[] { ActionIds.sorting, ActionIds.search };
	}

	/**
	 * Refreshes the items and the suggestions.
	 */
	@Override
	void refreshItems() {
		super.refreshItems();
		refreshSuggestions();
	}

	// ------------------------------------------------------------------------------------------------
	/**
	 * Orders the on-screen list according to the current order state.
	 */
	@Override
	void updateListOrder() {
		// Order 1 sorts by distance; any other value sorts by label.
		if (sortingOrder != 1) {
			C4wApp.LabelComparator comparator = new C4wApp.LabelComparator();
			Collections.sort(displayedItems, comparator);
		} else {
			C4wApp.DistanceComparator comparator = new C4wApp.DistanceComparator();
			Collections.sort(displayedItems, comparator);
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	void reloadItems() {
		displayedItems.clear();
		// A copy is filtered so neither activeState.matches nor the app's route list is altered.
		ArrayList<C4wApp.Labeled> unfiltered = activeState != null ? new ArrayList<>(activeState.matches) : new ArrayList<>(C4wApp.getRoutes());
		if (showAllItems) {
			// show all available items
			displayedItems.addAll(unfiltered);
			hasHiddenItems = false;
		} else {
			ArrayList<C4wApp.Labeled> filtered = new ArrayList<>();
			ContentProvider contentProvider;
			Iterator<C4wApp.Labeled> iterator = unfiltered.iterator();
			while (iterator.hasNext()) {
				// The cast relies on both sources holding only ContentProvider items.
				contentProvider = (ContentProvider) iterator.next();
				if (contentProvider instanceof Track) {
					Difficulty difficulty = ((Track) contentProvider).getDifficulty();
					// A Track must pass difficulty, user, language and completion filters. The
					// EASY filter also admits EVERYONE routes. difficultyFilter must be non-null
					// once it is not ANY_DIFFICULTY.
					if (difficultyFilter == Difficulty.ANY_DIFFICULTY || difficulty == difficultyFilter || (difficultyFilter.equals(Difficulty.EASY) && difficulty.equals(Difficulty.EVERYONE))) {
						if (userFilter == Amenity.ANY_USER || ((Track) contentProvider).getAmenities().contains(userFilter)) {
							if (allLanguages || contentProvider.supportsLanguage(languageCode)) {
								if (!completedOnly || ((Track) contentProvider).isCompleted()) {
									filtered.add(contentProvider);
								}
							}
						}
					}
				} else if (contentProvider != null) {
					// Content providers that are not Tracks skip the user and language filters.
					// They are only shown when there is no difficulty filter and completedOnly is
					// off.
					if (difficultyFilter == Difficulty.ANY_DIFFICULTY && !completedOnly) {
						filtered.add(contentProvider);
					}
				}
			}
			displayedItems.addAll(filtered);
			// The hidden-items notice is only offered inside an active search. Without one,
			// filtered-out routes are not announced.
			hasHiddenItems = activeState != null && unfiltered.size() != filtered.size();
		}
		updateEmptyView();
		// Sorting happens after filling, and updateListOrder also notifies the adapter.
		updateListOrder();
	}

	/**
	 * Refreshes all visible POI views.
	 */
	@Override
	void refreshDistances() {
		PoiViewHolder holder;
		if (listView != null) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			// getChildAt counts only attached rows, so the adapter position is offset by the first
			// visible position.
			for (int i = firstVisiblePosition; i <= listView.getLastVisiblePosition(); i++) {
				View itemView = listView.getChildAt(i - firstVisiblePosition);
				if (itemView != null) {
					Object tag = itemView.getTag();
					if (tag instanceof PoiViewHolder) {
						holder = (PoiViewHolder) tag;
						PoiViewHolder.getPoiView(holder).updateDistance();
					}
				}
			}
		}
	}

}
