/*
 * Keeps an activity's screen history as a list of SortOrder values and works with a SortListener
 * to show them. Screens enter the history through the back stack listener or applySortOrder. Back
 * trims the list to the last valid earlier entry, and the first resume shows the newest valid
 * entry. The list is saved in the activity's saved-state registry under one key and read back in
 * the constructor.
 */
package navigation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The screen history of an activity. Each screen shown is recorded as a SortOrder, its tag
 * followed by the paths of its content. Back returns to the last valid state before the current
 * one, and the history is kept in the activity's saved state, so the last screen is rebuilt after
 * a restart.
 */
public abstract class SortHelper {
    /**
     * Key of the registry entry; only one helper per activity, since registering the same key
     * twice throws.
     */
    private static final String KEY_HISTORY = "com.quanovio.nqwlibrary.SortHelper.KEY_HISTORY";

    protected final AppCompatActivity activity;
    protected final ArrayList<SortOrder> history = new ArrayList<>();
    /**
     * An intent not handled yet; it is handled on the next resume.
     */
    public Intent intent;
    private final SortListener listener;
    private final SortOrder first;
    private final SortOrder second;
    private boolean started;
    private boolean ready;

    /**
     * The first screen is "first", or "second" while there is no content.
     */
    protected SortHelper(SortListener listener, AppCompatActivity activity, SortOrder first, SortOrder second, Intent intent) {
        this.listener = listener;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.intent = intent;
        // A saved history exists only when the activity is recreated.
        Bundle saved = activity.getSavedStateRegistry().consumeRestoredStateForKey(KEY_HISTORY);
        // Entries are stored under "0", "1" and so on, and are read until the first missing index,
        // which keeps their order.
        for (int i = 0; saved != null && saved.containsKey(Integer.toString(i)); i++) {
            history.add(new SortOrder(saved.getStringArray(Integer.toString(i))));
        }
        // Called when the activity saves its state, so it writes the history as it is at that
        // moment.
        activity.getSavedStateRegistry().registerSavedStateProvider(KEY_HISTORY, () -> {
            Bundle state = new Bundle();
            for (int i = 0; i < history.size(); i++) {
                state.putStringArray(Integer.toString(i), history.get(i).info);
            }
            return state;
        });
        activity.getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
    }

    /**
     * Gives the state of the tag and args in info, or null for null info.
     */
    public static SortOrder sortOrderFor(String... info) {
        return (info != null) ? new SortOrder(info) : null;
    }

    /**
     * Records the screen on top of the back stack: its own state when it tells one, else its tag.
     */
    private void onBackStackChanged() {
        FragmentManager manager = activity.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            // The back stack entry's name is used as a fragment tag, so fragments must be added
            // with their tag as the back stack name.
            String tag = manager.getBackStackEntryAt(count - 1).getName();
            Fragment top = manager.findFragmentByTag(tag);
            SortOrder order = (top instanceof SortCallbacks) ? ((SortCallbacks) top).sortOrder() : null;
            // For example, a top fragment tagged "list" that has no state of its own records
            // ["list"].
            applySortOrder((order != null) ? order : sortOrderFor(tag));
        }
    }

    /**
     * Records the state of the screen shown, unless it is the current one. Null is ignored.
     */
    public void applySortOrder(SortOrder order) {
        // Compares by content, so the same tag and args as the current entry are not added twice;
        // an equal older entry does not prevent the add.
        if (order != null && (history.isEmpty() || !order.equals(getSortOrder()))) {
            add(order);
        }
    }

    public void add(SortOrder order) {
        history.add(order);
    }

    public SortOrder getSortOrder() {
        // Throws on an empty history, so callers check isEmpty first.
        return history.get(history.size() - 1);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the last valid state before the current one; with none, passes Back to the listener.
     */
    public void onBackRequested() {
        int index = history.size() - 2;
        while (index >= 0 && !isValid(history.get(index))) {
            index--;
        }
        if (index < 0) {
            listener.onBackRequested();
        } else if (isActivityValid()) {
            // For example, with history A, B, C and B invalid, index falls from 1 to 0, B and C
            // are cut and A is shown. With a single entry, index is -1 and Back goes to the
            // listener.
            history.subList(index + 1, history.size()).clear();
            listener.onBackStackNotify();
            listener.onStateRestored(history.get(index));
        }
    }

    /**
     * The app starts anew at the first screen (after the intro).
     */
    public void onStartup() {
        history.clear();
        // Shows first even when there is no content, unlike onResume.
        listener.onStateRestored(first);
    }

    /**
     * The first resume shows the last valid saved state, or the first screen.
     */
    public void onResume() {
        ready = true;
        // Only the first resume with a valid activity restores a state; later resumes keep the
        // screen that is shown.
        if (!started && isActivityValid()) {
            started = true;
            // Drops invalid entries from the newest end until a valid one is on top.
            while (!history.isEmpty() && !isValid(getSortOrder())) {
                history.remove(history.size() - 1);
            }
            listener.onStateRestored(!history.isEmpty() ? getSortOrder() : isContentEmpty() ? second : first);
        }
        if (intent != null) {
            // Handled after the state is restored, so the intent acts on the screen shown. It is
            // cleared whether or not handleIntent consumed it.
            handleIntent(intent);
            intent = null;
        }
    }

    public void onPause() {
        ready = false;
    }

    protected abstract boolean isContentEmpty();

    protected abstract boolean isActivityValid();

    /**
     * Returns true when the intent was consumed.
     */
    protected abstract boolean handleIntent(Intent intent);

    protected boolean isValid(SortOrder order) {
        return true;
    }

    /**
     * A screen's state: its tag (the key) and the args that rebuild its content.
     */
    public static final class SortOrder {
        private final String[] info;

        private SortOrder(String[] info) {
            // Copies the array, so later changes to the caller's array do not alter this state or
            // its equality.
            this.info = info.clone();
        }

        public String getKey() {
            // The tag is the first element and the args are the rest: ["map","a","b"] gives the
            // key "map" and the args ["a","b"].
            return info[0];
        }

        public String[] getArgs() {
            return Arrays.copyOfRange(info, 1, info.length);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof SortOrder) && Arrays.equals(info, ((SortOrder) o).info);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(info);
        }
    }

    /**
     * Takes the state of the screen that is now shown.
     */
    public interface Host {
        void apply(SortOrder order);
    }

    /**
     * A screen that tells its own state.
     */
    public interface SortCallbacks {
        SortOrder sortOrder();
    }

    /**
     * The activity's side: it shows states, and handles Back at the first screen.
     */
    public interface SortListener extends Host {
        void onStateRestored(SortOrder order);

        void onBackRequested();

        void onHomeRequested();

        void onBackStackNotify();

        void finishActivity();
    }
}
