/*
 * Lays out keyed item views in one row or column between a previous and a next button, showing
 * only the items that the HistoryList selection returns from getHistory. viewMap and holderMap map
 * each item to its view and to an optional text or image overlay placed at the view's right edge;
 * both are filled only for items the selection accepted. onMeasure works out how many items fit
 * and passes that count to setLimit, the buttons shift the window, and onLayout splits the free
 * span evenly among the visible items. The constructor calls init, so subclass overrides run
 * before their own field initializers.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import app.collect.HistoryList;
import view.ChartStyleable;
import view.ViewIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class NqwScrollBar extends ViewGroup {
	
	/**
	 * Decides which items exist and which are shown: getHistory is the visible window and getIndex
	 * its first position.
	 */
	private HistoryList selection;
	/**
	 * Item to view; each view also carries its item under ViewIds.tagKey.
	 */
	private HashMap viewMap;
	/**
	 * Item to overlay holder; holders are only added for items already in the selection.
	 */
	private HashMap holderMap;
	
	private SelectionCallback callbacks;
	
	private ImageView prevButton;
	private ImageView nextButton;
	
	/**
	 * Offsets of the item holders from the right edge of their item, in percent of the holder width
	 */
	
	private int imageOffset;
	private int textOffset;
	/**
	 * Pixel gap used only by onMeasure, counted once before each item and once after the last.
	 */
	private int spacing;
	
	/**
	 * 0 lays items out horizontally; any other value lays them out vertically.
	 */
	private int orientation;
	
	/**
	 * Dispatches on the ids given to the buttons at the end of init; layout is redone only when
	 * the selection reports a move, and onLayout then also updates the buttons' enabled state.
	 */
	private final OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			boolean update = false;
			if (id == ViewIds.prevButtonId)
				update = selection.movePrevious();
			else if (id == ViewIds.nextButtonId)
				update = selection.moveNext();
			
			if (update) {
				updateVisibility();
				requestLayout();
			}
		}
	};
	
	private void addHolder(Object item, ItemHolder holder) {
		holderMap.put(item, holder);
		// Holders are added after their item views, so they are drawn over them where they
		// overlap.
		addView(holder.getView());
	}
	
	private void addViewItem(Object item, View view) {
		
		// The tag lets click handlers such as NqwActionBar.onClick recover the item from the view.
		view.setTag(ViewIds.tagKey, item);
		viewMap.put(item, view);
		addView(view);
	}
	
	private ImageHolder createImageHolder(final Context context, final Integer drawable) {
		
		ImageView image = new ImageView(context);
		if (drawable != null)
			image.setImageResource(drawable);
		else
			image.setImageDrawable(null);
		
		return new ImageHolder(image);
	}
	
	private TextHolder createTextHolder(final Context context, final int styleId) {
		
		// Wrapping the context applies styleId as the theme, so the TextView reads its default
		// attributes from that style.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, styleId);
		TextView text = new TextView(themedContext);
		
		return new TextHolder(text);
	}
	
	private void updateVisibility() {
		
		ArrayList history = selection.getHistory();
		
		for (Object item : viewMap.keySet()) {
			// Items outside the window become GONE and take no space; a holder always follows its
			// item's state.
			int state = (history.contains(item)) ? View.VISIBLE : View.GONE;
			
			View view = (View) viewMap.get(item);
			if (view != null) {
				view.setVisibility(state);
			}
			
			ItemHolder holder = (ItemHolder) holderMap.get(item);
			if (holder != null) {
				holder.getView().setVisibility(state);
			}
		}
	}
	
	public NqwScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}
	
	@Override
	protected final void dispatchRestoreInstanceState(SparseArray<Parcelable> state) {
		// Only this view's own state is restored; the buttons and item rows are skipped by both
		// dispatch methods.
		dispatchThawSelfOnly(state);
	}
	
	@Override
	protected final void dispatchSaveInstanceState(SparseArray<Parcelable> state) {
		dispatchFreezeSelfOnly(state);
	}
	
	/**
	 * Add an item with its view, if the item is not yet present.
	 *
	 * @param item item value or index
	 */
	protected final NqwScrollBar addItem(Object item, View view) {
		// When the selection rejects the item, the view is neither stored nor added as a child.
		if (selection.add(item)) {
			addViewItem(item, view);
		}
		
		return this;
	}
	
	/**
	 * Replace all items by the given items and their views.
	 */
	protected final NqwScrollBar setItems(Object[] items, View[] views) {
		// Clears first, so null arrays or a length mismatch, such as 3 items with 2 views, leave
		// the bar empty.
		clearItems();
		
		if ((items != null) && (views != null) && (items.length == views.length)) {
			for (int n = 0; n < items.length; n++)
				addItem(items[n], views[n]);
		}
		
		return this;
	}
	
	public final NqwScrollBar addImageItem(Object item, Integer drawableIcon) {
		
		// Ignored for unknown items and for items that already have a holder; updateImage changes
		// an existing one.
		if (selection.contains(item) && (holderMap.get(item) == null)) {
			ImageHolder holder = createImageHolder(getContext(), drawableIcon);
			addHolder(item, holder);
		}
		
		return this;
	}
	
	public final NqwScrollBar addTextItem(Object item, int uiStyle, String text) {
		
		// Same rule as addImageItem; the text of an existing holder is changed through updateText.
		if (selection.contains(item) && (holderMap.get(item) == null)) {
			TextHolder holder = createTextHolder(getContext(), uiStyle);
			holder.setText(text);
			addHolder(item, holder);
		}
		
		return this;
	}
	
	protected SelectionCallback getNqwSmCallbacks() {
		return callbacks;
	}
	
	/**
	 * Get position number of the first visible item
	 *
	 * @return index of the first visible item
	 */
	public final int getNqwSmFirstVisibleIndex() {
		return selection.getIndex();
	}
	
	/**
	 * Get list of item views
	 *
	 * @return single scrollbar views
	 */
	protected ArrayList<View> getNqwSmItemViews() {
		return new ArrayList<View>(viewMap.values());
	}
	
	/**
	 * Test, if list content is different from new list
	 *
	 * @return <tt>true</tt>, if lists differ
	 */
	protected final boolean isDifferent(Collection tags) {
		return !selection.equals(tags);
	}
	
	/**
	 * Remove all items
	 */
	public void clearItems() {
		
		// cancel views
		Collection views = viewMap.values();
		// Only item and holder views are removed; the prev and next buttons belong to neither map
		// and stay as children.
		for (Object view : views) {
			if (view != null)
				removeView((View) view);
		}
		
		// cancel holder views
		Collection holders = holderMap.values();
		for (Object holder : holders) {
			if (holder != null)
				removeView(((ItemHolder) holder).getView());
		}
		
		// cancel lists
		viewMap.clear();
		holderMap.clear();
		selection.clear();
	}
	
	/**
	 * Initialize Scrollbar core
	 */
	protected void init(final Context context, final AttributeSet attrs, final Integer style) {
		
		// Runs from the constructor after this class's field initializers (so clickListener is
		// ready) but before those of any subclass.
		selection = new HistoryList();
		viewMap = new HashMap();
		holderMap = new HashMap();
		
		callbacks = null;
		
		orientation = 0;
		
		// add backward button
		prevButton = new ImageView(context);
		prevButton.setOnClickListener(clickListener);
		
		// add forward button
		nextButton = new ImageView(context);
		nextButton.setOnClickListener(clickListener);
		
		addView(prevButton);
		addView(nextButton);
		
		spacing = 0;
		
		imageOffset = 0;
		textOffset = 0;
		
		// Without attributes the buttons get no image, and spacing, offsets and orientation stay
		// 0.
		if (attrs != null) {
			int styleId = style != null ? style.intValue() : 0;
			
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, ChartStyleable.ATTRS, styleId, 0);
			
			int prevResId = a.getResourceId(ChartStyleable.PREV_IMAGE, -1);
			int nextResId = a.getResourceId(ChartStyleable.NEXT_IMAGE, -1);
			
			prevButton.setImageResource(prevResId);
			nextButton.setImageResource(nextResId);
			
			spacing = a.getDimensionPixelSize(ChartStyleable.SPACING, spacing);
			
			imageOffset = a.getInt(ChartStyleable.IMAGE_OFFSET, 0);
			textOffset = a.getInt(ChartStyleable.TEXT_OFFSET, 0);
			
			orientation = a.getInt(ChartStyleable.ORIENTATION, 0);
			
			a.recycle();
		}
		
		nextButton.setId(ViewIds.nextButtonId);
		prevButton.setId(ViewIds.prevButtonId);
	}
	
	/**
	 * Set enabled state of the item view
	 *
	 * @return this scrollbar for further configuration
	 */
	public final NqwScrollBar setItemEnabled(Object item, boolean enabled) {
		
		// A holder's enabled state is also reset from its item view on every onLayout.
		View view = (View) viewMap.get(item);
		if (view != null) {
			view.setEnabled(enabled);
		}
		
		ItemHolder holder = (ItemHolder) holderMap.get(item);
		if (holder != null) {
			holder.getView().setEnabled(enabled);
		}
		
		return this;
	}
	
	/**
	 * Find view of the item
	 *
	 * @param item item value or index
	 * @return the view or <tt>null</tt>, if no item exist for given value or index
	 */
	protected View findView(Object item) {
		return (View) viewMap.get(item);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int layoutHeight = b - t;
		int layoutMiddleH = layoutHeight / 2;
		int layoutWidth = r - l;
		int layoutMiddleW = layoutWidth / 2;
		
		int paddingLeft = getPaddingStart();
		int paddingRight = getPaddingEnd();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		int scrollbarLow;
		int scrollbarHigh;
		
		// Horizontal: the buttons sit at the padded ends, centred vertically, and the items share
		// the span between them.
		if (orientation == 0) {
			scrollbarLow = paddingLeft;
			scrollbarHigh = layoutWidth - paddingRight;
			
			nextButton.layout(scrollbarHigh - nextButton.getMeasuredWidth(),
				layoutMiddleH - nextButton.getMeasuredHeight() / 2, scrollbarHigh,
				layoutMiddleH + nextButton.getMeasuredHeight() / 2);
			prevButton.layout(scrollbarLow, layoutMiddleH - prevButton.getMeasuredHeight() / 2,
				scrollbarLow + prevButton.getMeasuredWidth(), layoutMiddleH + prevButton.getMeasuredHeight() / 2);
			
			scrollbarLow += prevButton.getMeasuredWidth();
			scrollbarHigh -= nextButton.getMeasuredWidth();
		}
		else {
			scrollbarLow = paddingTop;
			scrollbarHigh = layoutHeight - paddingBottom;
			
			nextButton.layout(layoutMiddleW - nextButton.getMeasuredWidth() / 2,
				scrollbarHigh - nextButton.getMeasuredHeight(), layoutMiddleW + nextButton.getMeasuredWidth() / 2,
				scrollbarHigh);
			prevButton.layout(layoutMiddleW - prevButton.getMeasuredWidth() / 2, scrollbarLow,
				layoutMiddleW + prevButton.getMeasuredWidth() / 2, scrollbarLow + prevButton.getMeasuredHeight());
			
			scrollbarLow += prevButton.getMeasuredHeight();
			scrollbarHigh -= nextButton.getMeasuredHeight();
		}
		
		// false: backward, true: forward
		prevButton.setEnabled(selection.canMove(false));
		nextButton.setEnabled(selection.canMove(true));
		
		ArrayList visible = selection.getHistory();
		// Each visible item gets an equal slot: width 600 with no padding and 50-wide buttons
		// leaves 50..550, so 4 visible items get 125 each.
		int viewSpanning = (visible.isEmpty() ? (scrollbarHigh - scrollbarLow) : ((scrollbarHigh - scrollbarLow) / visible
			.size()));
		
		int n = 0;
		for (Object item : visible) {
			View view = (View) viewMap.get(item);
			if (view != null) {
				int itemWidth;
				int itemHeight;
				
				if (orientation == 0) {
					itemWidth = view.getMeasuredWidth();
					// itemHeight is half the cross-axis size so the view is centred on the middle
					// line; in the vertical branch both names refer to swapped axes.
					itemHeight = view.getMeasuredHeight() / 2;
				}
				else {
					itemWidth = view.getMeasuredHeight();
					itemHeight = view.getMeasuredWidth() / 2;
				}
				
				// Centres the item in its slot: with slot 125, item width 80 and n=1, lowerPos =
				// 50+125+22 = 197 and upperPos = 277.
				int lowerPos = scrollbarLow + (n * viewSpanning) + (viewSpanning - itemWidth) / 2;
				int upperPos = lowerPos + itemWidth;
				
				if (orientation == 0)
					view.layout(lowerPos, layoutMiddleH - itemHeight, upperPos, layoutMiddleH + itemHeight);
				else
					view.layout(layoutMiddleW - itemHeight, lowerPos, layoutMiddleW + itemHeight, upperPos);
				
				ItemHolder holder = (ItemHolder) holderMap.get(item);
				if (holder != null) {
					int offsetPercent = (holder instanceof TextHolder) ? textOffset : imageOffset;
					// Shifts the holder left over the item's right edge: a 40-wide holder with
					// offset 25 percent starts 10 px inside the item and ends 30 px beyond it,
					// aligned to the item's top.
					int offset = Math.round(holder.getView().getMeasuredWidth() * offsetPercent / 100.0f) ;
					
					View holderView = holder.getView();
					holderView.setEnabled(view.isEnabled());
					holderView.layout(view.getRight() - offset, view.getTop(), view.getRight() + holderView.getMeasuredWidth() - offset,
						view.getTop() + holderView.getMeasuredHeight());
				}
			}
			// Counted even when an item has no view, so its slot stays empty.
			n++;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so the button and item sizes read below are current.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int minWidth = 0;
		int minHeight = 0;
		
		int visibleButtonWidth = 0;
		int visibleButtonHeight = 0;
		int visibleItemWidth = 0;
		int visibleItemHeight = 0;
		
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		int paddingLeft = getPaddingStart();
		int paddingRight = getPaddingEnd();
		
		visibleButtonWidth += paddingLeft + paddingRight;
		visibleButtonWidth += prevButton.getMeasuredWidth();
		visibleButtonWidth += nextButton.getMeasuredWidth();
		
		visibleButtonHeight += Math.max(prevButton.getMeasuredHeight(), nextButton.getMeasuredHeight());
		
		boolean isEmpty = selection.isEmpty();
		
		if (!isEmpty) {
			for (Object key : viewMap.keySet()) {
				
				View view = (View) viewMap.get(key);
				if (view != null) {
					visibleItemWidth = Math.max(visibleItemWidth, view.getMeasuredWidth());
					visibleItemHeight = Math.max(visibleItemHeight, view.getMeasuredHeight());
				}
			}
		}
		
		if (orientation == 0) {
			// Minimum horizontal width is the padding and both buttons, plus the widest item times
			// the item count, plus spacing around each item: buttons 50+50, widest 80, 5 items and
			// spacing 10 give 100+400+60=560.
			minWidth = visibleButtonWidth + visibleItemWidth * selection.size() + spacing * (selection.size() + 1);
			minHeight = Math.max(visibleItemHeight, visibleButtonHeight);
		}
		else {
			minWidth = Math.max(visibleItemWidth, visibleButtonWidth);
			minHeight = visibleItemHeight * selection.size() + spacing * (selection.size() + 1) + visibleButtonHeight;
		}
		
		minHeight += paddingBottom + paddingTop;
		int width = minWidth;
		int height = minHeight;
		int visibleSpan;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// EXACTLY takes the given size, AT_MOST caps the minimum at the given size, and
		// UNSPECIFIED keeps the minimum.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(MeasureSpec.getSize(heightMeasureSpec), minHeight);
		}
		
		if (widthMode == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(MeasureSpec.getSize(widthMeasureSpec), minWidth);
		}
		
		setMeasuredDimension(width, height);
		
		if (orientation == 0) {
			float total = getMeasuredWidth() - paddingLeft - paddingRight - prevButton.getMeasuredWidth()
				- nextButton.getMeasuredWidth();
			// Counts whole items that fit: a measured width of 400 minus 100 of buttons leaves
			// 300, and (300-10)/(80+10) floors to 3, which is then capped by the item count and
			// raised to at least 1.
			double val = Math.min(viewMap.size(), Math.floor((total - spacing) / (visibleItemWidth + spacing)));
			visibleSpan = (int) Math.max(1, val);
		}
		else {
			float total = getMeasuredHeight() - paddingTop - paddingBottom - prevButton.getMeasuredHeight()
				- nextButton.getMeasuredHeight();
			double val = Math.min(viewMap.size(), Math.floor((total - spacing) / (visibleItemHeight + spacing)));
			visibleSpan = (int) Math.max(1, val);
		}
		
		// Visibility is refreshed only when the selection reports that the new limit changed it.
		if (selection.setLimit(visibleSpan)) {
			updateVisibility();
		}
	}
	
	/**
	 * Move scrollbar to the given scrollbar index
	 *
	 * @param index selected index of scrollbar item
	 */
	public final void setFirstVisibleIndex(final int index) {
		// Visibility and layout are redone only if the selection reports that the index moved.
		if (selection.moveTo(index)) {
			updateVisibility();
			requestLayout();
		}
	}
	
	/**
	 * Setup callbacks for scrollbar events
	 *
	 * @param source callback where to notify events
	 */
	public NqwScrollBar setCallbacks(SelectionCallback source) {
		
		callbacks = source;
		return this;
	}
	
	public final NqwScrollBar updateImage(Object item, Integer icon) {
		
		ItemHolder holder = (ItemHolder) holderMap.get(item);
		if (holder instanceof ImageHolder)
			((ImageHolder) holder).applyImage(icon);
		
		return this;
	}
	
	public final NqwScrollBar updateText(Object item, String text) {
		
		ItemHolder holder = (ItemHolder) holderMap.get(item);
		if (holder instanceof TextHolder)
			((TextHolder) holder).setText(text);
		
		return this;
	}
	
	/**
	 * Fired by NqwActionBar on a tap and by NqwRadioGroup on a new selection; tag is the item.
	 */
	public interface SelectionCallback {
		
		/**
		 * Invoked when an item in the scrollbar has been selected.
		 */
		void onItemSelected(NqwScrollBar sender, View view, Object tag);
	}
	
	/**
	 * Wraps the overlay view shown next to an item; subclasses only add ways to update it.
	 */
	abstract private static class ItemHolder {
		
		private final View view;
		
		View getView() {
			return view;
		}
		
		ItemHolder(final View view) {
			this.view = view;
		}
	}
	
	public static class TextHolder extends ItemHolder {
		
		void setText(String title) {
			View view = getView();
			if (view instanceof TextView) {
				((TextView) view).setText(title);
			}
		}
		
		/**
		 * The private constructors mean holders are only created through addTextItem and
		 * addImageItem.
		 */
		private TextHolder(TextView view) {
			super(view);
		}
		
	}
	
	public static class ImageHolder extends ItemHolder {
		
		/**
		 * null clears the image; any other value is used as a drawable resource id.
		 */
		private void applyImage(Integer drawable) {
			View view = getView();
			if (view instanceof ImageView) {
				
				if (drawable == null)
					((ImageView) view).setImageDrawable(null);
				else
					((ImageView) view).setImageResource(drawable);
			}
		}
		
		private ImageHolder(ImageView view) {
			super(view);
		}
		
	}
}
