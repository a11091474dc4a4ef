/*
 * Builds a horizontal settings row in code with four children in order: a title read from
 * android:text, a hidden red dot, a state text and an arrow image. The title takes the spare
 * width, which pushes the other three to the right edge. Callers change only the state text, the
 * dot's visibility and the arrow's image afterwards.
 */
package com.evdevan.xunsmart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: its title (android:text), a state text, a red point and an arrow.
 */
public class CustomSettingView extends LinearLayout {
    private final TextView stateView;
    private final ImageView redPoint;
    private final ImageView arrowView;

    public CustomSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels; at density 2 this gives 24 px of padding and a 12 px red dot.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        // Reads only android:text from the layout attributes; the array must be recycled after
        // use.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        a.recycle();

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        // Width 0 with weight 1 lets the title fill whatever the other children leave.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        redPoint = new ImageView(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dot.setSize(pad / 2, pad / 2);
        redPoint.setImageDrawable(dot);
        // GONE takes no space, so the row has no gap until the dot is shown.
        redPoint.setVisibility(GONE);
        addView(redPoint);

        stateView = new TextView(context);
        stateView.setTextColor(Color.DKGRAY);
        addView(stateView);

        arrowView = new ImageView(context);
        arrowView.setImageDrawable(arrowDrawable());
        addView(arrowView);
    }

    /**
     * The default arrow is a plain grey square, 8 dp on each side.
     */
    private Drawable arrowDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.GRAY);
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        d.setSize(size, size);
        return d;
    }

    public void setState(String state) {
        stateView.setText(state);
    }

    /**
     * Gives an empty string when no state has been set.
     */
    public String getState() {
        return stateView.getText().toString();
    }

    /**
     * A null drawable hides the arrow.
     */
    public void setIvArrow(Drawable drawable) {
        arrowView.setImageDrawable(drawable);
        arrowView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setRedPointVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hiding the dot also removes its space.
        redPoint.setVisibility(visible ? VISIBLE : GONE);
    }
}
