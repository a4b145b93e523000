/*
 * A Dialog subclass with a nested builder. The setters only store the title, message, content view
 * and button texts with their DialogInterface listeners, and create() inflates the layout and
 * applies them to it. A button appears only when its text was given. Clicking it calls the stored
 * listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE through the listener classes in
 * this package, then dismisses. A message takes precedence over a custom content view.
 */
package cn.synelio.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.synelio.android.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class CustomDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View contentView;

        /**
         * Package-visible so the click listener classes can read them at click time.
         */
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public CustomDialogBuilder(Context context) {
            this.context = context;
        }

         public CustomDialogBuilder setMessage(String message) {
         this.message = message;
         return this;
         }

         public CustomDialogBuilder setTitle(String title) {
         this.title = title;
         return this;
         }

         public CustomDialogBuilder setContentView(View contentView) {
         this.contentView = contentView;
         return this;
         }

         public CustomDialogBuilder setPositiveButton(String positiveText,
         DialogInterface.OnClickListener listener) {
         this.positiveText = positiveText;
         this.positiveListener = listener;
         return this;
         }

         public CustomDialogBuilder setNegativeButton(String negativeText,
         DialogInterface.OnClickListener listener) {
         this.negativeText = negativeText;
         this.negativeListener = listener;
         return this;
         }

         public CustomDialog create() {
         LayoutInflater layoutInflater = (LayoutInflater) this.context
         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final CustomDialog dialog = new CustomDialog(context,
         R.style.customdialogstyle);
         // The inflated view gets 20 pixels of padding on each side (setPadding takes raw pixels)
         // before it is attached. Title, positive button, negative button and message are then
         // applied in that order.
         View view = layoutInflater.inflate(R.layout.customdialog, null);
         // 增加左右边距
         view.setPadding(20, 0, 20, 0);
         dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         // 设置标题
         applyTitle(view);
         // 设置积极按钮
         applyPositiveButton(dialog, view);
         // 设置消极按钮
         applyNegativeButton(dialog, view);
         // 设置信息
         applyMessage(view);

         // set the dialog content
         dialog.setContentView(view);

         // Cancelable by default; DialogUtils.createConfirmDialog turns this off again.
         dialog.setCancelable(true);

         return dialog;
         }

        private void applyTitle(View view) {
            TextView titleView = (TextView) view.findViewById(R.id.customdialog_title);
            // 设置标题(默认不显示)
            if (TextUtils.isEmpty(title)) {
                // An empty or null title hides the title view rather than leaving blank space.
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }

        }

        private void applyMessage(View view) {
            // A non-null message wins even if a content view was also set. The content view is
            // used only when the message is null, and it then replaces whatever the message
            // container held. With neither set, the layout's own message text stays.
            if (message != null) {
                ((TextView) view.findViewById(R.id.customdialog_message)).setText(message);
            } else if (contentView != null) {
                ((TextView) view.findViewById(R.id.customdialog_message)).setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.customdialog_ll_message)).removeAllViews();
                ((LinearLayout) view.findViewById(R.id.customdialog_ll_message))
                        .addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        /**
         * With text, the cancel button keeps its place and gets a handler that calls
         * negativeListener and then dismisses, or only dismisses when no listener was set. Without
         * text, the cancel button and divider are hidden, and the confirm button takes the
         * single-button background.
         */
        private void applyNegativeButton(final CustomDialog dialog, View view) {
            if (negativeText != null) {
                Button negativeButton = (Button) view.findViewById(R.id.customdialog_cancel_btn);
                negativeButton.setText(negativeText);
                // 取消按钮
                if (negativeListener != null) {
                    negativeButton.setOnClickListener(new CustomDialogNegativeListener(this, dialog));
                } else {
                    negativeButton.setOnClickListener(new CustomDialogCancelListener(this, dialog));
                }
            } else {
                view.findViewById(R.id.customdialog_cancel_btn).setVisibility(View.GONE);
                view.findViewById(R.id.customdialog_divideline).setVisibility(View.GONE);
                view.findViewById(R.id.customdialog_confirm_btn).setBackgroundResource(R.drawable.customdialog_one_btn_bg);
            }
        }

        /**
         * The confirm button follows the same rules as the negative pass. If neither text was set,
         * both passes take their else branches and the dialog shows no buttons.
         */
        private void applyPositiveButton(final CustomDialog dialog, View view) {
            if (positiveText != null) {
                Button positiveButton = (Button) view.findViewById(R.id.customdialog_confirm_btn);
                positiveButton.setText(positiveText);
                // 确定按钮
                if (positiveListener != null) {
                    positiveButton.setOnClickListener(new CustomDialogPositiveListener(this, dialog));
                } else {
                    positiveButton.setOnClickListener(new CustomDialogDismissListener(this, dialog));
                }
            } else {
                view.findViewById(R.id.customdialog_confirm_btn).setVisibility(View.GONE);
                view.findViewById(R.id.customdialog_divideline).setVisibility(View.GONE);
                view.findViewById(R.id.customdialog_cancel_btn).setBackgroundResource(R.drawable.customdialog_one_btn_bg);
            }
        }

    }

}
