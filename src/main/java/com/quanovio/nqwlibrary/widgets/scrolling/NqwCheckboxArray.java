/*
 * Multi-select check box list: rows are built through NqwCheckableGroup, optional initial values
 * are checked, and later check changes are forwarded to an ItemCheckedListener together with the
 * box's item tag.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Arrays;
import java.util.List;

public class NqwCheckboxArray extends NqwCheckableGroup {
	
	private ItemCheckedListener listener;
	
	public NqwCheckboxArray(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void checkItems(final Object[] items, final Object[] values) {
		// Each value is matched by equals to the first equal item, and values not in items are
		// skipped, so items {a, b, c} with values {c, x} check only the third box.
		List itemList = Arrays.asList(items);
		for (Object value : values) {
			int n = itemList.indexOf(value);
			if (n != -1)
				((CheckBox) checkBoxes.get(n)).setChecked(true);
		}
	}
	
	public final NqwCheckboxArray setListener(ItemCheckedListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	protected void init(final Context context, final AttributeSet attrs, final Integer style) {
		super.init(context, attrs, style);
		
		listener = null;
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		// The tag is the item that attachItems stored on the box.
		if (listener != null)
			listener.onItemChecked(this, button.getTag(), isChecked);
	}
	
	/**
	 * Set selectable items.
	 *
	 * @param itemLayout layout of the list items
	 * @param items list of item tags
	 * @param images list of images (resource id (integer) or drawable (android.graphics.drawable))
	 * @param values optional list of checked items (must be part of <tt>items</tt>)
	 */
	public void setItems(final int itemLayout, final Object[] items, final Object[] images, final Object[] values) {
		
		super.inflateImageItems(itemLayout, items, images);
		
		// Checking happens before attachListeners, so the initial values never reach the listener.
		if (values != null)
			checkItems(items, values);
		
		attachListeners();
	}
	
	public interface ItemCheckedListener {
		
		/**
		 * Invoked when an item in the array has been checked or unchecked.
		 */
		void onItemChecked(NqwCheckboxArray sender, Object tag, boolean value);
	}
}
