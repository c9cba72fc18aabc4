/*
 * Builds a viewer fragment from a file path and, on any click, hands a true flag to the parent
 * fragment manager, which IntroFlowFragment answers by popping this screen.
 */
package intro;

import android.os.Bundle;
import android.view.View;

import app.viewer.TextFragment;

import java.io.File;

/**
 * Shows the content of a file; a click reports back under the T1 result key.
 */
public class FileContentFragment extends TextFragment {
    @Override
    public void onClick(View v) {
        final Bundle b = new Bundle();
        b.putBoolean(IntroFlowFragment.KEY_T1, true);
        try {
            // getParentFragmentManager throws IllegalStateException when the fragment is not
            // attached; the click is then only logged.
            getParentFragmentManager().setFragmentResult(IntroFlowFragment.KEY_T1, b);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static FileContentFragment newFileInstance(File content) {

        final FileContentFragment newFragment = new FileContentFragment();

        final Bundle args = new Bundle();
        // Only the path is stored, as a one-element string array.
        args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[]{content.getPath()});
        newFragment.setArguments(args);
        return newFragment;
    }
}
