/*
 * Click handler for the fallback single button: it only dismisses the builder's dialog, which it
 * reads from the builder at click time.
 */
package cn.synelio.android.util;

import android.view.View;

class AlertDismissListener implements View.OnClickListener {
    final AlertDialogBuilder builder;

    AlertDismissListener(AlertDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        builder.dialog.dismiss();
    }
}
