/*
 * Lets the user pick one ContentProvider from a list of radio buttons in a scroll view, then
 * confirm it or ask to edit it or see its info through an ItemPickerListener. populate rebuilds
 * the buttons. Checking a button flows through the group's change listener into setSelected, which
 * enables or disables the edit and info buttons and reports the change. Setting the view to GONE,
 * which confirm also does, resets items, buttons, selection and source. saveState and restore
 * carry the items, selection, zoom source and scroll offset across re-creation.
 */
package com.quanovio.coded4walking.views;

import app.map.BaseMapFragment.ZoomTarget;
import app.content.ContentProvider;
import app.resources.Layouts;
import app.resources.ViewIds;
import app.util.DensityUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemPicker extends LinearLayout {

    public interface ItemPickerListener {
        void onItemInfo(ContentProvider picked);
        void onConfirm(ContentProvider picked, ZoomTarget zoomTarget);
        void onItemEdit(ContentProvider picked);
        void onSelectionChanged(ContentProvider previous, ContentProvider current, boolean showConfirm);
    }
    /**
     * The constructor copies the items list, so later changes to the picker's list do not alter a
     * saved state.
     */
    public static class ItemPickerState {
        public final ArrayList items;
        public final ContentProvider selected;
        public final ZoomTarget source;
        public final int scrollY;
        public ItemPickerState(ArrayList items, ContentProvider selected, ZoomTarget source, int scrollY){
            this.items = new ArrayList(items);
            this.source = source;
            this.selected = selected;
            this.scrollY = scrollY;
        }
    }
    /**
     * Raw list; every element must be a ContentProvider, because populate casts each one.
     */
    private final ArrayList items = new ArrayList();
    private ScrollView scrollView;
    private RadioGroup radioGroup;
    private TextView editButton;
    private TextView infoButton;
    private ContentProvider selectedItem;
    private ItemPickerListener listener;
    private ZoomTarget source;

    public ItemPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    /**
     * setSelected(null) runs before source is cleared, so the listener's showConfirm flag reflects
     * the old source.
     */
    private void reset(){
        this.radioGroup.removeAllViews();
        this.items.clear();
        this.setSelected(null);
        this.source = null;
    }

    private void initViews() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(Layouts.itemPicker, this);
        scrollView = itemView.findViewById(ViewIds.itemPickerScroll);
        radioGroup = itemView.findViewById(ViewIds.itemPickerGroup);
        editButton = itemView.findViewById(ViewIds.itemPickerEdit);
        infoButton = itemView.findViewById(ViewIds.itemPickerInfo);
        TextView confirmButton = itemView.findViewById(ViewIds.itemPickerConfirm);
        OnClickListener buttonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int eventId = v.getId();
                // onConfirm runs even with no selection, receiving null; hiding afterwards resets
                // the picker, so the selection is cleared only after the listener has seen it.
                if(eventId == ViewIds.itemPickerConfirm) {
                    if(null != listener) {
                        listener.onConfirm(selectedItem, source);
                    }
                    setVisibility(GONE);
                } else if(null != listener && null != selectedItem){
                    if (eventId == ViewIds.itemPickerEdit) {
                        listener.onItemEdit(selectedItem);
                    } else if (eventId == ViewIds.itemPickerInfo) {
                        listener.onItemInfo(selectedItem);
                    }
                }
            }
        };
        editButton.setOnClickListener(buttonListener);
        infoButton.setOnClickListener(buttonListener);
        confirmButton.setOnClickListener(buttonListener);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, int buttonId) {
                // When no button matches the id, or its tag is not a ContentProvider, the
                // selection becomes null.
                RadioButton button = radioGroup.findViewById(buttonId);
                Object tag = null != button ? button.getTag() : null;
                setSelected(tag instanceof ContentProvider ? (ContentProvider) tag : null);
            }
        });
        selectedItem = null;
    }
    /*suggested is checked initially; scrollY is applied once the list is laid out*/
    private void populate(List contents, ContentProvider suggested, ZoomTarget source, final int scrollY){
        // Hiding with GONE also resets through setVisibility.
        if(null == contents || contents.isEmpty()){
            this.setVisibility(GONE);
            return;
        }
        //nothing to do when the same items are passed again, in any order
        Set incoming = new HashSet(contents), old = new HashSet(items);
        // An early return here also ignores the new suggested item, source and scrollY.
        if(incoming.size() == old.size() && incoming.equals(old)){
            return;
        }
        // For example, with A selected and new items {A, C}, A stays checked; with {B, C}, nothing
        // is checked.
        if(null == suggested && incoming.contains(selectedItem)) {
            /*keep the current selection while it is still among the items*/
            suggested = selectedItem;
        }
        this.reset();
        items.addAll(contents);
        // Set before the buttons are checked, so the setSelected calls from the loop already
        // report showConfirm from this source.
        this.source = source;
        Context context = getContext();
        int padding = DensityUtil.dpToPx(context, 8);
        for(Object item : items){
            final ContentProvider route = (ContentProvider) item;
            RadioButton button = new RadioButton(context);
            button.setPadding(padding, padding, padding, padding);
            button.setTextSize(18.f);
            button.setText(route.getLabel());
            button.setTag(route);
            // Added before setChecked so the group sees the check, fires its change listener and
            // runs setSelected.
            radioGroup.addView(button);
            button.setChecked(route.equals(suggested));
        }
        /*scroll once after the next layout pass*/
        scrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollView.removeOnLayoutChangeListener(this);
                scrollView.smoothScrollTo(0, scrollY);
            }
        });
        this.setVisibility(VISIBLE);
    }
    /**
     * Records the previous item before replacing it, so the listener gets both; showConfirm is
     * true only while a zoom source is set.
     */
    private void setSelected(ContentProvider item){
        ContentProvider previous = this.selectedItem;
        this.selectedItem = item;
        if(null != item){
            this.editButton.setEnabled(true);
            this.infoButton.setEnabled(true);
        } else {
            /*don't allow editing nothing*/
            this.editButton.setEnabled(false);
            this.infoButton.setEnabled(false);
        }
        if(null != this.listener){
            this.listener.onSelectionChanged(previous, selectedItem, null != this.source);
        }
    }
    public ContentProvider getSelected(){
        return this.selectedItem;
    }
    /**
     * No suggestion and a scroll offset of 0; a current selection still among the items is kept.
     */
    public void showItems(List contents, ZoomTarget source){
        this.populate(contents, null, source, 0);
    }
    /**
     * A null state, as saveState returns for a hidden or empty picker, hides the picker.
     */
    public void restore(ItemPickerState state){
        if(null == state){
            this.setVisibility(GONE);
        } else {
            this.populate(state.items, state.selected, state.source, state.scrollY);
        }
    }
    public ItemPickerState saveState(){
        // Returns null unless the picker is visible with items, so restore then hides it.
        return getVisibility() == VISIBLE && !items.isEmpty() ?
            new ItemPickerState(items, selectedItem, source, scrollView.getScrollY()) :
            null;
    }
    public void setItemPickerInterface(ItemPickerListener listener){
        this.listener = listener;
    }
    @Override
    public void setVisibility(int visibility){
        super.setVisibility(visibility);
        // Only GONE resets; INVISIBLE keeps the items and selection.
        if(visibility == View.GONE) {
            this.reset();
        }
    }
}
