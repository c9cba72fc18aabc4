/*
 * A collapsible vertical section with a header label, an open/closed indicator image and a content
 * container. Any child added to it, other than the header and content views, is redirected into
 * the content container, so XML children show and hide with the open state. When the showEmpty
 * attribute is set, an extra centred TextView is placed in the content container, and
 * showEmptyViewOnly and showContentOnly swap between it and the other children. The open flag is
 * applied through refreshState, and instance state is saved only for this view itself.
 */
package com.quanovio.coded4walking.views;

import common.PopupException;

import app.util.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ActionIds;
import app.resources.AttrIds;
import app.resources.Layouts;
import app.resources.ViewIds;

public class C4wCustomLabel extends LinearLayout {
	/**
	 * Read by refreshState; change it only through setC4wOpen so that the indicator and content
	 * visibility stay in step.
	 */
	private boolean open;
    private LinearLayout contentContainer;
    private ImageView indicatorImage;
	private TextView labelView;
    /**
     * Stays null unless the showEmpty attribute is true; setEmptyViewText throws PopupException
     * while it is null.
     */
    private TextView emptyView;

    public C4wCustomLabel(Context c, AttributeSet a) {
        super(c, a);

		init(c, a, null, null);
    }

    private void init(Context context, AttributeSet attrs, Integer defStyle, Integer defStyleAttr) {
        setOrientation(VERTICAL);
        // Inflating with this as root sends each top-level inflated view through the addView
        // override while contentContainer is still null, so those views must carry the labelHeader
        // or labelContent id.
        View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.customLabel, this);
        labelView = root.findViewById(ViewIds.labelText);
        indicatorImage = root.findViewById(ViewIds.labelIndicator);
        contentContainer = root.findViewById(ViewIds.labelContent);
        emptyView = null;
        if (attrs != null) {
			// The only constructor passes null for both, so the styled attributes are always
			// resolved with 0 for each.
			if (defStyle == null)
				defStyle = 0;
			if (defStyleAttr == null)
				defStyleAttr = 0;
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.labelStyleable, defStyle, defStyleAttr);
            labelView.setText(a.getString(AttrIds.labelText));
            boolean isOpen = a.getBoolean(AttrIds.labelOpen, false);
            if (a.getBoolean(AttrIds.showEmpty, false)) {
				emptyView = new TextView(context);
				emptyView.setId(ViewIds.emptyViewId);
				emptyView.setTextSize(18f);
				emptyView.setGravity(Gravity.CENTER);
				int padding = DensityUtil.dpToPx(context, 16);
				emptyView.setPadding(padding, padding, padding, padding);
				LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				emptyParams.setMargins(0, DensityUtil.dpToPx(context, 8), 0, 0);
				contentContainer.addView(emptyView, emptyParams);
				// Any content children already present are hidden, so the section starts in the
				// empty state.
				showEmptyViewOnly();
            }
			a.recycle();
            // Applied after recycle; a label built without attributes starts closed.
            setC4wOpen(isOpen);
		} else
			setC4wOpen(false);
    }

    private void showEmptyViewOnly() {
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            View child = contentContainer.getChildAt(i);
            child.setVisibility(child.getId() == ViewIds.emptyViewId ? VISIBLE : GONE);
        }
    }

    public void setEmptyViewText(String text) {
        if (emptyView == null)
			throw new PopupException();
        emptyView.setText(text);
        showEmptyViewOnly();
    }

    public void setEmptyViewText(int resId) {
        setEmptyViewText(getContext().getString(resId));
    }

    public void showContentOnly() {
		for (int i = 0; i < contentContainer.getChildCount(); i++) {
			View child = contentContainer.getChildAt(i);
			child.setVisibility(child.getId() == ViewIds.emptyViewId ? GONE : VISIBLE);
		}
	}

    /**
     * Views declared inside this label in XML land in contentContainer, so they are hidden
     * whenever the label is closed.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        int id = child.getId();
        if (id == ViewIds.labelHeader || id == ViewIds.labelContent)
            super.addView(child, params);
        else
            contentContainer.addView(child, params);
    }

    private void refreshState() {
		indicatorImage.setImageResource(open ? ActionIds.iconOpened : ActionIds.iconClosed);
		contentContainer.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	void toggleOpen() {
		setC4wOpen(!open);
	}

	public boolean isOpen() {
		return open;
	}

	public void setC4wOpen(boolean open) {
		this.open = open;
		refreshState();
	}

    @Override
	protected void dispatchSaveInstanceState(SparseArray container) {
		dispatchFreezeSelfOnly(container);
	}

    @Override
	protected void dispatchRestoreInstanceState(SparseArray container) {
		dispatchThawSelfOnly(container);
	}

    public void setLabelText(String text) {
        labelView.setText(text);
    }

    public void setLabelText(int resId) {
        labelView.setText(resId);
    }
}
