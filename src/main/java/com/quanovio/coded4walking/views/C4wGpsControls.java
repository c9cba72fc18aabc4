/*
 * Shows a status line and an action button for one EditableContentProvider item. bind stores the
 * item and listener and calls updateStatus, which checks, in order, background monitoring of the
 * item, a queued sync, a downloaded file and any other active monitor to choose the text and
 * whether the button is enabled. Tapping the button builds a popup menu from the same checks. Each
 * menu entry carries its string resource id as a tag; a tap maps that id to a code string for
 * listener.onRouteAction, then dismisses the popup.
 */
package com.quanovio.coded4walking.views;

import app.util.DensityUtil;
import app.util.PopupUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quanovio.coded4walking.C4wApp;

import app.resources.ActionIds;
import app.resources.ColorIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.content.EditableContentProvider;

public class C4wGpsControls extends ConstraintLayout {
	/**
	 * Set by bind; the menu click handler reports each choice to it.
	 */
	private C4wApp.DataListener listener;
    /**
     * Null until bind; updateStatus disables the button and clears the text while it is null.
     */
    private EditableContentProvider item;
	private TextView statusText;
	private ImageView actionButton;

    public C4wGpsControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        item = null;
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.gpsControls, this);
        statusText = view.findViewById(ViewIds.gpsStatus);
        actionButton = view.findViewById(ViewIds.gpsButton);
        actionButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(final View view) {
                showPopupMenu();
            }
        });
    }

	private void showPopupMenu() {
		OnClickListener menuClickListener = new OnClickListener() {
			@Override public void onClick(final View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer && item != null) {
					// The tag is the string resource id the entry was built from, so a new entry
					// needs both a menu id here and a matching code.
					int strId = (Integer) tag;
					if (strId == StringIds.menuSaveRoute) {
						listener.onRouteAction("c4w.605", item);
					} else if (strId == StringIds.menuRemoveRoute) {
						listener.onRouteAction("c4w.514", item);
					} else if (strId == StringIds.menuOpenRoute) {
						listener.onRouteAction("c4w.601", item);
					} else if (strId == StringIds.menuAssignRoute) {
						listener.onRouteAction("c4w.603", item);
					} else if (strId == StringIds.menuUnassignRoute) {
						listener.onRouteAction("c4w.604", item);
					} else if (strId == StringIds.menuShareRoute) {
						listener.onRouteAction("c4w.602", item);
					}
				}
				// The popup is read back from the tag id passed as the last argument to
				// createListPopup, so a tap on any entry closes the menu.
				Object tagPopup = v.getTag(ViewIds.menuTag);
				if (tagPopup instanceof PopupWindow)
					((PopupWindow) tagPopup).dismiss();
			}
		};
		int[] menuStrItems;
		// Mirrors updateStatus: a queued sync, or no file while another monitor is active, shows
		// no menu at all; a file offers save and remove; no file offers open; a monitored item
		// offers assign or unassign plus share.
		if (!C4wApp.backgroundService.isMonitoringPoi(item)) {
			if (C4wApp.syncManager.isQueued(item))
				return;
			else {
				if (item.getFile().exists())
					menuStrItems = new int[]{StringIds.menuSaveRoute, StringIds.menuRemoveRoute};
				else {
					if (C4wApp.backgroundService.hasMonitor())
						return;
					else
						menuStrItems = new int[]{StringIds.menuOpenRoute};
				}
			}
		} else
			menuStrItems = new int[]{C4wApp.backgroundService.isMonitorPaused() ? StringIds.menuUnassignRoute : StringIds.menuAssignRoute, StringIds.menuShareRoute};
		Context context = getContext();
		PopupWindow popupMenu = PopupUtils.createListPopup(context, menuClickListener, menuStrItems, ColorIds.menuBackground, ActionIds.menuWidth, ColorIds.menuBackground, null, null, null, null, true, ViewIds.menuTag);
		// Negative offsets place the popup to the left of the button with an 8 dp gap, raised by
		// its own height.
		popupMenu.showAsDropDown(actionButton, -popupMenu.getWidth() - DensityUtil.dpToPx(context, 8), -popupMenu.getHeight());
	}

    public void updateStatus() {
		if (item == null) {
			actionButton.setEnabled(false);
			statusText.setText(null);
			return;
		}
		if (C4wApp.backgroundService.isMonitoringPoi(item)) {
			actionButton.setEnabled(true);
			if (C4wApp.backgroundService.isMonitorPaused())
				statusText.setText(StringIds.statusAssigned);
			else
				statusText.setText(StringIds.statusUnassigned);
			return;
		}
		if (C4wApp.syncManager.isQueued(item)) {
			statusText.setText(getContext().getString(StringIds.statusSyncing));
			actionButton.setEnabled(false);
			return;
		}
		// A downloaded item shows the date of the file's last modification, formatted by
		// C4wApp.dateFormat.
		if (item.getFile().exists()) {
			actionButton.setEnabled(true);
			statusText.setText(getContext().getString(StringIds.statusDownloadedOn, C4wApp.dateFormat.format(Long.valueOf(item.getFile().lastModified()))));
			return;
		}
		// With no local file, an active monitor on some other item disables the button, matching
		// the menu, which opens nothing in that case.
		if (C4wApp.backgroundService.hasMonitor()) {
			actionButton.setEnabled(false);
			statusText.setText(StringIds.statusNoRoutes);
			return;
		}
		actionButton.setEnabled(true);
		statusText.setText(StringIds.statusNotDownloaded);
	}

	public void bind(C4wApp.DataListener listener, EditableContentProvider item) {
        this.item = item;
        this.listener = listener;
        updateStatus();
    }

    @Override
	protected void dispatchSaveInstanceState(SparseArray container) {
		dispatchFreezeSelfOnly(container);
	}

    @Override
	protected void dispatchRestoreInstanceState(SparseArray container) {
        dispatchThawSelfOnly(container);
    }
}
