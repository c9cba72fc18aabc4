/*
 * Shows one download item as a row with a title, a region count, a status line and a state icon.
 * bindItem stores the item in a view tag, then updateProgress looks up its progress in
 * C4wApp.imageCache and turns it into status text, an icon and a state tag. The icon resource id
 * doubles as that state, and performAction reads it back either to start a download or to pass a
 * code and the item to the listener. The icon spins while a download is in any non-final state and
 * stops when the download is ready or has failed.
 */
package com.quanovio.coded4walking.views;

import download.DownloadItem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;

import app.resources.ActionIds;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.content.MapAsset;

public class C4wDownloadableView extends RelativeLayout {

	private ImageView iconView;
	private TextView titleView;
	private TextView sizeView;
	private TextView statusView;
    /**
     * One full turn around the icon centre every 1000 ms, repeated indefinitely; the same instance
     * is reused on every update.
     */
    private RotateAnimation spinAnimation;

    public C4wDownloadableView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.downloadableItem, this);
        iconView = root.findViewById(ViewIds.downloadIcon);
        titleView = root.findViewById(ViewIds.downloadTitle);
		sizeView = root.findViewById(ViewIds.downloadSize);
        statusView = root.findViewById(ViewIds.downloadStatus);
		spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setDuration(1000);
    }

    /**
     * Puts the row in its idle, disabled state and stores the no-downloads icon as the state,
     * which performAction does not act on.
     */
    private void resetState(Context context) {
		statusView.setText(context.getString(StringIds.textIdle));
		int icon = ActionIds.stateNoDownloads;
		iconView.setImageResource(icon);
		setTag(ViewIds.downloadStateTag, Integer.valueOf(icon));
		iconView.clearAnimation();
		iconView.setEnabled(false);
		setEnabled(false);
	}

    public void performAction(C4wApp.DataListener listener) {
        Object tag = getTag(ViewIds.downloadStateTag);
        // A row that has never had updateProgress reach the icon step has no state tag, so a tap
        // does nothing.
        if (!(tag instanceof Integer))
            return;
        int state = (Integer) tag;
        DownloadItem item = (DownloadItem) getTag(ViewIds.downloadItemTag);
        // Only a missing file triggers a download directly; ready, hash-mismatch and downloading
        // states each pass a different code to the listener.
        if (state == ActionIds.stateMissingFile) {
        	C4wApp.imageCache.startDownload(getContext(), item, null);
		} else if (state == ActionIds.stateReady) {
            listener.onDownloadAction("c4w.703", item);
		} else if (state == ActionIds.stateHashMismatch) {
            listener.onDownloadAction("c4w.702", item);
		} else if (state == ActionIds.stateDownloading) {
            listener.onDownloadAction("c4w.701", item);
		}
    }

    public void updateProgress(DownloadItem item) {
        DownloadItem tagItem = (DownloadItem) getTag(ViewIds.downloadItemTag);
        // Progress callbacks for other items are ignored, so a shared callback can be sent to
        // every row; item must not be null.
        if (!item.equals(tagItem))
            return;
		Context context = getContext();
	    DmRunnableUpdateProgress progress = C4wApp.imageCache.progressFor(tagItem);
		Long totalBytes = tagItem.getSizeBytes();
		// Sizes are shown in MB: for example, 5242880 bytes / 1048576.0 = 5.0, formatted by
		// numberFormat.
		String totalSizeText = totalBytes != null
			? C4wApp.numberFormat.format(totalBytes / 1048576.0)
			: context.getString(StringIds.textUnknownSize);
		// Returns before the icon step, so no spin is started and the row stays disabled.
		if (progress.isNoDownloads()) {
			resetState(context);
			return;
		}
		// Skipped, completed, started and in-progress states keep this icon and the spin; only
		// ready and the two failure states stop it.
		int icon = ActionIds.stateDownloading;
		boolean clearAnimation = false;
		if (progress.isReady()) {
			// The ready text uses the byte count from the cache, not the item's declared size.
			long downloadedBytes = C4wApp.imageCache.downloadedBytes(tagItem);
			double downloadedMb = downloadedBytes / 1048576.0;
			statusView.setText(context.getString(StringIds.textReadyWithSize, C4wApp.numberFormat.format(downloadedMb)));
			icon = ActionIds.stateReady;
			clearAnimation = true;
		} else if (progress.isHashMismatch()) {
			statusView.setText(context.getString(StringIds.textFailedWithSize, totalSizeText));
			icon = ActionIds.stateHashMismatch;
			clearAnimation = true;
		} else if (progress.isMissingFile()) {
			statusView.setText(context.getString(StringIds.textFailedWithSize, totalSizeText));
			icon = ActionIds.stateMissingFile;
			clearAnimation = true;
		} else if (progress.isSkipped()) {
			statusView.setText(StringIds.textSkipped);
		} else if (progress.isCompleted()) {
			statusView.setText(StringIds.textCompleted);
		} else if (progress.isStarted()) {
			statusView.setText(StringIds.textStarted);
		} else {
			// For example, a value of 3145728 bytes gives 3.0 MB, passed as a float to the format
			// string.
			float downloadedMb = progress.value / 1048576f; // bytes -> MB
			// value is read as the downloaded byte count. A negative value is treated as
			// no download and resets the row.
			if (progress.value >= 0) {
				if (totalBytes != null) {
					statusView.setText(context.getString(StringIds.textProgressWithSize, downloadedMb, totalSizeText));
				} else {
					statusView.setText(context.getString(StringIds.textProgress, downloadedMb));
				}
			} else {
				resetState(context);
				return;
			}
		}
		iconView.setImageResource(icon);
		// Stored so that performAction can decide what a tap does from the icon last shown.
		setTag(ViewIds.downloadStateTag, Integer.valueOf(icon));
		if (clearAnimation)
			iconView.clearAnimation();
		else {
			Animation animation = iconView.getAnimation();
			// The spin is started only when none is running, so repeated progress updates do not
			// restart the rotation from zero.
			if (animation == null || !animation.hasStarted())
				iconView.startAnimation(spinAnimation);
		}
		iconView.setEnabled(true);
		setEnabled(true);
	}

    @Override
	protected void dispatchSaveInstanceState(SparseArray container) {
		dispatchFreezeSelfOnly(container);
	}

    @Override
	protected void dispatchRestoreInstanceState(SparseArray container) {
		dispatchThawSelfOnly(container);
	}

    public void bindItem(DownloadItem item) {
        // The tag must be set before updateProgress, whose equality check compares against it.
        setTag(ViewIds.downloadItemTag, item);
        titleView.setText(item.getTitle());
		// Only map assets show a region count; every other item shows the no-regions text.
		if (item instanceof MapAsset)
			sizeView.setText(getContext().getString(StringIds.textRegionCount, C4wApp.countReferences((MapAsset) item)));
		else
			sizeView.setText(getContext().getString(StringIds.textNoRegions));
		updateProgress(item);
    }

	public C4wDownloadableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
}
