/*
 * Displays a JSON text file as localized strings, loading it once in the background into a cache
 * shared by all instances. loadContent queues a TextLoadTask for files not yet cached. The task
 * stores a CachedText and posts a sticky TextLoadedEvent, and the main-thread handler redraws when
 * the event names this fragment's file. updateView shows a loading note, the text or an error
 * depending on the cache entry. onContentCleared saves the view state into that entry so the next
 * bind restores it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.collect.LocaleStrings;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.IoUtils;
import app.viewer.LockedMap;

import com.quanovio.coded4walking.views.C4wTextView;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TextFileFragment extends HostBoundFragment<File> {
    /**
     * Static and keyed by File, so every fragment for the same file reuses one entry; entries are
     * never removed in this class.
     */
    private static final LockedMap textCache = new LockedMap();
    private C4wTextView textView;

    /** returns a new instance of text file fragment. */
    public static TextFileFragment createForFile(File file) {
        TextFileFragment fragment = new TextFileFragment();
        Bundle args = new Bundle();
        // Stores the path as a one-element array; contentFromPaths turns paths[0] back into a
        // File.
        args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[] {file.getPath()});
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_text_file, parent, false);
        textView = root.findViewById(ViewIds.text_content);
        // host is set in onAttach, which has to run before onCreateView for the callbacks to be non-null.
        textView.setC4wCallbacks(host);
        return root;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    @Override public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override protected String[] contentPaths() {
        File contentFile = getContent();
        return (contentFile != null) ? new String[] {contentFile.getPath()} : null;
    }

    @Override protected final File contentFromPaths(String... paths) {
        // A null or empty path array gives null content, which updateView shows as an error.
        return paths != null && paths.length > 0 ? new File(paths[0]) : null;
    }

    @Override protected void loadContent() {
        File file = getContent();
        // A read or JSON failure caches an entry, so it is not retried.
        if (file != null && textCache.get(file) == null) {
            runInBackground(new TextLoadTask(file));
        }
    }

    @Override protected final void onContentCleared() {
        File file = getContent();
        // Keeps the text view's state in the cached entry, so showing the same file again restores
        // it through bind.
        CachedText text = (CachedText) textCache.get(file);
        if (text != null) {
            text.display = textView.getState();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTextLoadedEvent(TextLoadedEvent event) {
        // Because the event is sticky, the last one is also delivered on registration in onStart,
        // so a load that finished while stopped is still shown. Events for other files are
        // ignored.
        if (event.file.equals(getContent()) && isVisible()) {
            updateView();
        }
    }

    @Override protected void updateView() {
        File file = getContent();
        if (file != null) {
            CachedText cachedText = (CachedText) textCache.get(file);
            // No entry means the file is still loading. An entry with null content marks a failed
            // load and drops to the error text below.
            if (cachedText == null || cachedText.content != null) {
                if (cachedText == null) {
                    textView.setTextResource(StringIds.text_loading);
                } else {
                    // display is null after a fresh load and holds the saved state after
                    // onContentCleared.
                    textView.bind(file.getName(), cachedText.content, cachedText.display);
                }
                return;
            }
        }
        textView.setTextResource(StringIds.text_error);
    }

    //---------------------------------------------------------------------------------------------

    private static class TextLoadTask implements Runnable {
        private final File file;

        @Override public void run() {
            try {
                String content = IoUtils.readFile(file, -1);
                JSONObject json = new JSONObject(content);
                LocaleStrings strings = new LocaleStrings(json);
                // The cache is written here on the background thread and read on the main thread
                // by updateView and onContentCleared.
                textCache.put(file, new CachedText(strings, null));
            } catch (IOException | JSONException e) {
                textCache.put(file, new CachedText(null, null));
            }
            // Posted after both success and failure, so the fragment leaves the loading text
            // either way.
            EventBus.getDefault().postSticky(new TextLoadedEvent(file));
        }

        private TextLoadTask(File file) {
            this.file = file;
        }
    }

    //---------------------------------------------------------------------------------------------

    public static class CachedText {
        /**
         * Null when the file could not be read or parsed.
         */
        private final LocaleStrings content;
        /**
         * Not final, because onContentCleared replaces it with the text view's current state.
         */
        private C4wTextView.TextViewState display;

        private CachedText(LocaleStrings content, C4wTextView.TextViewState display) {
            this.content = content;
            this.display = display;
        }
    }

    //---------------------------------------------------------------------------------------------

    public static class TextLoadedEvent {
        private final File file;

        private TextLoadedEvent(File file) {
            this.file = file;
        }
    }

    //---------------------------------------------------------------------------------------------

    public static class HeaderTextFragment extends TextFileFragment {
        private TextView header;

        /** returns a new instance of header text fragment. */
        public static HeaderTextFragment createHeaderForFile(File file) {
            // A separate factory is needed so that the instance created is a HeaderTextFragment;
            // its arguments are the same as those from createForFile.
            HeaderTextFragment fragment = new HeaderTextFragment();
            Bundle args = new Bundle();
            args.putStringArray("com.quanovio.nqwlibrary.nqwFragment.KEY_CONTENT", new String[] {file.getPath()});
            fragment.setArguments(args);
            return fragment;
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            // super.onCreateView creates the root, so text_header must be part of fragment_text_file.
            View root = super.onCreateView(inflater, parent, savedInstanceState);
            header = root.findViewById(ViewIds.text_header);
            header.setText(StringIds.text_header_title);
            return root;
        }

        @Override public void onDestroyView() {
            super.onDestroyView();
            header = null;
        }
    }
}
