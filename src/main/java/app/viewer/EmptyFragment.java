/*
 * A content fragment that has no content: its empty path list makes sortOrder yield only the tag,
 * its hooks do nothing, and restoring always gives null.
 */
package app.viewer;

import android.os.Bundle;

public abstract class EmptyFragment extends ContentFragment<Void>
{
	@Override
	protected final String[] contentPaths()
	{
		return new String[] {  };
	}
	@Override
	protected final void loadContent() { }
	@Override
	protected final void onContentCleared() { }
	@Override
	protected final void updateView() { }
	
	@Override
	protected final Void contentFromPaths(String... paths)
	{
		return null;
	}
	
	@Override
	protected Void restoreContent(Bundle saved)
	{
		return null;
	}
	
}
