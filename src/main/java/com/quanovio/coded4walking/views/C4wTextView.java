/*
 * Shows one item's text in several locales. bind loads a LocaleStrings model into the language
 * radio group, and when the group reports a selection through onItemSelected, the matching entry
 * is rendered as HTML whose links are resolved back through this view. An open flag swaps the
 * expanded panel against the expand and read-aloud icons. The read-aloud icon carries the entry on
 * screen as its tag, so onClick can hand it to the DataListener together with itemKey. Saved
 * instance state stops at this view, so the chosen locale and open flag travel through getState
 * and the next bind instead.
 */
package com.quanovio.coded4walking.views;

import app.collect.LocaleStrings;
import app.collect.LocaleStrings.LocalizedEntry;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.HtmlUtils;
import app.util.HtmlUtils.LinkResolver;
import app.util.HtmlUtils.LinkSpan;

import android.content.Context;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwRadioGroup;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class C4wTextView extends LinearLayout implements View.OnClickListener, NqwScrollBar.SelectionCallback, LinkResolver {
    private TextView textView;
    private LinearLayout expandedLayout;
    private ImageView expandIcon;
    private ImageView actionIcon;
    private NqwRadioGroup radioGroup;
    private ConstraintLayout container;
    /**
     * Null until bind runs, and set to null by bind(…, null, …); onItemSelected ignores selections
     * while it is null.
     */
    private LocaleStrings model = null;
    private String itemKey;
    private C4wApp.DataListener callbacks = null;
    private boolean open = false;

    /**
     * The constructor is private, so only getState creates one; bind reads label and open back,
     * and ignores label when the new contents lack that locale.
     */
    public static class TextViewState{
        private final String label;
        private final boolean open;
        private TextViewState(String label, boolean isOpen){
            this.label = label;
            this.open = isOpen;
        }
    }

    public C4wTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the returned view is this layout and the lookups below search
        // the inflated children.
        final View container = inflater.inflate(Layouts.c4wTextView, this, true);
        this.container = container.findViewById(ViewIds.c4wTvContainer);
        this.textView = container.findViewById(ViewIds.c4wTvText);
        this.expandedLayout = container.findViewById(ViewIds.c4wTvExpanded);
        this.expandIcon = container.findViewById(ViewIds.c4wTvExpand);
        final ImageView textViewIcon = container.findViewById(ViewIds.c4wTvIcon);
        this.actionIcon = container.findViewById(ViewIds.c4wTvAction);
        this.radioGroup = container.findViewById(ViewIds.c4wTvLanguages);
        // Routes language selections to onItemSelected, which is the only path here that fills the
        // text.
        radioGroup.setCallbacks(this);
        expandIcon.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        // The expand icon and the text icon both toggle the open state in onClick.
        textViewIcon.setOnClickListener(this);
    }

    /**
     * An entry that is null, or has null text, shows the centered placeholder; otherwise the text
     * is start-aligned HTML, and LinkMovementMethod lets the link spans react to taps.
     */
    private void bindEntry(LocalizedEntry entry) {
        String text = entry != null ?
                entry.getText() :
                null;
        if (text != null) {
            textView.setGravity(Gravity.START);
            textView.setText(HtmlUtils.fromHtml(text, this));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setGravity(Gravity.CENTER);
            textView.setText(StringIds.noTextAvailable);
        }
        // The tag may be null; onClick's instanceof check then skips read-aloud.
        actionIcon.setTag(entry);
    }
    /*
     * NqwScrollBar callback
     */
    @Override
    public void onItemSelected(NqwScrollBar scrollBar, View selected, Object info) {
        // A null entry from getEntry is turned into the placeholder by bindEntry.
        if(info instanceof String && null != model){
            bindEntry(model.getEntry((String) info));
        }
    }
    public void setTextResource(int id) {
        showMessage(getContext().getString(id));
    }
    /**
     * message may be null, as bind passes it for empty contents; the language items are cleared
     * and the container is hidden until the next successful bind.
     */
    public void showMessage(String message){
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);
        radioGroup.clearItems();
        container.setVisibility(GONE);
    }
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    public TextViewState getState(){
        // The cast holds because bind fills the group from String arrays.
        return new TextViewState((String) this.radioGroup.getCheckedItem(), this.open);
    }

    /**
     * Does not set the text itself: the text arrives through onItemSelected once the group reports
     * the checked language.
     */
    public void bind(String itemKey, LocaleStrings contents, TextViewState state) {
        this.itemKey = itemKey;
        this.model = contents;
        if(null == contents || contents.isEmpty()){
            showMessage(null);
            return;
        }
        // This copy is used only for its size; the array is filled by iterating getLocales again.
        List<String> locales = new ArrayList<>(contents.getLocales());
        String[] languages = new String[locales.size()];
        int index = 0;
        for(String language : contents.getLocales()) {
            languages[index++] = language;
        }
        // For example, a state label "fr" with contents lacking "fr" falls back to the preferred
        // locale.
        String displayLanguage = null != state && null != state.label && contents.containsLocale(state.label) ?
            state.label :
            contents.getPreferredLocale();
        this.radioGroup.setTextItems(
            Layouts.radioTextItem,
            languages,
            languages,
            Arrays.asList(languages).indexOf(displayLanguage)
        );
        // With a single locale there is nothing to switch to, so the expand icon is disabled.
        this.expandIcon.setEnabled(locales.size() > 1);
        // A null state starts closed.
        this.setC4wTvOpen(null != state && state.open);
        this.textView.setGravity(Gravity.START);
        container.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == ViewIds.c4wTvExpand || id == ViewIds.c4wTvIcon){
            this.setC4wTvOpen(!this.open);
        } else if(id == ViewIds.c4wTvAction && null != callbacks && null != itemKey){
            Object tag = actionIcon.getTag();
            if(tag instanceof LocalizedEntry){
                LocalizedEntry entry = (LocalizedEntry) tag;
                callbacks.onReadAloud(itemKey, entry);
            }
        }
    }

    public void setC4wCallbacks(C4wApp.DataListener callbacks){
        this.callbacks = callbacks;
    }

    /**
     * Open shows the expanded panel and hides both icons; closed does the reverse.
     */
    public void setC4wTvOpen(boolean isOpen){
        this.open = isOpen;
        if(isOpen) {
            this.expandedLayout.setVisibility(VISIBLE);
            this.expandIcon.setVisibility(GONE);
            this.actionIcon.setVisibility(GONE);
        } else {
            this.expandedLayout.setVisibility(GONE);
            this.expandIcon.setVisibility(VISIBLE);
            this.actionIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    public LinkSpan resolveLink(String url) {
        return new LinkSpan(url) {
            @Override
            protected void onUrlClicked(View v) {
                // callbacks is read when the link is clicked, so whichever listener is set then
                // receives the url; before any is set, the click does nothing, as in onClick.
                if (null != callbacks)
                    callbacks.onOpenLink(url);
            }
        };
    }
}
