/*
 * Base for scroll bars whose items are inflated rows, each holding a CheckBox and filled with an
 * image or a text. The inflate methods build one row per item, tag each row's CheckBox with its
 * item and keep the boxes in item order, then hand the rows to setItems. Listeners are attached
 * separately by attachListeners, so subclasses decide whether their initial checks reach
 * onCheckedChanged.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import common.PopupException;
import view.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

abstract public class NqwCheckableGroup extends NqwScrollBar implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Holds CheckBox objects in item order, so index n belongs to items[n].
	 */
	protected ArrayList checkBoxes;
	
	public NqwCheckableGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void attachItems(final Object[] items, View[] views) {
		
		checkBoxes.clear();
		for (int n = 0; n < items.length; n++) {
			// Every row layout needs a CheckBox with ViewIds.checkBoxId; without one, the setTag
			// call below throws.
			CheckBox chkBox = views[n].findViewById(ViewIds.checkBoxId);
			
			chkBox.setTag(items[n]);
			checkBoxes.add(chkBox);
		}
		
		setItems(items, views);
	}
	
	@Override
	protected void init(final Context context, final AttributeSet attrs, final Integer style) {
		super.init(context, attrs, style);
		// Created here because the super constructor calls init before this class's field
		// initializers run; giving the field an initializer would replace this list afterwards.
		checkBoxes = new ArrayList();
	}
	
	protected void inflateImageItems(final int itemLayout, final Object[] items, final Object[] images) {
		View[] views = new View[items.length];
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int n = 0; n < items.length; n++) {
			View view = inflater.inflate(itemLayout, null);
			ImageView image = view.findViewById(ViewIds.contentId);
			
			// Any other image type, including null, aborts with PopupException; images must be at
			// least as long as items.
			if (images[n] instanceof Integer) {
				image.setImageResource((Integer) images[n]);
			}
			else if (images[n] instanceof Drawable) {
				image.setImageDrawable((Drawable) images[n]);
			}
			else {
				throw new PopupException();
			}
			views[n] = view;
		}
		attachItems(items, views);
	}
	
	protected final void attachListeners() {
		for (Object chkBox : checkBoxes) {
			((CheckBox) chkBox).setOnCheckedChangeListener(this);
		}
	}
	
	protected void inflateTextItems(final int itemLayout, final Object[] items, final Object[] texts) {
		View[] views = new View[items.length];
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int n = 0; n < items.length; n++) {
			View view = inflater.inflate(itemLayout, null);
			TextView text = view.findViewById(ViewIds.contentId);
			
			if (texts[n] instanceof Integer)
				text.setText(((Integer) texts[n]).intValue());
			else if (texts[n] instanceof String) {
				text.setText((String) texts[n]);
			}
			else {
				throw new PopupException();
			}
			views[n] = view;
		}
		attachItems(items, views);
	}
}
