/*
 * Shows the points of the current content provider as cards in a list and reacts when they are
 * tapped. restoreContent builds an empty CardAdapter, onCreateView attaches it to the list, and
 * loadContent refills it from the provider's points. Between onStart and onStop the fragment
 * listens on the EventBus: activity events reload editable content, and distance events update the
 * distances in the visible rows. Tapping a row hands the place to the host, or for editable
 * content opens a menu that reorders, removes or edits the point and then reloads the list.
 */
package app.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import location.DistanceTracker;
import app.place.PointPlace;
import app.place.Place;
import app.place.UserPlace;
import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.DensityUtil;
import app.util.PopupUtils;
import com.quanovio.coded4walking.AppEvents;
import ui.list.CardAdapter;

public class ContentListFragment extends ItemFragment
        implements AdapterView.OnItemClickListener {

    private ListView listView;
    private CardAdapter adapter;

    /**
     * Only the provider's key goes into the arguments, as a one-element string array; the provider
     * object itself is not put in the bundle.
     */
    public static ContentListFragment newInstance(ContentProvider content) {
        Bundle args = new Bundle();
        ContentListFragment fragment = new ContentListFragment();
        args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{content.getKey()});
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_content_list, container, false);
        TextView titleView = root.findViewById(ViewIds.content_title);
        listView = root.findViewById(ViewIds.content_list);

        TextView emptyTextView = root.findViewById(ViewIds.content_empty);
        listView.setEmptyView(emptyTextView);
        titleView.setText(StringIds.content_list_title);
        listView.setOnItemClickListener(this);
        // Uses the adapter created in restoreContent; while it holds no items the list shows the
        // empty text view set above.
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the distance handler, which checks for null, leaves the rows alone while no
        // view exists.
        listView = null;
    }

    @Override
    protected ContentProvider restoreContent(Bundle savedInstanceState) {
        ContentProvider result = super.restoreContent(savedInstanceState);
        // A new empty adapter is made on every restore, so nothing shows until loadContent fills
        // it.
        adapter = new CardAdapter(requireContext(), Layouts.item_content_card, ActionIds.card_item, new ArrayList<>());
        return result;
    }

    @Override
    protected void loadContent() {
        ContentProvider content = getContent();
        // Clearing before adding keeps the list matching the provider; with null content the list
        // stays empty and the empty view appears.
        adapter.clear();
        if (content != null) {
            adapter.addAll(content.getPoints());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void onContentCleared() {
    }

    @Override
    protected void updateView() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events arrive only while the fragment is started;
        // the sticky distance event is delivered again at once on each register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onC4wDbEvent(AppEvents.ActivityEvent event) {
        // Only editable content is reloaded, since its points can change; the adapter check covers
        // events that arrive before restoreContent has run.
        if (adapter != null && getContent() instanceof EditableContentProvider) {
            loadContent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onC4wDistanceChange(DistanceTracker.DistanceChangeEvent event) {
        if (listView != null) {
            // Only the rows on screen are touched: the child index is the position minus the first
            // visible position, so with rows 5 to 8 visible, position 7 is child 2.
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                View item = listView.getChildAt(i - listView.getFirstVisiblePosition());
                if (item != null) {
                    CardAdapter.ViewHolder viewHolder = (CardAdapter.ViewHolder) item.getTag();
                    // The distance is rebound directly in the row's holder, so the list is not
                    // reloaded or laid out again.
                    viewHolder.bindDistance(getContext(), ((Place) adapter.getItem(i)).getDistance());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        ContentProvider provider = getContent();
        PointPlace place = (PointPlace) adapterView.getItemAtPosition(position);

        // Editable content gets the action menu; any other provider passes the place to the host
        // to be shown.
        if (provider instanceof EditableContentProvider)
            showItemMenu(view, place);
        else
            host.onShowPlace("c4w.112", place, provider);
    }

    private void showItemMenu(View anchor, final PointPlace place) {
        View.OnClickListener clickListener = v -> {
            // An Integer tag is the string id of the menu entry that was chosen.
            Object tag = v.getTag();

            if (tag instanceof Integer) {
                ContentProvider provider = getContent();
                if (provider instanceof EditableContentProvider) {
                    EditableContentProvider content = (EditableContentProvider) provider;

                    int messageId = (int) tag;
                    // Each route change tells the host about the changed content and then reloads
                    // the list so the new order shows.
                    if (messageId == StringIds.move_up) {
                        content.moveUp(place);
                        host.onRouteAction("c4w.507", content);
                        loadContent();
                    } else if (messageId == StringIds.move_down) {
                        content.moveDown(place);
                        host.onRouteAction("c4w.507", content);
                        loadContent();
                    } else if (messageId == StringIds.remove) {
                        content.setInRoute(place, false);
                        host.onRouteAction("c4w.507", content);
                        loadContent();
                    } else if (messageId == StringIds.edit && place instanceof UserPlace) {
                        host.onPlaceAction("c4w.504", (UserPlace) place);
                    }
                }
            }

            // The popup keeps itself under this tag, so any click in the menu closes it, whether
            // or not an action ran.
            tag = v.getTag(ViewIds.popup_window);
            if (tag instanceof PopupWindow)
                ((PopupWindow) tag).dismiss();
        };

        ContentProvider provider = getContent();
        if (provider != null) {
            // This cast holds because onItemClick opens the menu only for editable content.
            EditableContentProvider editable = (EditableContentProvider) provider;
            int idx = editable.getPoints().indexOf(place);
            ArrayList<Integer> actions = new ArrayList<>();
            // The first point gets no "move up" and the last gets no "move down": with 3 points,
            // index 0 offers move down and remove, and index 2 offers move up and remove.
            if (idx > 0)
                actions.add(StringIds.move_up);
            if (idx < editable.getPoints().size() - 1)
                actions.add(StringIds.move_down);
            actions.add(StringIds.remove);
            if (place instanceof UserPlace)
                actions.add(StringIds.edit);
            // The popup helper takes a plain int array, so the list is copied into one.
            int[] actionsArray = new int[actions.size()];
            int i = 0;
            for (int a : actions)
                actionsArray[i++] = a;
            Context context = requireContext();
            PopupWindow menu = PopupUtils.createListPopup(context,
                    clickListener,
                    actionsArray,
                    ColorIds.popup_color,
                    ActionIds.popup_item,
                    ColorIds.popup_color,
                    null,
                    null,
                    null,
                    null,
                    true,
                    ViewIds.popup_window);
            // Open the menu above the item when it would run past the bottom of the list
            int yOffset;
            if (anchor.getTop() + menu.getHeight() > listView.getHeight())
                yOffset = -(menu.getHeight() + anchor.getHeight() / 2);
            else
                yOffset = -anchor.getHeight() / 2;
            // The x offset puts the menu's right edge 16 dp inside the anchor's right edge; for
            // example, with the anchor's top at 400, a 300 px menu and a 600 px list, 700 exceeds
            // 600, so the menu opens above the row.
            menu.showAsDropDown(anchor, anchor.getWidth() - menu.getWidth() - DensityUtil.dpToPx(context, 16), yOffset);
        }
    }
}
