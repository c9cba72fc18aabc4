/*
 * Shows the status of the content update. While started, it listens for task status events from an
 * AppUpdater. It shows a named step for the step codes and the downloaded megabytes for other
 * values.
 */
package intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovio.coded4walking.R;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows each step of the content update and the megabytes it has downloaded; the flow moves on
 * when the update ends.
 */
public class UpdateFragment extends BaseIntroChildFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        showMessageOnly();
        // Shows the first step before any event arrives.
        messageView.setText(getResources().getStringArray(R.array.update_steps)[0]);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; the sticky subscription delivers the last status at once
        // on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Steps -98 to -85 are the entries of R.array.update_steps in order; values from 0 up are
     * bytes downloaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUpdateProgress(TaskStatusEvent event) {
        if (event.task instanceof AppUpdater && messageView != null) {
            String[] steps = getResources().getStringArray(R.array.update_steps);
            // Shifts the codes onto array indices: -98 becomes 0 and -85 becomes 13.
            int step = (int) (event.progress.value + 98);
            if (step >= 0 && step < steps.length) {
                messageView.setText(steps[step]);
            } else if (event.progress.value >= 0) {
                // Divides by 1048576, so 5242880 bytes show as 5.0. Other negative values leave
                // the text as it was.
                messageView.setText(getString(R.string.update_progress, event.progress.value / 1048576f));
            }
        }
    }
}
