/*
 * Click handler for a confirm button that has text but no listener: it dismisses the dialog it was
 * given and notifies no DialogInterface listener.
 */
package cn.synelio.android.util;

import android.view.View;

class CustomDialogDismissListener implements View.OnClickListener {
    final CustomDialog.CustomDialogBuilder builder;
    final CustomDialog dialog;

    CustomDialogDismissListener(CustomDialog.CustomDialogBuilder builder, CustomDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
         dialog.dismiss();
    }
}
