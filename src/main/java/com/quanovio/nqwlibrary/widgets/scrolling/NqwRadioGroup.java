/*
 * Single-choice group over the rows built by NqwCheckableGroup: checking a box makes it the
 * selection and unchecks the previous one, the selected box cannot be unchecked, and each new
 * selection is reported through the scroll bar's SelectionCallback. selected tracks the current
 * box, and the getters derive the item and index from it.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Group of check boxes of which only one can be checked.
 */
public class NqwRadioGroup extends NqwCheckableGroup {
	
	private CheckBox selected;
	
	public NqwRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void checkIndex(final int index) {
		// Called after the items were replaced, so a box of the old set is no longer the selection.
		selected = null;
		if ((index >= 0) && (index < checkBoxes.size()))
			((CheckBox) checkBoxes.get(index)).setChecked(true);
	}
	
	public final Object getCheckedItem() {
		return (selected != null) ? selected.getTag() : null;
	}
	
	public final int getCheckedItemIndex() {
		return (selected != null) ? checkBoxes.indexOf(selected) : -1;
	}
	
	@Override
	protected void init(final Context context, final AttributeSet attrs, final Integer style) {
		super.init(context, attrs, style);
		
		selected = null;
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		// Re-checking fires this method again with isChecked true for the selected box, which
		// matches neither branch, so the recursion stops there.
		if (button.equals(selected) && !isChecked) {
			button.setChecked(true);
			return;
		}
		
		if (!button.equals(selected) && isChecked) {
			CheckBox oldSelected = selected;
			// selected is updated before the old box is unchecked; otherwise the first branch
			// would re-check the old box.
			selected = (CheckBox) button;
			
			if (oldSelected != null)
				oldSelected.setChecked(false);
			
			SelectionCallback callbacks = getNqwSmCallbacks();
			if (callbacks != null)
				callbacks.onItemSelected(this, button, button.getTag());
		}
	}
	
	/**
	 * Set selectable items.
	 *
	 * @param itemLayout layout of the list items
	 * @param items list of item tags
	 * @param images list of images (resource id (integer) or drawable (android.graphics.drawable))
	 * @param value optional selection index
	 */
	public void setImageItems(final int itemLayout, final Object[] items, final Object[] images, int value) {
		
		super.inflateImageItems(itemLayout, items, images);
		attachListeners();
		checkIndex(value);
	}
	
	/**
	 * Set text items.
	 *
	 * @param itemLayout layout of the list item
	 * @param items list of item tags
	 * @param texts list of item texts (text resource ids or strings).
	 * @param selection optional selection index
	 */
	public void setTextItems(final int itemLayout, final Object[] items, final Object[] texts, final int selection) {
		
		super.inflateTextItems(itemLayout, items, texts);
		attachListeners();
		checkIndex(selection);
	}
}
