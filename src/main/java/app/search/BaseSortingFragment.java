/*
 * Abstract list screen with an action bar whose sort action opens a popup for switching between
 * two list screens and choosing a sort order kept in default shared preferences. restoreContent
 * loads the stored order and starts listening for preference changes; a sort choice in the popup
 * writes the preference, and the change callback asks the subclass to reorder. While started it
 * receives sticky event bus events: a data event reloads items, and a distance event either
 * reorders or only refreshes distances. Subclasses supply the action icons and the three list
 * operations.
 */
package app.search;

import app.viewer.EmptyFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import app.resources.ActionIds;
import app.resources.Layouts;
import app.resources.Formatter;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwActionBar;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import location.DistanceTracker;

public abstract class BaseSortingFragment extends EmptyFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		NqwScrollBar.SelectionCallback {

	private static final String MAIN_TAG = "c4wTag.m1";
	private static final String HISTORY_TAG = "c4wTag.m2";
	private static final String KEY_SORTING_ORDER = "c4w.sorting_order";

	/**
	 * Set in onAttach by casting the context, so the hosting context must implement
	 * C4wApp.DataListener or attaching fails with ClassCastException; cleared in onDetach.
	 */
	C4wApp.DataListener host;
    /**
     * Read through Formatter.getSortingOrder; the popup writes 0 for the default order and 1 for
     * the distance order.
     */
    int sortingOrder;
    ListView listView;
    NqwActionBar actionBar;
    TextView emptyView;

	private ConstraintLayout constraintLayout;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		host = (C4wApp.DataListener) context;
	}

	@Override
	public void onItemSelected(NqwScrollBar scrollBar, View v, Object tag) {
		if (!(tag instanceof Integer)) {
			return;
		}

		int id = (Integer) tag;
		// Only the sort action opens the popup; any other tag, including the menu action, is
		// ignored.
		if (id != ActionIds.ic_action_menu && id == ActionIds.ic_action_sort) {
			showSortingDialog();
		}
	}

	// Popup for choosing the shown list and its sorting order.
	private void showSortingDialog() {
		int dialogTag = ViewIds.tag_popup_window;
		LayoutInflater inflater =
                        (LayoutInflater) requireContext()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(Layouts.popup_list_options, null);
		RadioGroup groupType = dialogView.findViewById(ViewIds.list_type_group);
		RadioGroup groupSorting = dialogView.findViewById(ViewIds.sorting_order_group);
		TextView textView = dialogView.findViewById(ViewIds.list_options_link);

		// One listener serves both radio groups because their button ids differ: a list type
		// choice asks the host to show that screen, a sort choice writes the preference, which
		// then reaches onSharedPreferenceChanged, and in each case the popup is closed.
		RadioGroup.OnCheckedChangeListener dialogEventListener =
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
						if (checkedId == ViewIds.list_type_main) {
							host.onShowScreen(MAIN_TAG);
						} else if (checkedId == ViewIds.list_type_history) {
							host.onShowScreen(HISTORY_TAG);
						} else if (checkedId == ViewIds.sort_by_default) {
							prefs.edit().putInt(KEY_SORTING_ORDER, 0).apply();
						} else if (checkedId == ViewIds.sort_by_distance) {
							prefs.edit().putInt(KEY_SORTING_ORDER, 1).apply();
						}

						// The popup is read from the dialog view's tag under dialogTag, the same
						// key and view passed to showPopupAt; only a PopupWindow stored there is
						// dismissed.
						Object tag = dialogView.getTag(dialogTag);
						if (tag instanceof PopupWindow) {
							((PopupWindow) tag).dismiss();
						}
					}
				};

		final String currentTag = getTag();
		// The groups are checked before their listeners are attached, so presetting the current
		// state fires no screen change or preference write.
		groupType.check(HISTORY_TAG.equals(currentTag) ? ViewIds.list_type_history : ViewIds.list_type_main);
		groupType.setOnCheckedChangeListener(dialogEventListener);
		groupSorting.check(0 == sortingOrder ? ViewIds.sort_by_default : ViewIds.sort_by_distance);
		groupSorting.setOnCheckedChangeListener(dialogEventListener);

		// The whole options text is one clickable span; LinkMovementMethod is what lets the
		// TextView deliver clicks to it.
		String fullText = getString(StringIds.list_options_link);
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(fullText);
		spanTxt.setSpan(
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The target screen depends on whether this fragment was added under the
						// history tag.
						String target = HISTORY_TAG.equals(currentTag) ? "c4w.4" : "c4w.3";
						host.onShowScreen(target);

						Object tag = dialogView.getTag(dialogTag);
						if (tag instanceof PopupWindow) {
							((PopupWindow) tag).dismiss();
						}
					}
				},
				0, fullText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(spanTxt);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		actionBar.showPopupAt(ActionIds.ic_action_sort, dialogView, false, dialogTag, dialogView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragment_list, container, false);
		constraintLayout = view.findViewById(ViewIds.root_layout);
		actionBar = view.findViewById(ViewIds.action_bar);
		listView = view.findViewById(ViewIds.list_view);

		emptyView = view.findViewById(ViewIds.empty_view);
		// The list shows emptyView on its own whenever its adapter has no items.
		listView.setEmptyView(emptyView);

        actionBar
                .setIcons(createActionItems())
                .setAnchor(constraintLayout)
                .setCallbacks(this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in restoreContent.
		PreferenceManager.getDefaultSharedPreferences(requireContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view references are released with the view, so code touching them after
		// onDestroyView and before the next onCreateView would meet null.
		constraintLayout = null;
		listView = null;
		emptyView = null;
		actionBar = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	protected Void restoreContent(Bundle savedInstanceState) {
		Void result = super.restoreContent(savedInstanceState);
        // The order is loaded before registering, so the change callback only reacts to later
        // edits.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        sortingOrder = Formatter.getSortingOrder(pref);
		pref.registerOnSharedPreferenceChangeListener(this);
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sticky subscribers receive the latest data and distance events at once on registration,
		// so the list is refreshed each time the fragment starts; unregistering in onStop stops
		// updates while it is stopped.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onC4wDbEvent(AppEvents.ActivityEvent event) {
		refreshItems();
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onDistanceUpdateEvent(DistanceTracker.DistanceChangeEvent event) {
		// Any order other than 1 keeps the list order and only refreshes the distances.
		if (1 != sortingOrder) {
			refreshDistances();
			return;
		}

		// With order 1, which the popup writes for distance sorting, each distance update re-sorts
		// the list.
		updateListOrder();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref,
			String key) {
		// Other keys in the default preferences are ignored.
		if (KEY_SORTING_ORDER.equals(key)) {
            sortingOrder = Formatter.getSortingOrder(pref);
			// Calls updateListOrder for every new value. The distance event instead calls
			// refreshDistances when the order is not 1.
			updateListOrder();
		}
	}

    /**
     * Data events go through this hook, which by default just reloads the items.
     */
    void refreshItems() {
        reloadItems();
    }

    abstract void refreshDistances();

    abstract void updateListOrder();

    abstract void reloadItems();

    /**
     * Called from onCreateView to supply the action bar icons.
     */
    abstract Integer[] createActionItems();
}
