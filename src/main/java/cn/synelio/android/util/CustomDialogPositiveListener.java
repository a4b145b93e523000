/*
 * Click handler installed only when the builder has a positive listener: it reads that listener
 * from the builder at click time, passes it the dialog and BUTTON_POSITIVE, then dismisses.
 */
package cn.synelio.android.util;

import android.content.DialogInterface;
import android.view.View;

class CustomDialogPositiveListener implements View.OnClickListener {
    final CustomDialog.CustomDialogBuilder builder;
    final CustomDialog dialog;

    CustomDialogPositiveListener(CustomDialog.CustomDialogBuilder builder, CustomDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }
}
