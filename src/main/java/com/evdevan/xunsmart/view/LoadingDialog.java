/*
 * A non-cancelable dialog showing a spinning progress bar above a message. Its view is built the
 * first time setContent runs, or when initView is called directly, and each setContent call then
 * replaces the text.
 */
package com.evdevan.xunsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog with a message.
 */
public class LoadingDialog extends Dialog {

    public interface DialogCallback {
    }

    /**
     * Null until initView runs; setContent uses this to build the view once.
     */
    private TextView contentView;

    /**
     * The callback is not stored.
     */
    public LoadingDialog(Context context, int theme, DialogCallback callback) {
        super(context, theme);
    }

    public void initView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(getContext()));
        contentView = new TextView(getContext());
        layout.addView(contentView);
        setContentView(layout);
        // Back presses and outside taps cannot close it, so the owner must dismiss it.
        setCancelable(false);
    }

    /**
     * status 1: working, the progress shows beside the text.
     */
    public void setContent(int status, String content) {
        // status is not read; only the text changes.
        if (contentView == null)
            initView();
        contentView.setText(content);
    }
}
