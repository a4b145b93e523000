package cn.synelio.android.view.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import cn.synelio.android.R;

/**
 * Gives an activity the swipe back layout: created in onCreate, wrapped around the window content
 * in onPostCreate.
 */
public class SwipeBackActivityHelper {
	private Activity mActivity;

	private SwipeBackLayout mSwipeBackLayout;

	public SwipeBackActivityHelper(Activity activity) {
		mActivity = activity;
	}

	@SuppressWarnings("deprecation")
	public void onActivtyCreate() {
		// The window is see-through; the content carries the window background instead
		mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mActivity.getWindow().getDecorView().setBackgroundDrawable(null);
		// No root is given, so the root layout params of the XML are ignored. attachToActivity
		// later puts the layout into the decor view.
		mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(mActivity).inflate(
				R.layout.swipeback_layout, null);
	}

	/**
	 * Call this after onActivtyCreate and after the content view is set. It moves the decor's
	 * first child and needs the inflated layout.
	 */
	public void onPostCreate() {
		mSwipeBackLayout.attachToActivity(mActivity);
	}

	public View findViewById(int id) {
		// Before onActivtyCreate there is no layout, so lookups return null.
		if (mSwipeBackLayout != null) {
			return mSwipeBackLayout.findViewById(id);
		}
		return null;
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}
}
