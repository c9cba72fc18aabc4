/*
 * Shows the places of one place type in a list that can be sorted. restoreContent reads the type
 * setting and creates the adapter over displayedItems. onCreateView connects the adapter and loads
 * the list. reloadItems refills displayedItems from C4wApp.getPois and hands off to
 * updateListOrder, which sorts the list and notifies the adapter. A change to the type setting
 * triggers a reload. Other setting changes go to the base class, whose sortingOrder field chooses
 * the comparator.
 */
package app.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.preference.PreferenceManager;

import app.place.Place;
import app.place.PlaceType;
import app.resources.ActionIds;
import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.StringIds;

import com.quanovio.coded4walking.C4wApp;

import java.util.ArrayList;
import java.util.Collections;

import ui.list.CardAdapter;

/**
 * The history list: the places of the type chosen on the place filter screen, sorted by label or distance.
 */
public class SortingFragment extends BaseSortingFragment {

	/** Key of the place type preference written by the place filter screen. */
	private static final String KEY_POI_TYPE = "c4w.poiType";

	/** Adapter for the places of the list view. */
	private CardAdapter listAdapter;

	/** The places currently shown (used by the adapter). */
	private final ArrayList<Place> displayedItems = new ArrayList<>();

	/** Place type filter from preferences. */
	private PlaceType poiType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The place comes from the adapter's row at the clicked position. It is passed on
				// with a null third argument.
				host.onShowPlace("c4w.112", (Place) parent.getItemAtPosition(position), null);
			}
		});
		// listAdapter is created in restoreContent.
		listView.setAdapter(listAdapter);
		emptyView.setText(StringIds.noSearchResults);
		// The first fill happens here, once the adapter is attached, so the notify in
		// updateListOrder reaches the list.
		reloadItems();
		return root;
	}

	@Override
	protected Void restoreContent(Bundle bundle) {
		super.restoreContent(bundle);
		// The type is read before the first reloadItems, because that method filters by it.
		poiType = Formatter.getPoiType(PreferenceManager.getDefaultSharedPreferences(requireContext()));
		listAdapter = new CardAdapter(requireContext(), Layouts.item_content_card, ActionIds.card_item, displayedItems);
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (KEY_POI_TYPE.equals(key)) {
			// The new value comes from the changed preferences. The list is then rebuilt so it
			// drops or adds places of the old and new type.
			poiType = Formatter.getPoiType(prefs);
			reloadItems();
		} else {
			super.onSharedPreferenceChanged(prefs, key);
		}
	}

	@Override
	Integer[] createActionItems() {
		return new Integer[] { ActionIds.ic_action_sort };
	}

	@Override
	void reloadItems() {
		// The list is refilled in place and never replaced, so the adapter goes on working with
		// the same displayedItems.
		displayedItems.clear();
		for (Place place : C4wApp.getPois()) {
			if (place.isOfType(poiType)) {
				displayedItems.add(place);
			}
		}
		updateListOrder();
	}

	/**
	 * Orders the list by label (order 0) or by distance (order 1).
	 */
	@Override
	void updateListOrder() {
		// Any order other than 1 sorts by label, including an unexpected stored value such as 2.
		Collections.sort(displayedItems, sortingOrder != 1 ? new C4wApp.LabelComparator() : new C4wApp.DistanceComparator());
		// The adapter is null until restoreContent has run, and this guard keeps an earlier call
		// from failing.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebinds the rows, so they show the current distances.
	 */
	@Override
	void refreshDistances() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
