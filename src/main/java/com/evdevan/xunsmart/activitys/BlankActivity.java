/*
 * Turns a dialog description left in the application's dialog map into a dialog the user must
 * answer, and closes itself once that dialog is dismissed. The entry is removed right after
 * showing, so a later launch with the same key finds nothing and finishes at once unless the entry
 * is stored again.
 */
package com.evdevan.xunsmart.activitys;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdevan.xunsmart.utils.DialogUtil;

/**
 * Invisible host that shows a dialog stored in the app's dialog map under the int "key" extra,
 * which defaults to 0.
 */
public class BlankActivity extends NormalActivity{
    DialogUtil.DialogConfig dialogConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        int key = intent.getIntExtra("key", 0);

        dialogConfig = (DialogUtil.DialogConfig) app.getDialogMap().get(key);

        if (dialogConfig != null) {
            Dialog dialog;
            // A null negative text selects the one-button form; otherwise both buttons are built
            // with their own listeners.
            if(dialogConfig.negativeText == null)
                dialog = DialogUtil.createDialog(this, dialogConfig.title,
                        dialogConfig.content, dialogConfig.positiveListener,
                        dialogConfig.positiveText);
            else
                dialog = DialogUtil.createDialog(this,dialogConfig.title,
                        dialogConfig.content, dialogConfig.negativeListener,dialogConfig.negativeText,
                        dialogConfig.positiveListener,
                        dialogConfig.positiveText);

            // Finishing on dismissal keeps the blank host from staying on screen after the dialog
            // closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BlankActivity.this.finish();
                }
            });
            // The back key and taps outside do not close the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // Removed after show, so the dialog keeps working while the map drops its reference.
            app.getDialogMap().remove(key);// 把弹窗信息清空
        } else {
            // Nothing is stored under this key, so there is nothing to show and the host closes at
            // once.
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
