/*
 * Keeps a cursor over a NodeList as an index that starts at -1 and is clamped back into range
 * after each link or unlink. onChanged fires only when the index actually moves. Every movement
 * method goes through moveTo, then clampIndex, then setIndex.
 */
package app.collect;

import java.util.Iterator;

public class CursorList extends NodeList {
    private int index = -1;

    private int clampIndex(int index) {
        if (isEmpty()) return -1;
        // Example: with 3 items and lastIndex 2, an index of 7 becomes 2 and an index of -5
        // becomes 0.
        return Math.min(Math.max(0, index), lastIndex());
    }

    private boolean setIndex(int index) {
        if (this.index != index) {
            this.index = index;
            onChanged();
            return true;
        }
        return false;
    }

    @Override
    protected void unlink(Node node) {
        super.unlink(node);
        setIndex(clampIndex(this.index));
    }

    @Override
    protected void linkAfter(Node node, Node parent) {
        super.linkAfter(node, parent);
        setIndex(clampIndex(this.index));
    }

    public final Object getCurrent() {
        Object item = null;
        Iterator iterator = iterator();
        int index = -1;
        while (iterator.hasNext()) {
            item = iterator.next();
            if (++index == this.index) break;
        }
        return item;
    }

    public final int getIndex() {
        return this.index;
    }

    public boolean canMove(boolean forward) {
        return forward ? this.index < lastIndex() : this.index > 0;
    }

    int lastIndex() {
        return size() - 1;
    }

    public boolean movePrevious() {
        return moveTo(this.index - 1);
    }

    public boolean moveNext() {
        return moveTo(this.index + 1);
    }

    public final boolean moveTo(Integer index) {
        // A null index returns false and leaves the cursor alone, while an out-of-range index is
        // clamped rather than rejected.
        return index != null && setIndex(clampIndex(index));
    }

    @Override
    public void clear() {
        this.index = -1;
        super.clear();
    }
}
