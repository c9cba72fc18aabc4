/*
 * Lists the places from the sticky PoiSetEvent, ordered with HistoryEntry.PlaceDistanceComparator,
 * and opens a place through the attached activity when a row is tapped. restoreContent builds the
 * adapter that onCreateView attaches to the ListView. Two EventBus handlers, registered from
 * onStart to onStop, fill that adapter and refresh row distances. Both handlers check for a
 * missing list or adapter, because sticky events are delivered as soon as the fragment registers.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import location.DistanceTracker;
import app.place.HistoryEntry;
import app.place.Place;
import app.resources.ActionIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.DensityUtil;
import app.viewer.EmptyFragment;
import ui.list.CardAdapter;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityListFragment extends EmptyFragment {
    private ListView listView;
    private PaddedListAdapter adapter;
    private C4wApp.DataListener host;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the activity implements C4wApp.DataListener,
        // and the row click handler depends on host.
        host = (C4wApp.DataListener) context;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragment_activity_list, container, false);
        listView = view.findViewById(ViewIds.activity_list);
        TextView emptyText = view.findViewById(ViewIds.activity_empty);
        TextView activityListHeader = view.findViewById(ViewIds.activity_header);
        activityListHeader.setText(StringIds.activity_list_title);
        // The ListView shows the empty text in place of rows whenever the adapter holds no places.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) parent.getItemAtPosition(position);
                host.onShowPlace("c4w.112", place, null);
            }
        });
        // Uses the adapter created in restoreContent. onDestroyView clears only listView, so the
        // fragment keeps holding the adapter and its items.
        listView.setAdapter(adapter);
        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onC4wDistanceChange(DistanceTracker.DistanceChangeEvent event) {
        // Only visible rows are rebound, and only their distance text, which avoids a full
        // notifyDataSetChanged on each distance change.
        if (listView != null && adapter != null) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int position = first; position <= last; position++) {
                // Child indexes count from the first visible row: with rows 5 to 8 visible,
                // positions 5..8 map to children 0..3.
                View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (v != null) {
                    // The tag holds the CardAdapter.ViewHolder that CardAdapter.getView attaches,
                    // which PaddedListAdapter.getView also relies on.
                    CardAdapter.ViewHolder h = (CardAdapter.ViewHolder) v.getTag();
                    Place p = (Place) adapter.getItem(position);
                    h.bindDistance(getContext(), p.getDistance());
                }
            }
        }
    }

    @Override public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onC4wNotificationEvent(AppEvents.PoiSetEvent event) {
        if (adapter != null) {
            // Copying the points first keeps the sort from reordering the collection held by the
            // sticky event, which other subscribers may also receive.
            ArrayList<HistoryEntry> activities = new ArrayList<>(event.getPoints());
            ArrayList<Place> items = new ArrayList<>();
            Collections.sort(activities, new HistoryEntry.PlaceDistanceComparator());
            // Clearing and re-adding replaces the whole list, so a repeated event shows the new
            // set instead of appending to the old one.
            adapter.clear();
            for (HistoryEntry entry : activities) {
                items.add(entry.getPlace());
            }
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override protected Void restoreContent(Bundle savedInstanceState) {
        Void retValue = super.restoreContent(savedInstanceState);
        adapter = new PaddedListAdapter(requireContext(), new ArrayList<Place>());
        return retValue;
    }

    /**
     * Card adapter for this list: it hides the rank view on each row and applies 2dp horizontal
     * and 8dp vertical padding, converted to pixels once in the constructor.
     */
    private static class PaddedListAdapter extends CardAdapter {
        private final int verticalPadding;
        private final int horizontalPadding;

        private PaddedListAdapter(Context context, List<Place> items) {
            super(context, Layouts.item_activity, ActionIds.activity_item_action, items);
            this.verticalPadding = DensityUtil.dpToPx(context, 8);
            this.horizontalPadding = DensityUtil.dpToPx(context, 2);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            CardAdapter.ViewHolder h = (CardAdapter.ViewHolder) v.getTag();
            // This runs on every getView call, so recycled rows get the same settings too.
            h.rankView.setVisibility(View.GONE);
            h.rowLayout.setPadding(horizontalPadding, verticalPadding,
                    horizontalPadding, verticalPadding);
            return v;
        }
    }
}
