package com.evdevan.xunsmart.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.BlankActivity;

/**
 * Message dialogs with one or two buttons. showDialog works from any context, the Application's
 * included: it leaves the dialog in the app's status map and BlankActivity shows it.
 */
public class DialogUtil2 {

    public interface DialogButtonListener {
        void onClick(View view);
    }

    public static class DialogConfig {
        public String title;
        public String content;
        public String positiveText;
        public String negativeText;
        public DialogButtonListener positiveListener;
        public DialogButtonListener negativeListener;
    }

    private static int nextKey = 1;

    /**
     * The left button is left out when leftText is null.
     */
    public static void showDialog(Context context, String title, String content,
                                  DialogButtonListener leftListener, String leftText,
                                  DialogButtonListener rightListener, String rightText) {
        DialogConfig config = new DialogConfig();
        config.title = title;
        config.content = content;
        config.negativeListener = leftListener;
        config.negativeText = leftText;
        config.positiveListener = rightListener;
        config.positiveText = rightText;
        XunSmartApp app = (XunSmartApp) context.getApplicationContext();
        int key = nextKey++;
        app.getStatusMap().put(key, config);
        Intent intent = new Intent(app, BlankActivity.class);
        intent.putExtra("key", key);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    public static Dialog createDialog(Context context, String title, String content,
                                      DialogButtonListener leftListener, String leftText,
                                      DialogButtonListener rightListener, String rightText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
        if (leftText != null)
            builder.setNegativeButton(leftText, onButton(leftListener));
        builder.setPositiveButton(rightText, onButton(rightListener));
        return builder.create();
    }

    public static Dialog createDialog(Context context, String title, String content,
                                      DialogButtonListener listener, String text) {
        return createDialog(context, title, content, null, null, listener, text);
    }

    private static DialogInterface.OnClickListener onButton(final DialogButtonListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
