/*
 * Builds Android AlertDialogs for text input, list choice and one- or two-button messages, each
 * wiring its buttons to a small callback interface. The create methods only build the dialog, and
 * the caller shows it. showDialog instead stores a DialogConfig in the application's dialog map
 * under a fresh integer key and starts BlankActivity with that key as the "key" extra. Across all
 * of them the left button is the negative button and the right one the positive.
 */
package com.evdevan.xunsmart.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.BlankActivity;

import java.util.ArrayList;

/**
 * Text-input and list dialogs. List positions given to listeners start at 1.
 * Message dialogs with one or two buttons. showDialog works from any context, the Application's
 * included: it leaves the dialog in the app's dialog map and BlankActivity shows it.
 */
public class DialogUtil {

    /**
     * view is the dialog's ListView, and position is the tapped row's index plus one.
     */
    public interface ListDialogListener {
        void onItemClick(android.view.View view, int position);
    }

    /**
     * view is the edit box (edit dialogs) or the cancel button (list dialogs), and text is the
     * box's current text or the cancel label.
     */
    public interface DialogCallback {
        void onClick(android.view.View view, String text);
    }

    /**
     * An edit box of at most maxLength characters holding text (hint when empty); the right
     * callback gets the edited text.
     */
    public static Dialog createEditDialog(Context context, int maxLength, int inputType, String title,
                                          String text, String message,
                                          final DialogCallback leftCallback, String leftText,
                                          final DialogCallback rightCallback, String rightText) {
        // The callbacks below capture this box and read its text only when a button is pressed.
        final EditText edit = new EditText(context);
        // The length filter also applies to setText, so a longer start text is cut: maxLength 4
        // with "abcdef" shows "abcd".
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // 0 keeps the EditText's default input type.
        if (inputType != 0)
            edit.setInputType(inputType);
        // The hint equals the start text, so it only shows once the user clears the box.
        edit.setHint(text);
        if (text != null)
            edit.setText(text);
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(edit)
                .setNegativeButton(leftText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (leftCallback != null)
                            leftCallback.onClick(edit, edit.getText().toString());
                    }
                })
                .setPositiveButton(rightText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (rightCallback != null)
                            rightCallback.onClick(edit, edit.getText().toString());
                    }
                }).create();
    }

    /**
     * selected is a 0-based row to mark with a radio button, or negative for a plain list.
     * listener must not be null, since every row tap calls it.
     */
    public static Dialog createListDialog(Context context, String title, ArrayList<String> items,
                                          final ListDialogListener listener, int selected,
                                          final DialogCallback cancelCallback, final String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        DialogInterface.OnClickListener onItem = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Single-choice rows do not close the dialog by themselves, so both list styles
                // are dismissed here before the listener runs.
                dialog.dismiss();
                // which is 0-based, so the first row is reported as 1.
                listener.onItemClick(((AlertDialog) dialog).getListView(), which + 1);
            }
        };
        String[] array = items.toArray(new String[0]);
        // Example: selected 2 shows the third row checked, and tapping it reports position 3.
        if (selected >= 0)
            builder.setSingleChoiceItems(array, selected, onItem);
        else
            builder.setItems(array, onItem);
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pressed negative button is passed as the view, with the label it was built
                // with.
                if (cancelCallback != null)
                    cancelCallback.onClick(((AlertDialog) dialog).getButton(which), cancelText);
            }
        });
        return builder.create();
    }

    /**
     * A plain list with no title, no checked row and no cancel callback or label.
     */
    public static Dialog showListDialog(Context context, ArrayList<String> items, ListDialogListener listener) {
        return createListDialog(context, null, items, listener, -1, null, null);
    }

    public interface DialogButtonListener {
        void onClick(View view);
    }

    /**
     * Carries a message dialog's texts and listeners from showDialog to whatever reads the app's
     * dialog map. Negative is the left button and positive the right.
     */
    public static class DialogConfig {
        public String title;
        public String content;
        public String positiveText;
        public String negativeText;
        public DialogButtonListener positiveListener;
        public DialogButtonListener negativeListener;
    }

    /**
     * Static counter shared by every showDialog call, so each stored config gets its own key,
     * starting at 1.
     */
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
        // Only the application context is used, so the caller's context may be any kind.
        XunSmartApp app = (XunSmartApp) context.getApplicationContext();
        // The key is taken and then incremented: the first call stores under 1, the next under 2.
        int key = nextKey++;
        app.getDialogMap().put(key, config);
        Intent intent = new Intent(app, BlankActivity.class);
        intent.putExtra("key", key);
        // Starting an activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    public static Dialog createDialog(Context context, String title, String content,
                                      DialogButtonListener leftListener, String leftText,
                                      DialogButtonListener rightListener, String rightText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
        // With a null leftText the dialog has only the right button.
        if (leftText != null)
            builder.setNegativeButton(leftText, onButton(leftListener));
        // The right button is always set, even when rightText is null.
        builder.setPositiveButton(rightText, onButton(rightListener));
        return builder.create();
    }

    public static Dialog createDialog(Context context, String title, String content,
                                      DialogButtonListener listener, String text) {
        return createDialog(context, title, content, null, null, listener, text);
    }

    /**
     * Wraps a possibly null listener, handing it the Button that was pressed.
     */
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
