/*
 * Builds a styled alert dialog in two phases. create() inflates the layout, hides every optional
 * part and sizes the box. The setters then fill in text and listeners and raise flags, and show()
 * turns those flags into visibility and button backgrounds before displaying. The setters and
 * show() use views that only create() assigns, so create() must run first. Button clicks go
 * through the listener classes in this package, which read the dialog field to dismiss it after
 * the caller's own listener runs.
 */
package cn.synelio.android.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.synelio.android.R;

public class AlertDialogBuilder {
    /**
     * Each has-flag is read only by updateViews when show() runs; the setters record what to show
     * here instead of changing visibility directly.
     */
    private boolean hasTitle = false;// 是否显示标题
    private boolean hasMessage = false;// 是否显示信息
    private boolean hasInput = false;// 是否显示输入框
    private boolean hasCustomView = false;// 是否显示自定义内容
    private boolean hasPositive = false;// 是否显示积极按钮
    private boolean hasNegative = false;// 是否显示消极按钮
    private Context context;
    /**
     * Package-visible so the click listener classes can dismiss it; it stays null until create()
     * runs.
     */
    Dialog dialog;// 对话框实例
    private LinearLayout bgLayout;// 对话框布局
    private TextView titleView;// 标题文本
    private TextView messageView;// 消息文本
    private EditText inputView;// 输入内容文本
    private Button negativeButton;// 消极按钮
    private Button positiveButton;// 积极按钮
    private LinearLayout groupLayout;// 自定义布局容器
    private ImageView bottomImage;// 底部分割线布局
    private ImageView lineImage;// 左右分割线布局
    /**
     * Captured once in the constructor; create() reads its width to size the dialog.
     */
    private Display display;// 系统显示器

    /**
     * 构造方法
     * 
     * @param context 上下文
     */
    public AlertDialogBuilder(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public AlertDialogBuilder create() {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_alertdialog, null);

        // 获取根布局
        bgLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        // 获取标题文本
        titleView = (TextView) view.findViewById(R.id.txt_title);
        // Every optional part starts hidden, so updateViews only has to make parts visible;
        // bottomImage is the one view it hides.
        titleView.setVisibility(View.GONE);
        // 获取信息文本
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        // 获取输入内容文本
        inputView = (EditText) view.findViewById(R.id.edittxt_result);
        inputView.setVisibility(View.GONE);
        // 获取自定义布局容器
        groupLayout = (LinearLayout) view.findViewById(R.id.dialog_Group);
        groupLayout.setVisibility(View.GONE);
        // 获取底部分割线
        bottomImage = (ImageView) view.findViewById(R.id.dialog_marBottom);
        // 获取消极按钮
        negativeButton = (Button) view.findViewById(R.id.btn_neg);
        negativeButton.setVisibility(View.GONE);
        // 获取积极按钮
        positiveButton = (Button) view.findViewById(R.id.btn_pos);
        positiveButton.setVisibility(View.GONE);
        // 获取左右分割线
        lineImage = (ImageView) view.findViewById(R.id.img_line);
        lineImage.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.customdialogstyle);
        dialog.setContentView(view);
        // 设置Dialog宽高
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * 设置标题
     * 
     * @param title 标题文字，为空串时显示默认标题
     */
    public AlertDialogBuilder setTitle(String title) {
        hasTitle = true;
        // Only the empty string gets the placeholder title; any other value, including null, goes
        // straight to the view.
        if ("".equals(title)) {
            titleView.setText("标题");
        } else {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * 设置自定义内容布局
     * 
     * @param view 自定义内容，为null时不显示
     */
    public AlertDialogBuilder setCustomView(View view) {
        hasCustomView = true;
        // A null view turns the flag back off even after an earlier non-null call, but views
        // already added stay in the container; each non-null call adds another child rather than
        // replacing the last one.
        if (view == null) {
            hasCustomView = false;
        } else {
            groupLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        return this;
    }

    /**
     * 积极按钮
     * 
     * @param text 按钮文字
     * @param onPositiveButton 按钮点击事件
     */
    public AlertDialogBuilder setPositiveButton(String text, final View.OnClickListener onPositiveButton) {
        hasPositive = true;

        // An empty label falls back to the default confirm text.
        if ("".equals(text)) {
            positiveButton.setText("确定");
        } else {
            positiveButton.setText(text);
        }

        // The wrapper runs the caller's listener and then dismisses, so the caller does not need
        // to dismiss the dialog itself.
        positiveButton.setOnClickListener(new AlertPositiveListener(this, onPositiveButton));
        return this;
    }

    /**
     * 消极按钮
     * 
     * @param text 按钮文字
     * @param onNegativeButton 按钮点击事件
     */
    public AlertDialogBuilder setNegativeButton(String text, final View.OnClickListener onNegativeButton) {
        hasNegative = true;
        // Same rule as the positive button: an empty label falls back to the default cancel text.
        if ("".equals(text)) {
            negativeButton.setText("取消");
        } else {
            negativeButton.setText(text);
        }
        negativeButton.setOnClickListener(new AlertNegativeListener(this, onNegativeButton));
        return this;
    }

    /**
     * 根据标志位进行控件的分配
     */
    private void updateViews() {
        // 未选择任何类型的话，默认为提示框
        if (!hasTitle && !hasMessage) {
            // With neither title nor message flagged, the title slot shows the generic prompt text
            // so the dialog still has a heading.
            titleView.setText("提示");
            titleView.setVisibility(View.VISIBLE);
        }
        if (hasTitle) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (hasInput) {
            inputView.setVisibility(View.VISIBLE);
        }
        if (hasMessage) {
            messageView.setVisibility(View.VISIBLE);
        }
        // A custom view takes the place of the bottom spacer image, which is hidden only in this
        // case.
        if (hasCustomView) {
            groupLayout.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.GONE);
        }
        // With no button configured, the positive button becomes a single OK button whose click
        // only dismisses.
        if (!hasPositive && !hasNegative) {
            positiveButton.setText("确定");
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.customdialog_one_btn_bg);
            positiveButton.setOnClickListener(new AlertDismissListener(this));
        }

        // Two buttons get left and right backgrounds plus the vertical divider; a single button of
        // either kind gets the one-button background and no divider.
        if (hasPositive && hasNegative) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.customdialog_right_btn_bg);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(R.drawable.customdialog_left_btn_bg);
            lineImage.setVisibility(View.VISIBLE);
        }

        if (hasPositive && !hasNegative) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.customdialog_one_btn_bg);
        }

        if (!hasPositive && hasNegative) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(R.drawable.customdialog_one_btn_bg);
        }
    }

    public void show() {
        // The flags are applied on every call, so show() can follow further setters; parts that
        // were made visible stay visible.
        updateViews();
        dialog.show();
    }
}
