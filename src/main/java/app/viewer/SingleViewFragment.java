/*
 * Hosts one child fragment inside a FrameLayout that it creates in code. onCreateView gives the
 * frame the id screenContainer. On a first creation, onViewCreated lets the subclass fill the
 * arguments and adds a contentClass instance to that frame. The child fragment manager
 * instantiates contentClass itself, so it must be a Fragment class that the fragment factory can
 * create.
 */
package app.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import res.ViewIds;

/**
 * Shows one fragment of the given class in its own view.
 */
public abstract class SingleViewFragment extends Fragment
{
	private final Class contentClass;
	
	protected SingleViewFragment(Class contentClass)
	{
		this.contentClass = contentClass;
	}
	
	/**
	 * Fills the arguments of the hosted fragment.
	 */
	protected abstract void fillArguments(Bundle arguments);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final FrameLayout view = new FrameLayout(inflater.getContext());
		// The id must be set on the frame, because the add transaction finds its container by this
		// id.
		view.setId(ViewIds.screenContainer);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// After a restart the child fragment manager brings the hosted fragment back by itself.
		if (savedInstanceState == null)
		{
			final Bundle arguments = new Bundle();
			// The arguments are filled before the add, because the child receives them when it is
			// instantiated.
			this.fillArguments(arguments);
			this.getChildFragmentManager().beginTransaction()
					.add(ViewIds.screenContainer, this.contentClass, arguments)
					.commit();
		}
	}
}
