/*
 * Shows one file's text rendered as HTML. Content is a File. loadContent starts a TextLoader in
 * the background unless the static cache already holds a successful result. The loader's sticky
 * TextLoadedEvent reaches onNqwAppTextLoadedEvent, which removes the sticky event, caches it and
 * redraws if the fragment is showing. updateView chooses between loading, unavailable and the
 * rendered text from the cache. Subclasses can supply another layout through getLayoutId and
 * handle the exit button through onClick.
 */
package app.viewer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import loader.TextLoader;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import org.greenrobot.eventbus.ThreadMode;

public abstract class TextFragment extends ContentFragment<File> implements View.OnClickListener
{
	/**
	 * Shared by all instances and keyed by File, holding loaded events.
	 */
	private final static HashMap cache = new HashMap();
	
	// my stuff ----------------------------------------------------
	protected int getLayoutId()
	{
		// Any layout returned here must contain the text_content and exit_button views.
		return LayoutIds.fragment_text;
	}
	
	// Android stuff ------------------------------------------------
	private TextView textView;
	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		EventBus.getDefault().register(this);
	}
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View ret = inflater.inflate(this.getLayoutId(), container, false);
		this.textView = ret.findViewById(ViewIds.text_content);
		
		final TextView exitButton = ret.findViewById(ViewIds.exit_button);
		// The fragment itself handles exit clicks through its OnClickListener.
		exitButton.setOnClickListener(this);
		return ret;
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		this.textView = null;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}
	
	// ContentFragment ----------------------------------------------
	@Override
	protected final String[] contentPaths()
	{
		final File path = this.getContent();
		if (path != null)
			return new String[] { path.getPath() };
		return null;
	}
	@Override
	protected final void loadContent()
	{
		final File path = this.getContent();
		
		TextLoader.TextLoadedEvent cached = (TextLoader.TextLoadedEvent) cache.get(path);
		// An entry with null html is a failed load, and removing it makes updateView show loading
		// instead of unavailable while the load is retried.
		if (cached == null || cached.html == null)
		{
			cache.remove(path);
			if (path != null)
				this.runInBackground(TextLoader.load(path, 2));
		}
	}
	@Override
	protected final void onContentCleared()
	{
	}
	@Override
	protected void updateView()
	{
		this.getString(StringIds.text_title);
		
		final File path = this.getContent();
		if (path == null)
		{
			this.textView.setGravity(Gravity.CENTER);
			this.textView.setText(StringIds.text_unavailable);
		}
		else
		{
            final TextLoader.TextLoadedEvent cached = (TextLoader.TextLoadedEvent) cache.get(path);
			
			// No entry yet means the load is still running.
			if (cached == null)
			{
				this.textView.setGravity(Gravity.CENTER);
				this.textView.setText(StringIds.loading);
			}
			else if (cached.html == null)
			{
				this.textView.setGravity(Gravity.CENTER);
				this.textView.setText(StringIds.text_unavailable);
			}
			else
			{
				this.textView.setGravity(Gravity.START);
				this.textView.setText(Html.fromHtml(cached.html));
				this.textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	@Override
	protected final File contentFromPaths(String... paths)
	{
		if (paths != null && paths.length > 0)
			return new File(paths[0]);
		return null;
	}
	
	// EventBus subscribers -----------------------------------------
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onNqwAppTextLoadedEvent(TextLoader.TextLoadedEvent event)
	{
		// Only events for this fragment's file are handled; other events stay sticky for their own
		// fragments. With null content, equals returns false.
		if ((event.file).equals(this.getContent()))
		{
			// Removing the sticky event stops it being delivered again on the next register, and
			// the cache keeps the result instead.
			EventBus.getDefault().removeStickyEvent(event);
			
			cache.put(event.file, event);
			if (this.isShowing())
				this.updateView();
		}
	}
}
