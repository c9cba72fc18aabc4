/*
 * Holds one piece of content for a fragment and applies it only while the fragment is resumed.
 * onCreate rebuilds content from the saved state, or from the arguments when there is none, and
 * keeps it pending. onResume promotes pending content to current and calls the subclass's
 * loadContent, then updateView, then reports the sort order to the host activity. setContent
 * follows the same load-and-update steps at once when the fragment is showing, and otherwise
 * replaces the pending value. For saving, content is turned into string paths by contentPaths, and
 * contentFromPaths turns paths back into content.
 */
package app.viewer;

import appbase.AppDirs;
import navigation.SortHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment to show arbitrary content.
 */
public abstract class ContentFragment<T> extends Fragment implements SortHelper.SortCallbacks
{
	/**
	 * Content that has been loaded; pendingContent holds a value waiting for the next onResume.
	 */
	private Object content;
	private Object pendingContent;
	/**
	 * True between onResume and onPause; setContent uses it to choose between applying now and
	 * deferring.
	 */
	private boolean visible;
	
	/**
	 * Application object, used only to hand work to its background runner.
	 */
	private AppDirs app;
	/**
	 * Host activity, set in onAttach and null after onDetach, so reportVisibility may only run
	 * while attached.
	 */
	protected SortHelper.Host listener;

	// util
	
	private void releaseContent()
	{
		// Only notifies the subclass; the content field keeps its value.
		if (this.content != null)
			this.onContentCleared();
	}
	
	private void reportVisibility()
	{
		this.listener.apply(this.sortOrder());
	}
	
	private void setVisible(boolean value)
	{
		this.visible = value;
	}

	// Android Events

	@Override
	public void onAttach (Context ctx)
	{
		super.onAttach(ctx);
		// The context must be an Activity whose application is an AppDirs and which implements
		// SortHelper.Host, or these casts throw ClassCastException.
		this.app = (AppDirs) ((Activity) ctx).getApplication();
		this.listener = (SortHelper.Host) ctx;
	}

	@Override
	public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// restore content from whatever bundle is available and defer application until visible.
		if (savedInstanceState == null)
			savedInstanceState = this.getArguments();
		
		// Current content starts empty, so any restored value counts as new in onResume and gets
		// loaded.
		this.content = null;
		this.pendingContent = this.restoreContent(savedInstanceState);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		
		this.listener = null;
	}
	
	// SortCallbacks
	@Override
	public final SortHelper.SortOrder sortOrder()
	{
		final String tag = getTag();
		final String[] contentPaths = this.contentPaths();
		String[] fullSortInfo = null;
		
		// Builds the tag followed by the content paths: tag "t" with paths {"a","1"} gives
		// {"t","a","1"}, empty paths give {"t"}, and null paths give null.
		if (contentPaths == null)
			fullSortInfo = null;
		else if (contentPaths.length == 0)
			fullSortInfo = new String[] { tag };
		else
		{
			int i = 0;
			fullSortInfo = new String[contentPaths.length + 1];
			fullSortInfo[i++] = tag;
			System.arraycopy(contentPaths, 0, fullSortInfo, i, contentPaths.length);
		}
		
		return SortHelper.sortOrderFor(fullSortInfo);
	}
	
	// visibility
	@Override
	public void onPause ()
	{
		super.onPause();
		
		this.setVisible(false);
		this.releaseContent();
	}
	@Override
	public void onResume ()
	{
		super.onResume();
		
		this.setVisible(true);
		Object pending = this.pendingContent;
		
		// Pending content equal to the current content is not reloaded and stays in
		// pendingContent. onPause has already released the current content.
		if (pending != null && !pending.equals(this.content))
		{
			// Promote before loadContent, because subclasses read the value through getContent.
			this.content = this.pendingContent;
			this.pendingContent = null;
			this.loadContent();
		}

		// The view is refreshed and the sort order reported on every resume, even when nothing new
		// was loaded.
		this.updateView();
		this.reportVisibility();
	}

	// onSave
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Content is saved as its string paths, and restoreContent reads them back from the same
		// key.
		outState.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", this.contentPaths());
	}
	
	// my methods
	
	protected final boolean isShowing()
	{
		return this.visible;
	}
	protected final boolean isViewReady()
	{
		// A view exists only between onCreateView and onDestroyView.
		return this.getView() != null;
	}
	protected final void runInBackground(Runnable runnable)
	{
		this.app.runInBackground(runnable);
	}
	
	// Restores the content from the paths stored in the bundle.
	protected T restoreContent(Bundle saved)
	{
		// A null bundle passes null paths to contentFromPaths.
		return this.contentFromPaths(saved != null ? saved.getStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT") : null);
	}
	
	protected abstract void loadContent();
	protected abstract void onContentCleared();
	protected abstract void updateView();
	/// conversions between the content and its string paths.
	protected abstract String[] contentPaths();
	protected abstract T contentFromPaths(String... paths);
	
	protected final T getContent()
	{
		// The cast is unchecked; callers of setContent must pass a T.
		return (T) this.content;
	}
	
	public final void setContent(Object content)
	{
		// Null is ignored, so content cannot be cleared through this method.
		if (content != null)
		{
			if (this.isShowing())
			{
				// Old content is released before the new value is stored, and the sort order is
				// reported before loading, so the host sees the new paths first.
				this.releaseContent();
				this.content = content;
				
				this.reportVisibility();
				this.loadContent();
				this.updateView();
			}
			else
				this.pendingContent = content;
		}
	}
}
