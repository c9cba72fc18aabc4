/*
 * Turns an array of icon resource ids into tappable image buttons in the scroll bar and forwards
 * taps to the bar's selection callback, with the icon id as the tag. Each id is both the item key
 * and the button's tag, so findView(key) in the popup methods looks buttons up by icon id. Both
 * popup methods need setAnchor to have been called first, and they size the popup from the
 * button's position and the anchor's height.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import app.util.PopupUtils;
import view.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.Arrays;

public class NqwActionBar extends NqwScrollBar implements View.OnClickListener {
	
	private View anchorView;
	
	public NqwActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private ImageView createButton(int resource) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(resource);
		button.setOnClickListener(this);
		return button;
	}
	
	@Override
	public void onClick(View view) {
		NqwScrollBar.SelectionCallback callbacks = getNqwSmCallbacks();
		if (callbacks != null)
			callbacks.onItemSelected(this, view, view.getTag(ViewIds.tagKey));
	}
	
	public final NqwActionBar setIcons(Integer[] items) {
		// Skips the rebuild when the ids equal the current items, so repeated calls with the same
		// array keep the existing buttons.
		if (!isDifferent(Arrays.asList(items)))
			return this;
		
		View[] views = new View[items.length];
		for (int n = 0; n < items.length; n++)
			views[n] = createButton(items[n]);
		
		setItems(items, views);
		
		return this;
	}
	
	public final NqwActionBar setAnchor(View view) {
		anchorView = view;
		return this;
	}
	
	public final PopupWindow showPopupAt(int key, View contentView, boolean showAbove, Integer tagKey, View... tagViews) {
		View anchor = findView(key);
		
		if ((anchor == null) || (anchorView == null)) {
			return null;
		}
		
		// Opens towards the wider side: in a bar 1000 wide, an anchor at x=200 opens right with
		// width (1000-200)*0.9=720, while one at x=700 and 100 wide opens left with
		// (700+100)*0.9=720.
		boolean showRight = (anchor.getX() < getWidth() / 2.0f);
		
		int width = (int) ((showRight ? (getWidth() - anchor.getX()) : (anchor.getX() + anchor.getWidth())) * 0.9f);
		int height = (int) (anchorView.getHeight() * 0.7f);
		int minWidth = (int) (getWidth() * 0.4f);
		
		PopupWindow popup;
		if ((tagKey != null) && (tagViews != null)) {
			popup = PopupUtils.createPopupWithTags(contentView, width, height, minWidth, null, true, tagKey, tagViews);
		}
		else {
			popup = PopupUtils.createPopup(contentView, width, height, minWidth, null, true);
		}
		// Opening left aligns the popup's right edge with the anchor's right edge; showing above
		// lifts it by both heights, since showAsDropDown places it below the anchor.
		int offsetX = showRight ? 0 : anchor.getWidth() - popup.getWidth();
		int offsetY = showAbove ? -(anchor.getHeight() + popup.getHeight()) : 0;
		popup.showAsDropDown(anchor, offsetX, offsetY);
		
		return popup;
	}
	
	public final void showListPopup(int key, int[] items, View.OnClickListener onClick, int background, int elementBackground,
		int elementTextColor, boolean showAbove, int tagType) {
		
		View anchor = findView(key);
		if ((anchor == null) || (anchorView == null)) {
			return;
		}
		
		boolean showRight = (anchor.getX() < getWidth() / 2.0f);
		
		int width = (int) ((showRight ? (getWidth() - anchor.getX()) : (anchor.getX() + anchor.getWidth())) * 0.9f);
		int height = (int) (anchorView.getHeight() * 0.7f);
		int minWidth = (int) (getWidth() * 0.4f);
		
		PopupWindow popup = PopupUtils.createListPopup(getContext(), onClick, items, background, elementBackground, elementTextColor,
			width, height, minWidth, null, true, tagType);
		int offsetX = showRight ? 0 : anchor.getWidth() - popup.getWidth();
		int offsetY = showAbove ? -(anchor.getHeight() + popup.getHeight()) : 0;
		popup.showAsDropDown(anchor, offsetX, offsetY);
	}
}
