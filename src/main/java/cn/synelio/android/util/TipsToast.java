/*
 * Builds and shows short toasts that use the tips_toast_layout view centred on screen; showMessage
 * and showNetworkError both go through makeText.
 */
package cn.synelio.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.synelio.android.R;

/**
 * 提示框：tips_toast_layout 样式的 Toast
 */
public class TipsToast {

    /**
     * Returns the toast without showing it; the caller calls show().
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // The toast's own view is replaced by this one, so the text has to be set again on
        // tips_msg.
        View view = LayoutInflater.from(context).inflate(R.layout.tips_toast_layout, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.tips_msg);
        tvMsg.setText(text);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    public static void showMessage(Context context, String message) {
        makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNetworkError(Context context) {
        showMessage(context, "网络连接失败，请检查网络设置");
    }
}
