package com.evdevan.xunsmart.gallery.dragSelect;

import java.util.Set;

/**
 * Turns a drag selection into selection changes for its handler. Mode.Simple: the item where
 * the drag starts is selected, rows the finger sweeps over join the range and are selected,
 * rows the range gives up again are unselected.
 */
public class DragSelectionProcessor {

    public enum Mode {
        Simple
    }

    public interface SelectionHandler {
        Set<Integer> getSelection();

        boolean isSelected(int index);

        void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart);
    }

    private SelectionHandler handler;
    private Mode mode = Mode.Simple;

    public DragSelectionProcessor(SelectionHandler handler) {
        this.handler = handler;
    }

    public DragSelectionProcessor withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    void onSelectionStarted(int start) {
        handler.updateSelection(start, start, true, true);
    }

    void onSelectChange(int start, int end, boolean isSelected) {
        handler.updateSelection(start, end, isSelected, false);
    }
}
