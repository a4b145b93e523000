/*
 * Wraps the caller's negative-button listener: on click it runs that listener if one was given,
 * then dismisses the builder's dialog, so a null listener just closes it.
 */
package cn.synelio.android.util;

import android.view.View;

class AlertNegativeListener implements View.OnClickListener {
    final AlertDialogBuilder builder;
    final View.OnClickListener listener;

    AlertNegativeListener(AlertDialogBuilder builder, View.OnClickListener listener) {
        this.builder = builder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
        builder.dialog.dismiss();

    }
}
