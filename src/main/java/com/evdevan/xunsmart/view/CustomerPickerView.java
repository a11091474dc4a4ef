/*
 * A NumberPicker that shows a list of strings instead of numbers and reports the chosen string.
 * The picker's value is an index into the list, so setData fixes the range to the list's indices
 * and setSelected moves to an index. A value change looks up the string at the new index.
 */
package com.evdevan.xunsmart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling picker over a list of texts.
 */
public class CustomerPickerView extends NumberPicker {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private List<String> data = new ArrayList<>();
    private OnSelectListener listener;

    public CustomerPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus from the picker's inner text field, so it cannot be typed into or raise the
        // keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The size check covers an empty list, where the picker still has value 0.
                if (listener != null && newVal < data.size())
                    listener.onSelect(data.get(newVal));
            }
        });
    }

    public void setData(List<String> data) {
        this.data = data;
        // Clears the old labels before the range changes, so the labels never disagree with the
        // range while it shrinks or grows.
        setDisplayedValues(null);
        setMinValue(0);
        // For 3 items the range is 0 to 2; an empty list gives 0 to 0 and shows plain numbers.
        setMaxValue(Math.max(0, data.size() - 1));
        if (!data.isEmpty())
            setDisplayedValues(data.toArray(new String[0]));
    }

    public void setSelected(int index) {
        // NumberPicker clamps the index into the range, and a value set in code does not fire the
        // select listener.
        setValue(index);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * How far the texts beside the selected one fade: value times the text size, in the given
     * direction ("H" or "V").
     */
    public void setMarginAlphaValue(float value, String direction) {
        setVerticalFadingEdgeEnabled(true);
        // Only the vertical fading edge is set, whatever direction is given: value 2 at scaled
        // density 3 gives 2 × 3 × 14 = 84 px.
        setFadingEdgeLength((int) (value * getResources().getDisplayMetrics().scaledDensity * 14));
    }
}
