/*
 * Builds a Runnable that reads a file into text and posts it as a sticky event, so a subscriber
 * that registers after the read still gets it.
 */
package loader;

import app.util.IoUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads a text file in the background and posts the result as a sticky TextLoadedEvent.
 */
public final class TextLoader
{
	/**
	 * The text of one file; html is null when the file could not be read.
	 */
	public static class TextLoadedEvent
	{
		public final File file;
		public final String html;
		
		private TextLoadedEvent(File file, String html)
		{
			this.file = file;
			this.html = html;
		}
	}
	
	/**
	 * The lines are joined as IoUtils.readFile joins them for lineDelimiter, e.g. 2 gives "<br>".
	 */
	public static Runnable load(final File file, final int lineDelimiter)
	{
		return new Runnable()
		{
			// Runs on whichever thread executes the Runnable, and the read blocks that thread.
			public void run()
			{
				String html;
				try
				{ html = IoUtils.readFile(file, lineDelimiter); }
				catch (IOException ex)
				{ html = null; }
				EventBus.getDefault().postSticky(new TextLoadedEvent(file, html));
			}
		};
	}
}
