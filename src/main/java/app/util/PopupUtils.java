package app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public abstract class PopupUtils {

    // Create a PopupWindow
    // Pass a null width or height for wrap_content
    public static PopupWindow createPopup(View contentView, Integer contentWidth, Integer contentHeight, Integer minWidth, Integer minHeight, boolean focusable) {
        int width, height;
        PopupWindow window;

        // Measurements for the window
        contentView.measure(
                (contentWidth != null) ? View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                (contentHeight != null) ? View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Compute the dimensions of the popup window
        width = (minWidth != null) ? Math.max(minWidth, contentView.getMeasuredWidth()) : contentView.getMeasuredWidth();
        height = (minHeight != null) ? Math.max(minHeight, contentView.getMeasuredHeight()) : contentView.getMeasuredHeight();

        // The size is fixed from this one measurement, so later content changes do not resize the
        // window.
        window = new PopupWindow(width, height);
        window.setContentView(contentView);
        window.setFocusable(focusable);

        return window;
    }

    // Create a PopupWindow with view "tags"
    // Pass a null width or height for wrap_content
    public static PopupWindow createPopupWithTags(View contentView, Integer contentWidth, Integer contentHeight, Integer minWidth, Integer minHeight, boolean focusable, int tagKey, View... views) {
        PopupWindow window = createPopup(contentView, contentWidth, contentHeight, minWidth, minHeight, focusable);

        // Add the window as a tag of views
        if(views != null)
            for(View view : views)
                if(view != null)
                    view.setTag(tagKey, window);

        return window;
    }

    /*
        Create a PopupWindow with a list of TextView(s)
        Each TextView is tagged with its string ID
     */
    public static PopupWindow createListPopup(Context context, View.OnClickListener listener, int[] stringResources, int background, int elementBackground, int elementTextColor, Integer contentWidth, Integer contentHeight, Integer minWidth, Integer minHeight, boolean focusable, int tagKey) {
        LinearLayout contentView;
        TextView textView;
        // 8dp padding around each item and a 1dp gap between items, converted to pixels for this
        // screen.
        int padding = DensityUtil.dpToPx(context, 8);
        int border = DensityUtil.dpToPx(context, 1);
        int realColor = ContextCompat.getColor(context, elementTextColor);
        LinearLayout.LayoutParams params, paramsLast;

        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundResource(background);

        paramsLast = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin leaves a 1dp strip where the container background shows through as a
        // divider.
        params.setMargins(0, 0, 0, border);

        // Each TextView gets two tags: its string resource ID, so the listener can tell items
        // apart, and the popup under tagKey. An empty array gives an empty popup.
        View[] textViews = new View[stringResources.length];
        int index = 0;
        for(int stringResource : stringResources) {

            textView = new TextView(context);
            textViews[index] = textView;
            // The single-argument setTextSize uses sp units.
            textView.setTextSize(21);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(realColor);
            textView.setBackgroundResource(elementBackground);
            textView.setText(stringResource);
            textView.setGravity(Gravity.CENTER);

            // Add a bottom border to all views apart from the last
            if(index == stringResources.length - 1)
                textView.setLayoutParams(paramsLast);
            else
                textView.setLayoutParams(params);

            // Add a tag to the view
            textView.setTag(stringResource);

            // Add a click listener
            textView.setOnClickListener(listener);

            contentView.addView(textView);
            index++;
        }

        return createPopupWithTags(contentView, contentWidth, contentHeight, minWidth, minHeight, focusable, tagKey, textViews);
    }

    // Displays a popup window below the anchor when there is more room below than above it in the scroll view
    // Otherwise the window is displayed above the anchor
    public static void showDropDownAdaptive(ScrollView scrollView, View anchor, PopupWindow popup, int xOffset, int yOffset) {
        // This compares the visible room below the anchor's bottom edge with the room above it.
        // Example: scroll height 1000, scrollY 200, and an anchor with top 500 and height 100 put
        // the bottom at 400 visible, which leaves 600 below and 400 above, so the popup drops
        // down.
        if(scrollView.getHeight() - (anchor.getTop() + anchor.getHeight() - scrollView.getScrollY()) > anchor.getTop() + anchor.getHeight() - scrollView.getScrollY()) {
            // Drop down
            popup.showAsDropDown(anchor, xOffset, yOffset);
        } else {
            // Drop up
            popup.showAsDropDown(anchor, xOffset, -yOffset - popup.getHeight() - anchor.getHeight());
        }
    }
}
