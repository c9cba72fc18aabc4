/*
 * Base fragment that ties content display to EventBus: it subscribes only between onStart and
 * onStop, starts a TrackLoader in the background for Track content, and redraws the chart on
 * updateView and when a GPS data event for the same content arrives. Subclasses supply
 * updateChart.
 */
package app.detail;

import app.content.ContentProvider;
import app.content.Track;
import app.gps.TrackLoader;

import com.quanovio.coded4walking.AppEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class EventBusFragment extends ItemFragment {
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    protected void loadContent() {
        ContentProvider contentProvider = this.getContent();
        if (contentProvider instanceof Track) {
            this.runInBackground(new TrackLoader((Track) contentProvider));
        }

    }

    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    protected void updateView() {
        this.updateChart();
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onGpsDataLoadedEvent(AppEvents.AreaEvent event) {
        if (this.isViewReady() && event.area.equals(this.getContent())) {
            this.updateChart();
        }

    }

    protected abstract void updateChart();
}
