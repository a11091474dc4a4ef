/*
 * Handles one drag at a time. startDragSelection arms it, and onInterceptTouchEvent then takes
 * every event from the RecyclerView. Each move maps the finger to the adapter position under it.
 * update compares the new span, always anchored at start, with the last reported span and sends
 * only the rows that entered or left it, so the processor gets changes rather than the whole
 * range. Lifting or cancelling disarms it, and the last span stays selected.
 */
package com.evdevan.xunsmart.gallery.dragSelect;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag selection on a RecyclerView: after startDragSelection(position) it takes the touch
 * events until the finger lifts, and reports to the processor how the range from that
 * position to the row under the finger grows and shrinks.
 */
public class DragSelectListener implements RecyclerView.OnItemTouchListener {

    private DragSelectionProcessor selectListener;
    private boolean active;
    private int start;
    private int lastStart;
    private int lastEnd;

    public DragSelectListener withSelectListener(DragSelectionProcessor selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public void startDragSelection(int position) {
        active = true;
        start = lastStart = lastEnd = position;
        selectListener.onSelectionStarted(position);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        return active;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A move that lands between rows, or on a child whose adapter position is unknown,
                // is ignored and leaves the span as it was.
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        update(position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Example: start 5, last span 5..8, finger now at 3 gives span 3..5. Rows 3..4 are then
     * reported as selected and rows 6..8 as unselected.
     */
    private void update(int position) {
        int newStart = Math.min(start, position);
        int newEnd = Math.max(start, position);
        if (newStart > lastStart) {
            selectListener.onSelectChange(lastStart, newStart - 1, false);
        } else if (newStart < lastStart) {
            selectListener.onSelectChange(newStart, lastStart - 1, true);
        }
        if (newEnd > lastEnd) {
            selectListener.onSelectChange(lastEnd + 1, newEnd, true);
        } else if (newEnd < lastEnd) {
            selectListener.onSelectChange(newEnd + 1, lastEnd, false);
        }
        lastStart = newStart;
        lastEnd = newEnd;
    }
}
