/*
 * Adds a window of up to limit values that starts at the cursor and is rebuilt on every onChanged.
 * The last reachable index is pulled back so that, while the list is long enough, a full window
 * stays ahead of the cursor.
 */
package app.collect;

import java.util.ArrayList;

public class HistoryList extends CursorList {
    private final ArrayList<Object> history = new ArrayList<>();
    private int limit = 1;

    private void refreshHistory() {
        this.history.clear();
        if (isEmpty()) return;

        int index = 0;
        for (Node current = nodeAt(getIndex()); current != null; current = current.getNext()) {
            if (++index > this.limit) break;
            this.history.add(current.getValue());
        }
    }

    @Override
    int lastIndex() {
        if (isEmpty()) return -1;
        // Example: 5 items with limit 2 give lastIndex 3, so at the end the window holds items 3
        // and 4.
        return Math.max(0, size() - this.limit);
    }

    public final ArrayList<Object> getHistory() {
        return new ArrayList<>(this.history);
    }

    public boolean setLimit(int limit) {
        if (this.limit != limit) {
            this.limit = Math.max(1, limit);
            // Re-clamps the cursor to the new last index; onChanged fires either way.
            if (!moveTo(getIndex())) onChanged();
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        this.history.clear();
        this.limit = 1;
        super.clear();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        refreshHistory();
    }

}
