/*
 * Toggles a set of C4wCustomLabel views open and closed when they are clicked, and after the
 * relayout scrolls the scroll view so a label that grew past the bottom edge comes into view.
 * attach supplies the labels and scroll view. saveState and restoreState carry each label's open
 * flag, by position, plus the scroll offset. Positions match by index, so defaultOpen and any
 * restored state need at least one entry per attached label.
 */
package com.quanovio.coded4walking.views;

import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class LabelSelector implements View.OnClickListener {
    private final ArrayList labels = new ArrayList();
    /**
     * Indexed by label position; used by restoreState when no state is given.
     */
    private final boolean[] defaultOpen;
    private ScrollView scrollView = null;

    public static class SelectionState{
        private final int scrollY;
        private final boolean[] openStates;
        protected SelectionState(int scrollY, boolean[] openStates) {
            this.scrollY = scrollY;
            this.openStates = openStates;
        }
    }
    public LabelSelector(boolean[] defaultOpen) {
        this.defaultOpen = defaultOpen;
    }

    /**
     * Replaces earlier labels and the scroll view; onClick expects this to have set the scroll
     * view.
     */
    public void attach(ScrollView scrollView, C4wCustomLabel ...newLabels){
        this.scrollView = scrollView;
        labels.clear();
        if(null != newLabels){
            for(C4wCustomLabel label : newLabels){
                labels.add(label);
                label.setOnClickListener(this);
            }
        }
    }
    public void clear(){
        labels.clear();
        this.scrollView = null;
    }
    public void restoreState(final SelectionState selectionState){
        if(null != scrollView) {
            //apply the scroll position after the next layout pass
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    scrollView.removeOnLayoutChangeListener(this);
                    // A null state scrolls to the top and applies defaultOpen.
                    scrollView.smoothScrollTo(0, null != selectionState ? selectionState.scrollY : 0);
                }
            });
        }
        int index = 0;
        for(Object item : labels){
            C4wCustomLabel label = (C4wCustomLabel) item;
            // openStates must come from a saveState over at least as many labels.
            label.setC4wOpen(null != selectionState ? selectionState.openStates[index] : defaultOpen[index]);
            index++;
        }
    }
    public SelectionState saveState(){
        int index = 0;
        boolean[] openStates = new boolean[labels.size()];
        for(Object item : labels){
            C4wCustomLabel label = (C4wCustomLabel) item;
            openStates[index++] = label.isOpen();
        }
        int scrollY = null != scrollView ? scrollView.getScrollY() : 0;
        return new SelectionState(scrollY, openStates);
    }
    @Override
    public void onClick(final View clicked) {
        if(clicked instanceof C4wCustomLabel){
            C4wCustomLabel toggle = (C4wCustomLabel) clicked;
            // Toggling changes the label's height, so the scroll check waits for the next layout
            // pass to read the new size.
            toggle.toggleOpen();
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    scrollView.removeOnLayoutChangeListener(this);
                    // getTop and getBottom are in the label's parent coordinates, compared here
                    // with the visible range from scrollY to scrollY plus viewHeight.
                    int viewHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();
                    int bottomScrollY = scrollView.getScrollY() + viewHeight;
                    // Only a label extending below the visible area scrolls; one already fully
                    // visible, or above the top, is left alone.
                    if(clicked.getBottom() > bottomScrollY) {
                        // For example, with viewHeight 1000 and scrollY 200, a label from 1100 to
                        // 1400 (height 300) scrolls to 400, showing 400 to 1400; a label 1200 tall
                        // scrolls to its top instead.
                        int scrollY = clicked.getHeight() > viewHeight ?
                            /*taller than the viewport: show its top*/
                            clicked.getTop() :
                            /*otherwise bring its bottom into view*/
                            clicked.getBottom() - viewHeight;
                        scrollView.scrollTo(0, scrollY);
                    }
                }
            });

        }
    }
}
