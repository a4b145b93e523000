/*
 * Vertical LinearLayout with an icon above a label, both inflated from a layout resource; the
 * three setters pass straight through to those two views.
 */
package cn.synelio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.synelio.android.R;

/**
 * 底部栏按钮：上面图标，下面文字
 */
public class ImageTextView extends LinearLayout {

	private ImageView imageView;
	private TextView textView;

	public ImageTextView(Context context) {
		super(context);
		initView(context);
	}

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		// Inflating with this as root adds the views as children here; without the tab_iv and
		// tab_tv ids the fields stay null and the setters throw.
		LayoutInflater.from(context).inflate(R.layout.image_textview_layout, this);
		imageView = (ImageView) findViewById(R.id.tab_iv);
		textView = (TextView) findViewById(R.id.tab_tv);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}
}
