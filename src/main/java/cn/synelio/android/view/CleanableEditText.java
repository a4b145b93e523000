/*
 * Shows a clear icon at the right end of the field only while the field has focus and holds text,
 * and empties the field when a touch is released on that icon. The focus and text callbacks run
 * the same visibility check, and touches on the icon are caught before the EditText handles them.
 */
package cn.synelio.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.synelio.android.R;

/**
 * 带清除图标的输入框：有焦点且有内容时右侧显示清除图标，点击清空内容
 */
public class CleanableEditText extends EditText {

	private Drawable mClearDrawable;

	public CleanableEditText(Context context) {
		super(context);
		init();
	}

	public CleanableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CleanableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 布局里设置了 drawableRight 时用它，否则用默认的清除图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.ic_clear_normal);
		}
		// Bounds must be set here because setCompoundDrawables draws with whatever bounds the
		// drawable already has.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// The other three slots are read back and passed through, so left, top and bottom
		// drawables from the layout are kept.
		setCompoundDrawables(drawables[0], drawables[1],
				visible ? mClearDrawable : null, drawables[3]);
	}

	private void updateClearIcon() {
		// The field is null until init runs, so a text or focus callback that comes during the
		// EditText constructor is skipped.
		if (mClearDrawable != null) {
			setClearIconVisible(hasFocus() && length() > 0);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release is checked, so a press on the icon still reaches the EditText first;
		// the icon counts as shown whenever the right slot is set.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// 点在清除图标上时清空内容
			boolean touched = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touched) {
				setText("");
				// Returning true consumes the release, so the EditText does not act on it as well.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
