/*
 * Factory helpers for two kinds of dialog: a plain progress dialog and a confirm dialog built
 * through CustomDialog's builder.
 */
package cn.synelio.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * 创建进度条对话框
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        // Outside touches do not close it, but cancelable is left at its default, so the back key
        // still can.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * 创建一个带确认和取消按钮、不可取消的Dialog
     */
    public static CustomDialog createConfirmDialog(Context context, String title, String conent,
            String firstBtnTitle, DialogInterface.OnClickListener firstBtnHandler,
            String secondBtnTitle, DialogInterface.OnClickListener secondBtnHandler) {
        CustomDialog.CustomDialogBuilder dialogBuilder = new CustomDialog.CustomDialogBuilder(context);
        CustomDialog customDialog;
        // The first button fills the positive (confirm) slot and the second the negative (cancel)
        // slot; passing a null title for a button hides that button.
        customDialog = dialogBuilder.setTitle(title)
                .setMessage(conent)
                .setPositiveButton(firstBtnTitle, firstBtnHandler)
                .setNegativeButton(secondBtnTitle, secondBtnHandler)
                .create();
        // These run after create() has set cancelable to true, so neither the back key nor an
        // outside tap closes the dialog.
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.setCancelable(false);
        return customDialog;
    }
}
