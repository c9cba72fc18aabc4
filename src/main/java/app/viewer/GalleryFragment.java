/*
 * Shows a gallery of items read from a JSON file one at a time, with an image, an HTML
 * description, a page counter and next/previous buttons. Content is a GalleryArgs, which is a file
 * plus an optional start index. loadContent looks the parsed list up in the static galleryCache.
 * On a miss it runs a GalleryLoader in the background, which parses the file, stores a CursorList
 * under that file and posts a sticky GalleryLoadedEvent. onGalleryLoaded then redraws when the
 * event's file matches and the fragment is showing. updateView draws a loading, empty or
 * current-item state from whatever the cache holds for the file.
 */
package app.viewer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.collect.CursorList;
import app.collect.LocaleStrings;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import common.ElevationException;
import app.util.IoUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends ContentFragment<GalleryFragment.GalleryArgs>
{
	/**
	 * Shared by every instance and keyed by File, so each file is parsed once and the list,
	 * including its cursor position, is shared. LockedMap has no removal, so entries can only be
	 * replaced.
	 */
	public static final LockedMap galleryCache = new LockedMap();
	
	
	public static class GalleryLoader implements Runnable
	{
		private final GalleryArgs args;
		
		public GalleryLoader(GalleryArgs args)
		{
			this.args = args;
		}
		public void run()
		{
			CursorList result;
			
			// The LinkedHashSet keeps file order, and when titles repeat the first item is kept
			// because add does not replace an equal element.
			final AbstractCollection itemSet = new LinkedHashSet();
			try
			{
				if (!this.args.file.exists())
				{
					// A missing file goes to the ElevationException handler, which caches an empty
					// list, so the fragment shows the empty state instead of loading.
					throw new ElevationException();
				}
				
				final String json = IoUtils.readFile(this.args.file, -1);
				
				final JSONArray items = new JSONArray(json);
				for (int i = 0; i < items.length(); ++i)
				{
					try
					{
						// the set keeps a single item per title.
						itemSet.add(
							new GalleryItem(
								items.getJSONObject(i)
							)
						);
					}
					catch (JSONException jsonException)
					{
						// An entry that is not an object, or that lacks "u" or "c", is skipped and
						// the rest are kept.
						continue;
					}
				}
				
				result = new CursorList();
				result.addAll(itemSet);
				// The cursor starts at the requested index from the arguments.
				result.moveTo(this.args.getIndex());
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				// A read failure caches null, which updateView draws as loading, and the next
				// loadContent sees a cache miss and starts a new load.
				result = null;
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
				// A top-level value that is not a JSON array yields an empty list, which is drawn
				// as the empty state.
				result = new CursorList();
			}
			catch (ElevationException elevationException)
			{
				elevationException.printStackTrace();
				result = new CursorList();
			}
			
			// The result is cached before the event is posted, so a subscriber finds it; the event
			// is sticky, so a fragment that registers later still receives it.
			galleryCache.put(this.args.file, result);
			EventBus.getDefault().post(new GalleryFragment.GalleryLoadedEvent(this.args.file));
		}
	}
	public static class GalleryArgs implements Parcelable
	{
		public final File file;
		/**
		 * Nullable start position, cleared once it has been applied to a cached list.
		 */
		private Integer index;
		public static final Creator<GalleryArgs> CREATOR = new Creator()
		{
			public GalleryArgs createFromParcel(final Parcel in)
			{
				return new GalleryArgs(in);
			}
			public GalleryArgs[] newArray(final int size)
			{
				return new GalleryArgs[size];
			}
		};
		
		public GalleryArgs(final File file, final Integer index)
		{
			super();
			
			this.file = file;
			this.index = index;
		}
		
		static Integer indexOf(GalleryArgs args) { return args.index; }
		Integer getIndex() { return this.index; }
		public int describeContents() { return 0; }
		void clearIndex() { this.index = null; }
		public void writeToParcel(final Parcel out, final int flags)
		{
			out.writeSerializable(this.file);
            // The index is written as a string so that null survives the parcel round trip as a
            // null string.
            final String target = (this.index != null) ? Integer.toString(this.index) : null;
			out.writeString(target);
		}
		protected GalleryArgs(final Parcel src)
		{
			this.file = (File) src.readSerializable();
			{
				// A string that does not parse gives a null index.
				final String text = src.readString();
				try
				{ this.index = (text != null) ? Integer.parseInt(text) : null; }
				catch (NumberFormatException ex)
				{ this.index = null; }
			}
		}
	}
	
	public static class GalleryItem
	{
		private final String title;
		private final String url;
		private LocaleStrings details;
		
		public GalleryItem(final JSONObject json) throws JSONException
		{
			super();
			
			// "u" and "c" are required and throw JSONException when absent. "d" is optional and is
			// itself a JSON object encoded as a string; when it is missing or malformed, the
			// details are left empty.
			this.url = json.getString("u");
			this.title = json.getString("c");
            
            {
                try
                {
                    final JSONObject text = new JSONObject(json.getString("d"));
                    this.details = new LocaleStrings(text);
                }
                catch (JSONException jsonException)
                {
                	this.details = new LocaleStrings();
                }
            }
		}
		public String getDescription()
		{
			return this.details.getPreferredEntry().getText();
		}
		public String getTitle()
		{
			return this.title;
		}
		public String getUrl()
		{
			return this.url;
		}
		public boolean equals(Object whatever)
		{
			// shortcut first
			if (this == whatever)
				return true;
			// blank comparisons and type checks next
			else if (whatever == null || getClass() != whatever.getClass())
				return false;
			else
            {
                final GalleryItem item = (GalleryItem) whatever;
                // Equality uses only the title, matching hashCode; this is what makes the loader's
                // set drop repeated titles.
                return (this.title.equals(item.title));
			}
		}
        
		public int hashCode()
		{
			return this.title.hashCode();
		}
	}
	public static class GalleryLoadedEvent
	{
		public final File file;
		
		/**
		 * Only the loader creates events, and the file is the key subscribers match on.
		 */
		private GalleryLoadedEvent(final File src)
		{
			this.file = src;
		}
	}
	
	/**
	 * View references that are valid only between onCreateView and onDestroyView; updateView and
	 * showEmptyState use them without null checks.
	 */
	private TextView descriptionView;
	private ImageView imageView;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private TextView pageCounter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(LayoutIds.fragment_gallery, container, false);
		this.imageView = view.findViewById(ViewIds.gallery_image);
		
		{
			final TextView descriptionView = view.findViewById(ViewIds.gallery_description);
			// Once a description has been shown, this movement method is replaced by
			// LinkMovementMethod.
			descriptionView.setMovementMethod(new ScrollingMovementMethod());
			this.descriptionView = descriptionView;
		}
		
		this.nextButton = view.findViewById(ViewIds.next_button);
		this.previousButton = view.findViewById(ViewIds.previous_button);
		this.pageCounter = view.findViewById(ViewIds.page_counter);
		
		return view;
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		this.imageView = null;
		this.descriptionView = null;
		this.nextButton = null;
		this.previousButton = null;
		this.pageCounter = null;
	}
	
	// ContentFragment implementation ------------------------------
	
	public static GalleryFragment newInstance(File file, Integer index)
	{
		final Bundle args = new Bundle();
		// The arguments hold a Parcelable under the same key that onSaveInstanceState fills with a
		// String[], and restoreContent tells the two apart by type.
		args.putParcelable("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new GalleryArgs(file, index));
		
		final GalleryFragment ret = new GalleryFragment();
		ret.setArguments(args);
		return ret;
	}
	@Override
	protected final String[] contentPaths()
	{
		final GalleryArgs args = this.getContent();
		if (args != null)
		{
			// A file "/x/g.json" with index 3 gives {"/x/g.json","3"}; once the index is cleared,
			// the second entry is null.
			return new String[] { args.file.getPath(), GalleryArgs.indexOf(args) != null ? Integer.toString(GalleryArgs.indexOf(args)) : null };
		}
		return null;
	}
	@Override
	protected final void loadContent()
	{
		final GalleryArgs args = this.getContent();
		
		if (args != null)
		{
			// On a hit, the shared cursor moves to the requested index, and the index is cleared
			// so a later resume keeps the user's current position.
			final CursorList cached = (CursorList) galleryCache.get(args.file);
			
			if (cached == null)
				{ this.runInBackground(new GalleryLoader(args)); }
			else
			{ cached.moveTo(args.getIndex());
				args.clearIndex(); }
		}
	}
	@Override
	protected final void onContentCleared() { }
	@Override
	protected final void updateView()
	{
		final GalleryArgs args = this.getContent();
		if (args == null)
			this.showEmptyState();
		else
		{
			final CursorList collection = (CursorList) galleryCache.get(args.file);
			// No entry means the load has not finished, or it failed to read the file.
			if (collection == null)
			{
				this.imageView.setImageResource(DrawableIds.gallery_placeholder);
				this.pageCounter.setText(StringIds.page_counter_empty);
				this.descriptionView.setGravity(Gravity.CENTER);
				this.descriptionView.setText(StringIds.loading);
				this.nextButton.setEnabled(false);
				this.previousButton.setEnabled(false);
			}
			else if (collection.isEmpty())
				showEmptyState();
			else
			{
				descriptionView.scrollTo(0, 0);
				// Pages are shown 1-based: cursor index 0 of 5 items gives "1 / 5".
				String page = String.format(Locale.ENGLISH, "%1$d / %2$d",
						collection.getIndex() + 1,
						collection.size());
				this.pageCounter.setText(page);
				
				{
					GalleryItem item = (GalleryItem) collection.getCurrent();
					if (item != null)
					{
						// The title is added to Glide's cache key, so items at the same URL with
						// different titles are cached separately.
						Glide.with(this.requireContext())
								.load(item.getUrl())
								.signature(new ObjectKey(item.getTitle()))
								.placeholder(DrawableIds.gallery_placeholder)
								.into(this.imageView);
						
						if (item.getDescription() != null)
						{
							this.descriptionView.setText(Html.fromHtml(item.getDescription()));
							this.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
						}
						else
							this.descriptionView.setText(StringIds.gallery_no_description);
					}
					else
					{
						this.imageView.setImageResource(DrawableIds.gallery_empty);
						this.descriptionView.setText(StringIds.gallery_item_missing);
					}
				}
				
				// Each click moves the shared cursor and redraws, and the redraw binds the
				// listeners again for the new position; a button that cannot move loses its
				// listener and is disabled.
				if (collection.canMove(true))
				{
					this.nextButton.setEnabled(true);
					this.nextButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							collection.moveNext();
							GalleryFragment.this.updateView();
						}
					});
				}
				else
				{
					this.nextButton.setOnClickListener(null);
					this.nextButton.setEnabled(false);
				}
				
				if (collection.canMove(false))
				{
					this.previousButton.setEnabled(true);
					this.previousButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							collection.movePrevious();
							GalleryFragment.this.updateView();
						}
					});
				}
				else
				{
					this.previousButton.setOnClickListener(null);
					this.previousButton.setEnabled(false);
				}
			}
		}
	}
	private void showEmptyState()
	{
		this.imageView.setImageResource(DrawableIds.gallery_empty);
		this.pageCounter.setText(StringIds.page_counter_empty);
		this.descriptionView.setText(StringIds.gallery_empty);
		this.nextButton.setEnabled(false);
		this.previousButton.setEnabled(false);
	}
	@Override
	protected GalleryArgs contentFromPaths(String... paths)
	{
		// At least two entries and a non-null path are needed. A null or non-numeric second entry
		// makes parseInt throw NumberFormatException, which gives a null index.
		if (paths != null && paths.length >= 2 && paths[0] != null)
		{
            Integer index;
            try
            {
                index = Integer.parseInt(paths[1]);
            }
            catch (NumberFormatException ex)
            {
                index = null;
            }
            
			return new GalleryArgs(new File(paths[0]), index);
		}
		return null;
	}
	@Override
	protected GalleryArgs restoreContent(Bundle b)
	{
		// The saved state holds the paths written by onSaveInstanceState, the arguments a GalleryArgs.
		if (b != null && b.get("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT") instanceof String[])
			return this.contentFromPaths(b.getStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT"));
		// Any other value under the key is read as the GalleryArgs stored by newInstance.
		if (b != null)
			return b.getParcelable("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT");
		return null;
	}
	
	// EventBus subscribers
	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		// A sticky event delivered here arrives before onCreate has set content, so the handler
		// ignores it.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onGalleryLoaded(GalleryLoadedEvent event)
	{
		GalleryArgs args = this.getContent();
		
		// When the fragment is not showing, the cached result is drawn by updateView on the next
		// onResume.
		if (args != null
				&& (args.file).equals(event.file)
				&& this.isShowing())
			this.updateView();
	}
}
