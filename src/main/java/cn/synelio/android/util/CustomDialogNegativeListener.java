/*
 * Click handler installed only when the builder has a negative listener: it reads that listener
 * from the builder at click time, passes it the dialog and BUTTON_NEGATIVE, then dismisses.
 */
package cn.synelio.android.util;

import android.content.DialogInterface;
import android.view.View;

class CustomDialogNegativeListener implements View.OnClickListener {
    final CustomDialog.CustomDialogBuilder builder;
    final CustomDialog dialog;

    CustomDialogNegativeListener(CustomDialog.CustomDialogBuilder builder, CustomDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.dismiss();
    }
}
