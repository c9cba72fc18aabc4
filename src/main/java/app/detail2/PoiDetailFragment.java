/*
 * Shows one place's details: a header, its links, the routes that contain it, and a description
 * that depends on which route is chosen. bindContent fills the header, link list and route list,
 * then calls refreshDetail. restartLoader clears routeDescriptions and runs RouteLoader in the
 * background; onLoadFinished copies the result back and calls refreshDetail again. refreshDetail
 * shows the description for the Args route, or falls back to a hint label that opens the route
 * picker. The static savedStates map, keyed by Args, carries the label selection and the
 * description view state across view recreation: saveState writes it, and bindContent and
 * refreshDetail read it.
 */
package app.detail2;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;

import app.collect.LocaleStrings;
import app.content.Asset;
import app.place.Place;
import app.place.UserPlace;
import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.views.C4wCustomLabel;
import com.quanovio.coded4walking.views.C4wPoiCollectionView;
import com.quanovio.coded4walking.views.C4wTextView;
import com.quanovio.coded4walking.views.LabelSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import location.DistanceTracker;
import org.greenrobot.eventbus.Subscribe;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import app.util.DensityUtil;
import app.util.IoUtils;
import app.util.PopupUtils;
import app.content.ContentProvider;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailFragment extends BaseFragment
							   implements LoaderManager.LoaderCallbacks<LinkedHashMap>,
							   			  View.OnClickListener {
	/**
	 * Static so saved state outlives any single fragment instance; lookups only hit when Args
	 * instances are equal by equals and hashCode.
	 */
	private static final HashMap<BaseFragment.Args, ScreenState> savedStates;
	static {
		savedStates = new HashMap<>();
	}

	private LabelSelector selectionManager;
	private TypedValue selectableBackground;
	/**
	 * Each key is a list of routes sharing one description. It is filled only by onLoadFinished,
	 * and cleared there and in restartLoader.
	 */
	private final LinkedHashMap<ArrayList<ContentProvider>, LocaleStrings> routeDescriptions;
	{
		routeDescriptions = new LinkedHashMap<>();
	}

	/**
	 * False until the loader delivers; while false, refreshDetail shows the loading text instead
	 * of deciding there is no description.
	 */
	private boolean hasResults;
	private LinearLayout itemContainer;
	private LinearLayout poiContainer;
	private C4wTextView descriptionView;
	private ScrollView scrollView;
	private TextView titleView;
	private ImageView menuButton;
	private TextView subtitleView;
	private TextView statsView;
	private TextView routeLabel;
	private ImageView iconView;
	private C4wCustomLabel detailLabel;
	private C4wCustomLabel poiLabel;
	private C4wCustomLabel itemLabel;

	/**
	 * The place and route are turned into a string array by Args.toStringArray and stored in the
	 * arguments bundle under a fixed key.
	 */
	public static PoiDetailFragment newInstance(Place place, ContentProvider route) {
		Bundle extras = new Bundle();
		extras.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT",
							  (new BaseFragment.Args(place, route)).toStringArray());
		PoiDetailFragment fragment = new PoiDetailFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	/**
	 * Picking an entry binds its description into descriptionView directly; the route held in the
	 * fragment's Args is left unchanged.
	 */
	private void showRoutePicker() {
		BaseFragment.Args args = getContentArgs();
		ContentProvider focus = args != null ? args.getRoute() : null;
		Place place = args != null ? args.getPlace() : null;
		// Without a place there is no key to bind a description under, so nothing is shown.
		if (routeDescriptions.isEmpty() || place == null) {
			return;
		}

		Context c = requireContext();
		View content = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(Layouts.route_picker_popup, null);
		TextView header = content.findViewById(ViewIds.popup_title);
		header.setText(StringIds.choose_route_title);
		header.setBackgroundColor(ContextCompat.getColor(c, ColorIds.popup_title_background));

		RadioGroup displays = content.findViewById(ViewIds.popup_options);
		ArrayList<ContentProvider> order = new ArrayList<>();
		HashMap<ContentProvider, Integer> sizes = new HashMap<>();
		// One button per description group. The representative is the current route if the group
		// contains it, otherwise the group's first entry. For example, group [A, B, C] with focus
		// B gives one button for B, stored with size 3.
		for (ArrayList<ContentProvider> l : routeDescriptions.keySet()) {
			if (! l.isEmpty()) {
				ContentProvider key;
				if (focus != null && l.contains(focus)) {
					key = focus;
				} else {
					key = l.get(0);
				}
				order.add(key);
				sizes.put(key, l.size());
			}
		}
		Collections.sort(order, new C4wApp.LabelComparator());
		int padding = DensityUtil.dpToPx(c, 8);
		for (ContentProvider route: order) {
			RadioButton rb = new RadioButton(c);
			rb.setTextSize(18.0f);
			rb.setPadding(padding, padding, padding, padding);
			Integer size = (Integer) sizes.get(route);
			// A single-route group shows the bare label; a larger group uses the count format,
			// e.g. label B with size 3.
			if (size == null || size == 1) {
				rb.setText(route.getLabel());
			} else {
				rb.setText(getString(StringIds.route_name_with_count,
						route.getLabel(), size));
			}
			// Pre-checks the button for the route whose description is currently displayed.
			rb.setChecked(route.equals(descriptionView.getTag()));
			rb.setTag(route);
			displays.addView(rb);
		}
		
		// The listener looks up the popup on the radio group under this tag key, which is why
		// TAG_POPUP and displays are passed to createPopupWithTags.
		final int TAG_POPUP = ViewIds.popup_window_tag;
		displays.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checked = group.findViewById(checkedId);
				Object record = checked.getTag();
				if (record instanceof ContentProvider) {
					ContentProvider display = (ContentProvider) record;
					descriptionView.setTag(display);
					LocaleStrings state = findStateFor(display);
					// Same place-key_route-key binding key as refreshDetail uses.
					descriptionView.bind(place.getKey() + "_" + display.getKey(), state, null);
					descriptionView.setVisibility(View.VISIBLE);
				}

				Object tag = group.getTag(TAG_POPUP);
				if (tag instanceof PopupWindow) {
					PopupWindow popup = (PopupWindow) tag;
					popup.dismiss();
				}
            }
		});
		
		// Popup is 80% of the route label's width and 70% of the scroll view's height.
		PopupWindow popup = PopupUtils.createPopupWithTags(content,
				(int)(routeLabel.getWidth()  * 0.8f),
				(int)(scrollView.getHeight() * 0.7f),
				null, null, true, TAG_POPUP, displays);

		// An x offset of label width minus popup width lines the popup's right edge up with the
		// label's right edge, 8dp below it.
		PopupUtils.showDropDownAdaptive(scrollView, routeLabel, popup,
				routeLabel.getWidth() - popup.getWidth(), DensityUtil.dpToPx(c, 8));
	}

	/**
	 * Edit and delete menu. Each row's tag is its label string id, which the listener maps to a
	 * place action before dismissing the popup.
	 */
	private void showActionMenu() {
		final int TAG_POPUP = ViewIds.popup_window_tag;
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object tag = view.getTag();
				BaseFragment.Args args = getContentArgs();
				Place place = args != null ? args.getPlace() : null;
				// Actions apply only to user places; a click on any other place just closes the
				// menu.
				if (tag instanceof Integer && place instanceof UserPlace) {
					int action = (Integer) tag;
					if (action == StringIds.action_edit_poi) {
						callbacks.onPlaceAction("c4w.504", (UserPlace) place);
					} else if (action == StringIds.action_delete_poi) {
						callbacks.onPlaceAction("c4w.508", (UserPlace) place);
					}
				}

				Object tagPopup = view.getTag(TAG_POPUP);
				if (tagPopup instanceof PopupWindow) {
					PopupWindow popup = (PopupWindow) tagPopup;
					popup.dismiss();
				}
			}
		};
		int[] labels = new int[] {
			StringIds.action_edit_poi,
			StringIds.action_delete_poi
		};
		Context c = requireContext();
		final int COLOR_IDS = ColorIds.popup_menu_color;
		PopupWindow popup = PopupUtils.createListPopup(c, clickListener, labels,
				COLOR_IDS, ActionIds.popup_menu_drawable, COLOR_IDS,
				null, null, null, null, true, TAG_POPUP);
		// Shifting left by the popup width plus 8dp and up by the button height places the menu
		// beside the button, top-aligned with it.
		popup.showAsDropDown(menuButton, -popup.getWidth() -
				DensityUtil.dpToPx(c, 8), -menuButton.getHeight());
	}

	/**
	 * Tries cases in order: still loading, no place or no descriptions, description for the Args
	 * route, then the hint label plus whatever route was last shown.
	 */
	private void refreshDetail() {
		// Does nothing until isContentReady reports true.
		if (! isContentReady()) {
			return;
		}
		
		if (hasResults == false) {
			routeLabel.setVisibility(View.GONE);
			descriptionView.setTag(null);
			descriptionView.bind(null, null, null);
			descriptionView.setVisibility(View.GONE);
			detailLabel.setEmptyViewText(StringIds.loading);
			return;
		}

		BaseFragment.Args args = getContentArgs();
		ContentProvider route = args != null ? args.getRoute() : null;
		Place place = args != null ? args.getPlace() : null;
		ScreenState screenState = args != null ? savedStates.get(args) : null;
		ViewState viewState = screenState != null ? screenState.viewState : null;
		int nRoutes = routeDescriptions.size();
		if (place == null || nRoutes == 0) {
			routeLabel.setVisibility(View.GONE);
			descriptionView.setTag(null);
			descriptionView.bind(null, null, null);
			descriptionView.setVisibility(View.GONE);
			detailLabel.setEmptyViewText(StringIds.no_description);
			return;
		}

		if (route != null) {
			LocaleStrings state = findStateFor(route);
			if (state != null) {
				descriptionView.setTag(route);
				// Saved text state is reused only if it was saved for this same route, so one
				// route's state is never applied to another route's description.
				C4wTextView.TextViewState vs = viewState != null &&
						route.equals(viewState.tag) ? viewState.textState : null;
				descriptionView.bind(place.getKey() + "_" + route.getKey(), state, vs);
				descriptionView.setVisibility(View.VISIBLE);
				routeLabel.setVisibility(View.GONE);
				detailLabel.showContentOnly();
				return;
			}
		}

		// The hint says either that no route is selected or that the selected route has no
		// description.
		String title = null;
		if (route == null) {
			title = getString(StringIds.no_route_selected);
		} else {
			title = getString(StringIds.no_description_for_route,
					route.getLabel());
		}
		routeLabel.setText(title);
		routeLabel.setVisibility(View.VISIBLE);

		// Fallback: show the route that was displayed when state was last saved, e.g. one picked
		// earlier in the route picker, if it still has a description.
		route = null;
		Object saved = screenState != null ? screenState.viewState.tag : null;
		if (saved instanceof ContentProvider) {
			route = (ContentProvider) saved;
		}
		LocaleStrings state = null;
		if (route != null && (state = findStateFor(route)) != null) {
			descriptionView.setTag(route);
			descriptionView.bind(place.getKey() + "_" + route.getKey(), state, screenState.viewState.textState);
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setTag(null);
			descriptionView.bind(null, null, null);
			descriptionView.setVisibility(View.GONE);
		}

		detailLabel.showContentOnly();
	}
	
	/**
	 * statsView and poiContainer are null-checked because distance events can call this after
	 * onDestroyView has cleared them.
	 */
	private void refreshStats() {
		BaseFragment.Args args = getContentArgs();
		Place place = args != null ? args.getPlace() : null;
		if (statsView != null && place != null) {
			statsView.setText(Formatter.format(requireContext(),
					StringIds.stats_format, place.getDistance()));
		}
		if (poiContainer != null) {
			for (int i = 0; i < poiContainer.getChildCount(); i += 1) {
				View v = poiContainer.getChildAt(i);
				if (v instanceof C4wPoiCollectionView) {
					((C4wPoiCollectionView) v).updateDistance();
				}
			}
		}
	}

	/**
	 * Find LocaleStrings for a provider by checking routeDescriptions' ArrayList keys.
	 */
	private LocaleStrings findStateFor(ContentProvider route) {
		// Linear scan over the groups; the first list containing the route wins. Returns null for
		// a null route or when no group has it.
		if (route != null) {
			for (ArrayList<ContentProvider> l : routeDescriptions.keySet()) {
				if (l.contains(route)) {
					return routeDescriptions.get(l);
				}
			}
		}
		return null;
	}

	/*
	 * Overrides.
	 */
	@Override
	protected Args onCreateArgs(Bundle extras) {
		// selectableBackground is resolved once here and reused as the touch background of every
		// link and route row built in bindContent.
		Args args = super.onCreateArgs(extras);
		selectionManager = new LabelSelector(new boolean[] { true, false, false });
		selectableBackground = new TypedValue();
		requireActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
		hasResults = false;
		return args;
	}
	
	@Override
	public void onLoadFinished(Loader<LinkedHashMap> loader, LinkedHashMap output) {
		// The loader is destroyed as soon as it delivers, so each result arrives once; a fresh
		// load needs restartLoader.
		LoaderManager.getInstance(this).destroyLoader(loader.getId());
		routeDescriptions.clear();
		if (output != null) {
			// The loader's raw map type is cast back; RouteLoader only ever puts route lists
			// mapped to LocaleStrings.
			@SuppressWarnings("unchecked")
			LinkedHashMap<ArrayList<ContentProvider>, LocaleStrings> raw = output;
			routeDescriptions.putAll(raw);
		}
		hasResults = true;
		refreshDetail();
	}
	
	@Override
	public void onLoaderReset(Loader<LinkedHashMap> loader) {}

	@Override
	public View onCreateView(LayoutInflater inflater,
						     ViewGroup container, Bundle extras) {
		// View fields are valid only between this call and onDestroyView.
		View view = inflater.inflate(Layouts.poi_detail_fragment, container, false);
		itemContainer = view.findViewById(ViewIds.link_container);
		poiContainer = view.findViewById(ViewIds.collection_container);
		descriptionView = view.findViewById(ViewIds.description_text);
		scrollView = view.findViewById(ViewIds.detail_scroll);
		titleView = view.findViewById(ViewIds.title_text);
		menuButton = view.findViewById(ViewIds.menu_button);
		subtitleView = view.findViewById(ViewIds.subtitle_text);
		statsView = view.findViewById(ViewIds.stats_text);
		routeLabel = view.findViewById(ViewIds.route_hint);
		iconView = view.findViewById(ViewIds.icon_image);

		ConstraintLayout subtitle = view.findViewById(ViewIds.header_layout);
		int pd = DensityUtil.dpToPx(requireContext(), 8);
		int pdh = DensityUtil.dpToPx(requireContext(), 2);
		// Header gets 2dp horizontal and 8dp vertical padding.
		subtitle.setPadding(pdh, pd, pdh, pd);
		subtitle.setBackgroundResource(ActionIds.header_background);
		view.findViewById(ViewIds.header_extra_text).setVisibility(View.GONE);

		detailLabel = view.findViewById(ViewIds.description_label);
		itemLabel   = view.findViewById(ViewIds.links_label);
		poiLabel    = view.findViewById(ViewIds.collections_label);

		// Must run after the three labels are looked up above.
		selectionManager.attach(scrollView, detailLabel, itemLabel, poiLabel);
		
		View.OnClickListener showRoutes = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRoutePicker();
			}
		};
		routeLabel.setOnClickListener(showRoutes);
		menuButton.setOnClickListener(this);
		// The description view reports through the same callbacks as the fragment.
		descriptionView.setC4wCallbacks(callbacks);
		
		detailLabel.showContentOnly();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the selector's hold on the views before the references below are dropped.
		selectionManager.clear();
		descriptionView = null;
		scrollView = null;
		statsView = null;
		titleView = null;
		subtitleView = null;
		menuButton = null;
		iconView = null;
		detailLabel = null;
		itemLabel = null;
		poiLabel = null;
		itemContainer = null;
		poiContainer = null;
	}

	@Override
	protected void restartLoader() {
		// Old data and hasResults are reset before restarting, so any refresh in between shows the
		// loading text rather than stale descriptions.
		routeDescriptions.clear();
		hasResults = false;
		// 1017 is the only loader id this fragment uses.
		LoaderManager.getInstance(this).restartLoader(1017,
								null, this);
	}

	@Override
	protected void saveState() {
		BaseFragment.Args args = getContentArgs();
		if (args != null) {
			savedStates.put(args,
					new ScreenState(
							selectionManager.saveState(),
							new ViewState(descriptionView.getState(),
									descriptionView.getTag())));
		}
	}

	@Override
	protected void bindContent() {
		// Both lists are rebuilt on every call; removing children first prevents duplicate rows.
		itemContainer.removeAllViews();
		poiContainer.removeAllViews();

		BaseFragment.Args args = getContentArgs();
		Place place = args != null ? args.getPlace() : null;
		if (place instanceof UserPlace) {
			menuButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the header layout unchanged for non-user places.
			menuButton.setVisibility(View.INVISIBLE);
		}
		
		if (place != null) {
			titleView.setText(place.getPinResId());
			subtitleView.setText(place.getLabel());
			iconView.setImageResource(place.getMarkerResId());
		} else {
			titleView.setText(StringIds.no_place);
			subtitleView.setText(null);
			iconView.setImageDrawable(null);
		}
		
		if (place == null || place.getLinkList().isEmpty()) {
			itemLabel.setEmptyViewText(StringIds.no_links);
		} else {
			int pad = DensityUtil.dpToPx(requireContext(), 8);
			for (Asset item: place.getLinkList()) {
				TextView view = new TextView(requireContext());
				view.setPadding(pad, pad, pad, pad);
				view.setCompoundDrawablePadding(pad);
				view.setTextSize(18.f);
				view.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
				view.setText(item.getLabel());
				// item.getKind() is used as the start drawable resource id.
				view.setCompoundDrawablesWithIntrinsicBounds(item.getKind(), 0, 0, 0);
				view.setBackgroundResource(selectableBackground.resourceId);
				view.setTag(item);
				view.setOnClickListener(this);
				itemContainer.addView(view);
			}
			itemLabel.showContentOnly();
		}
		
		ArrayList<ContentProvider> routes = new ArrayList<>();
		if (place != null) {
			// Routes containing the place are sorted by label, and each row is followed by an
			// inflated divider.
			routes.addAll(C4wApp.getRoutesContaining(place));
		}
		if (routes.isEmpty()) {
			poiLabel.setEmptyViewText(StringIds.no_collections);
		} else {
			Collections.sort(routes, new C4wApp.LabelComparator());
			LayoutInflater inflater = getLayoutInflater();
			for (ContentProvider content: routes) {
				C4wPoiCollectionView view = new C4wPoiCollectionView(getContext());
				view.bind(content);
				view.setOnClickListener(this);
				view.setBackgroundResource(selectableBackground.resourceId);
				poiContainer.addView(view);
				poiContainer.addView(inflater.inflate(Layouts.collection_divider, poiContainer, false));
			}
			poiLabel.showContentOnly();
		}
		refreshStats();

		// get(null) just returns null, since saveState only stores under non-null Args.
		ScreenState screen = savedStates.get(args);
		selectionManager.restoreState(screen != null ? screen.selection : null);
		// Runs after the selection is restored; before results arrive it shows the loading text.
		refreshDetail();
	}

	@Override
	public void onClick(View v) {
		// One listener serves the menu button, the link rows and the route rows. Rows are told
		// apart by tag: a ContentProvider tag opens that route, and an Asset tag reports that
		// asset.
		if (v.getId() == ViewIds.menu_button) {
			showActionMenu();
			return;
		}
		Object tag = v.getTag();
		if (tag instanceof ContentProvider) {
			callbacks.onShowRoute("c4w.111", (ContentProvider) tag);
		} else if (tag instanceof Asset) {
			callbacks.onAssetSelected((Asset) tag);
		}
	}

	@Override
	public Loader<LinkedHashMap> onCreateLoader(int id, Bundle bundle) {
		// Each loader gets the Args current at creation time.
		return new RouteLoader(requireContext(), getContentArgs());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPositionUpdateEvent(DistanceTracker.DistanceChangeEvent event) {
		refreshStats();
	}

	/**
	 * Pairs a text view state with the route tag it was taken for, so refreshDetail can tell
	 * whether it still applies.
	 */
	private static class ViewState {
		private final C4wTextView.TextViewState textState;
		private final Object tag;
		private ViewState(C4wTextView.TextViewState textState,
						  Object tag) {
			this.textState = textState;
			this.tag = tag;
		}
	}

	private static class ScreenState {
		private final LabelSelector.SelectionState selection;
		private final ViewState viewState;
		private ScreenState(LabelSelector.SelectionState selection,
						    ViewState view) {
			this.selection = selection;
			this.viewState = view;
		}
	}

	/**
	 * Loads the descriptions attached to a place.
	 * <p>
	 * <b>Output:</b> A LinkedHashMap from sorted lists of Routes to
	 * the description that applies to them
	 * (<code>LinkedHashMap&lt;ArrayList&lt;ContentProvider&gt;, LocaleStrings&gt;</code>).
	 * A user place with extras yields a single entry for all its routes;
	 * other places read their description file.
	 */
	private static class RouteLoader extends AsyncTaskLoader<LinkedHashMap> {
	    /**
	     * The Args captured when the loader was created.
	     */
	    private final Args state;

	    @Override
	    public LinkedHashMap loadInBackground() {
	        LinkedHashMap data = new LinkedHashMap();

	        Place place = state != null ? state.getPlace() : null;
	        if (place instanceof UserPlace) {
	            UserPlace pd = (UserPlace) place;
	            if (!pd.getExtras().isEmpty()) {
	                data.put(new ArrayList<ContentProvider>(
	                                C4wApp.getRoutesContaining(place)),
	                                pd.getExtras());
	                return data;
	            }
	        } else if (place != null) {
	            C4wApp.LabelComparator routeOrder = new C4wApp.LabelComparator();
	            try {
	                String json = IoUtils.readFile(place.getFile(), -1);
	                JSONArray file = new JSONArray(json);
	                for (int i = 0; i < file.length(); i += 1) {
	                    try {
	                        JSONObject obj = file.getJSONObject(i);

	                        JSONArray array = obj.getJSONArray("c");
	                        ArrayList<ContentProvider> routes = new ArrayList<>();
	                        for (int j = 0; j < array.length(); j += 1) {
	                        	ContentProvider rt = C4wApp.getRoute(array.getString(j));
	                        	if (rt != null) {
	                        		routes.add(rt);
	                        	}
	                        }
	                        if (routes.isEmpty()) {
	                            continue;
	                        }

	                        // Sorting puts the label-first route at index 0, which the picker uses
	                        // as the group's default representative.
	                        Collections.sort(routes, routeOrder);
	                        LocaleStrings descr = new LocaleStrings(obj.getJSONObject("d"));
	                        // Lists compare by content, so a later entry with the same routes
	                        // replaces the earlier description and keeps the earlier position.
	                        data.put(routes, descr);
	                    } catch (JSONException e) {}
	                }
	            } catch (IOException | JSONException e) {}
	        }
	        return data;
	    }

	    @Override
	    protected void onStartLoading() {
	        super.onStartLoading();
	        // No result is cached, so every start forces a fresh background load.
	        forceLoad();
	    }

	    private RouteLoader(Context context, BaseFragment.Args state) {
	        super(context);
	        this.state = state;
	    }
	}
}
