package com.evdevan.xunsmart.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Text-input and list dialogs. List positions given to listeners start at 1.
 */
public class DialogUtil {

    public interface ListDialogListener {
        void onItemClick(android.view.View view, int position);
    }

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
        final EditText edit = new EditText(context);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (inputType != 0)
            edit.setInputType(inputType);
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

    public static Dialog createListDialog(Context context, String title, ArrayList<String> items,
                                          final ListDialogListener listener, int selected,
                                          final DialogCallback cancelCallback, final String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        DialogInterface.OnClickListener onItem = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onItemClick(((AlertDialog) dialog).getListView(), which + 1);
            }
        };
        String[] array = items.toArray(new String[0]);
        if (selected >= 0)
            builder.setSingleChoiceItems(array, selected, onItem);
        else
            builder.setItems(array, onItem);
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelCallback != null)
                    cancelCallback.onClick(((AlertDialog) dialog).getButton(which), cancelText);
            }
        });
        return builder.create();
    }

    public static Dialog showListDialog(Context context, ArrayList<String> items, ListDialogListener listener) {
        return createListDialog(context, null, items, listener, -1, null, null);
    }
}
