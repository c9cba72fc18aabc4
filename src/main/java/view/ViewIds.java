/*
 * Maps the checkbox, content, scroll button and tag-key id resources to static int ids.
 */
package view;

import com.quanovio.coded4walking.R;

/**
 * Exposes the view ids and view-tag keys that the code reads through static fields.
 */
public abstract class ViewIds {
    public static final int checkBoxId = R.id.check_box;
    public static final int contentId = R.id.check_content;
    public static final int nextButtonId = R.id.scroll_next;
    public static final int prevButtonId = R.id.scroll_prev;
    /**
     * An id resource, as View.setTag(int, Object) requires its key to be one.
     */
    public static final int tagKey = R.id.scroll_tag;
}
