/*
 * Shows every entry of C4wApp.imageCache in a list sorted with Maps.InfoComparator, one
 * C4wDownloadableView per row. Tapping a row passes the attached activity to that row's
 * performAction. While started, the fragment listens for TaskStatusEvent and pushes DownloadTask
 * progress into the visible rows. Both paths reach the row view through the DownloadableViewHolder
 * that DownloadableAdapter stores in each row's tag.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.tasks.DownloadTask;
import app.maps.MapInfo;
import app.maps.Maps;
import app.resources.Layouts;
import app.resources.ViewIds;
import app.viewer.EmptyFragment;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.views.C4wDownloadableView;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadableListFragment extends EmptyFragment {
    private ListView listView;
    private C4wApp.DataListener host;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the activity implements C4wApp.DataListener; onDetach
        // sets it back to null.
        host = (C4wApp.DataListener) context;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragment_downloadables, parent, false);
        TextView emptyText = view.findViewById(ViewIds.downloadable_empty);
        listView = view.findViewById(ViewIds.downloadable_list);
        listView.setEmptyView(emptyText);

        // Sorted copy of all known downloadables
        List<MapInfo> dataInfo = new ArrayList<>(C4wApp.imageCache.values());
        Collections.sort(dataInfo, new Maps.InfoComparator());

        // The adapter is built from a snapshot taken when the view is created, so maps added to
        // imageCache later appear only after the view is created again.
        DownloadableAdapter adapter = new DownloadableAdapter(requireContext(), dataInfo);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's tag holds the holder set in DownloadableAdapter.getView, which
                // gives the view to act on without another lookup.
                DownloadableViewHolder viewHolder = (DownloadableViewHolder) view.getTag();
                C4wDownloadableView dv = viewHolder.view;
                dv.performAction(host);
            }
        });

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

    @Override public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Paired with onStart and onStop, so events only arrive between those two calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNqwDataJob(TaskStatusEvent event) {
        // Other task types are ignored. A null listView means the view is gone and there is
        // nothing to update.
        if (event.task instanceof DownloadTask && listView != null) {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = listView.getLastVisiblePosition();
            for (int position = firstListItemPosition; position <= lastListItemPosition; position++) {
                // Child views are indexed relative to the first visible row
                View child = listView.getChildAt(position - firstListItemPosition);
                if (child != null) {
                    DownloadableViewHolder viewHolder = (DownloadableViewHolder) child.getTag();
                    C4wDownloadableView dv = viewHolder.view;
                    // Every visible row receives the same task item; this loop does not match it
                    // to the row's own map.
                    dv.updateProgress(((DownloadTask) event.task).item);
                }
            }
        }
    }

    /**
     * Inflates a row only when no recycled view is offered, and in both cases rebinds the row to
     * the MapInfo at its position.
     */
    static class DownloadableAdapter extends ArrayAdapter<MapInfo> {

        DownloadableAdapter(Context context, List<MapInfo> data) {
            super(context, Layouts.item_downloadable, data);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            DownloadableViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(Layouts.item_downloadable, parent, false);
                holder = new DownloadableViewHolder();
                holder.view = convertView.findViewById(ViewIds.downloadable_view);
                // The holder in the tag is what getView reuses on recycle, and what the click and
                // progress handlers read.
                convertView.setTag(holder);
            } else {
                holder = (DownloadableViewHolder) convertView.getTag();
            }
            MapInfo dataInfo = getItem(position);
            holder.view.bindItem(dataInfo);
            return convertView;
        }
    }

    /**
     * Keeps the row's C4wDownloadableView so findViewById runs only once per inflated row.
     */
    private static class DownloadableViewHolder {
        private C4wDownloadableView view;
    }
}
