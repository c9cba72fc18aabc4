/*
 * Sets up a TextFragment for one file path with the fragment_file_info layout, and its click
 * handler acts as a back press.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;

import app.resources.Layouts;
import app.viewer.TextFragment;

import java.io.File;

public class FileInfoFragment extends TextFragment {

    public static FileInfoFragment createForFile(File file) {
        FileInfoFragment fragment = new FileInfoFragment();
        Bundle args = new Bundle();
        // The path is stored as a one-element string array, the same argument form that
        // TextFileFragment uses.
        args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[] {file.getPath()});
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onClick(View view) {
        requireActivity().onBackPressed();
    }

    @Override protected int getLayoutId() {
        return Layouts.fragment_file_info;
    }
}
