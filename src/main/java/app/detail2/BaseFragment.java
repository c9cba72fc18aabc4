/*
 * Connects ContentFragment's content lifecycle to four steps that subclasses write: onCreateArgs,
 * restartLoader, saveState and bindContent, each called from the matching final hook. Args are
 * saved and restored as two key strings through contentPaths and contentFromPaths, and they are
 * looked up again in C4wApp when restored. The host is kept as callbacks between onAttach and
 * onDetach. The fragment is registered on the default EventBus between onStart and onStop, so
 * subclasses receive events only while started.
 */
package app.detail2;

import android.content.Context;
import android.os.Bundle;

import app.content.ContentProvider;
import app.place.Place;
import app.viewer.ContentFragment;

import com.quanovio.coded4walking.C4wApp;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen about one place, optionally seen from one of its routes. The content is kept as in
 * ContentFragment, and the screen state reported to the host is {place key, route key}.
 */
public abstract class BaseFragment extends ContentFragment<BaseFragment.Args>
{
	/**
	 * This is null outside onAttach and onDetach.
	 */
	protected C4wApp.DataListener callbacks;
	
	/**
	 * A place and the route it is seen from, which may be null. Equal places and routes give equal
	 * Args, so they can key saved states.
	 */
	public static class Args
	{
		private final Place place;
		private final ContentProvider route;
		
		public Args(Place place, ContentProvider route)
		{
			this.place = place;
			this.route = route;
		}
		
		public Place getPlace()
		{
			return this.place;
		}
		public ContentProvider getRoute()
		{
			return this.route;
		}
		/**
		 * Always two entries, the place key and the route key; the second is null without a route.
		 */
		public String[] toStringArray()
		{
			// The second entry may be null, so contentFromPaths must handle a null route key.
			return new String[] { this.place.getKey(), this.route != null ? this.route.getKey() : null };
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (!(other instanceof Args))
				return false;
			final Args args = (Args) other;
			return this.place.equals(args.place)
					&& (this.route != null ? this.route.equals(args.route) : args.route == null);
		}
		@Override
		public int hashCode()
		{
			// For example, a place with hash 7 and no route gives 217.
			return 31 * this.place.hashCode() + (this.route != null ? this.route.hashCode() : 0);
		}
	}
	
	// Android Events
	
	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		// The host must implement C4wApp.DataListener, otherwise this cast throws.
		this.callbacks = (C4wApp.DataListener) ctx;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		this.callbacks = null;
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// greenrobot EventBus throws when a registered class has no @Subscribe method, so every
		// subclass must declare one.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	// my methods
	
	/**
	 * Reads the Args from the saved state or the arguments; subclasses prepare their own fields
	 * here, before the view is created.
	 */
	protected Args onCreateArgs(Bundle extras)
	{
		// This calls super.restoreContent, because this class's own restoreContent calls
		// onCreateArgs and would loop. Subclasses that override this should call super to get the
		// Args.
		return super.restoreContent(extras);
	}
	protected final Args getContentArgs()
	{
		return this.getContent();
	}
	protected final boolean isContentReady()
	{
		return this.isViewReady();
	}
	/** Starts loading for the current Args. */
	protected abstract void restartLoader();
	/** Keeps the view state of the Args about to be left. */
	protected abstract void saveState();
	/** Shows the current Args. */
	protected abstract void bindContent();
	
	// ContentFragment
	
	@Override
	protected final Args restoreContent(Bundle saved)
	{
		return this.onCreateArgs(saved);
	}
	@Override
	protected final void loadContent()
	{
		this.restartLoader();
	}
	@Override
	protected final void onContentCleared()
	{
		this.saveState();
	}
	@Override
	protected final void updateView()
	{
		this.bindContent();
	}
	@Override
	protected final String[] contentPaths()
	{
		final Args args = this.getContent();
		return args != null ? args.toStringArray() : null;
	}
	@Override
	protected final Args contentFromPaths(String... paths)
	{
		// A place that no longer exists gives no content; a missing route gives a null route.
		final Place place = paths != null && paths.length > 0 ? C4wApp.getPoi(paths[0]) : null;
		if (place == null)
			return null;
		// A route key that is missing or unresolved gives a null route, and the place is still
		// shown.
		return new Args(place, paths.length > 1 ? C4wApp.getRoute(paths[1]) : null);
	}
}
