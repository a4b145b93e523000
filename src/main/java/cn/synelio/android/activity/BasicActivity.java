/*
 * Base activity that builds a common frame: a title bar, plus a container that holds each
 * subclass's content view. Subclasses shape it by overriding title, getContentView, hideBackButton
 * and onBackClick, or by calling setContentViewById after super.onCreate. It sends the hardware
 * back key through onBackClick after hiding the keyboard, and forwards resume and pause to
 * AppUtils and JPushInterface. Activity results are passed to a handler looked up by request code.
 */
package cn.synelio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;
import cn.synelio.android.HttpClient;
import cn.synelio.android.R;
import cn.synelio.android.util.ActivityStackManager;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.view.TitleBarView;

import com.umeng.socialize.controller.a_2;
import com.umeng.socialize.sso.w;

abstract public class BasicActivity extends FragmentActivity {

	public Context mContext;
	/**
	 * Assigned when the class loads, so it stays null if this class loads before
	 * HttpClient.getInstance(Context) has run.
	 */
	public static HttpClient httpClient = HttpClient.getInstance();

	public ActivityStackManager stackManager = ActivityStackManager
			.getInstance();

	public Intent intent;
	public String action;
	public Object userInfo;

	public LinearLayout llContainer;
	public View contentView;
	public TitleBarView titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		this.mContext = getApplicationContext();
		this.intent = getIntent();
		this.action = intent.getAction();

		titleBar = (TitleBarView) this.findViewById(R.id.base_title_bar);
		llContainer = (LinearLayout) findViewById(R.id.base_ll_container);
		// getContentView is called inside this onCreate, before a subclass's own onCreate code
		// after super runs. Returning null leaves the container empty.
		contentView = getContentView();
		if (contentView != null) {
			llContainer.addView(contentView);
		}
		
		// The title and back button are set up after the content view, so overrides of title and
		// hideBackButton can read state set up by getContentView.
		titleBar.setTitleBarCenterTitle(title());

		if (!hideBackButton()) {
			titleBar.setTitleBarLeftBtnOnclickListener(R.drawable.ic_back,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							onBackClick();
						}

					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppUtils.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AppUtils.onPause(this);
		JPushInterface.onPause(this);
	}

	public String title() {
		return "";
	}
	
	public View getContentView() {
		return null;
	}

	/**
	 * Call this only after onCreate has set llContainer, and not together with a non-null
	 * getContentView, or the container ends up holding two views.
	 */
	public void setContentViewById(int layoutResId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(layoutResId, null);
		llContainer.addView(contentView);
	}

	public boolean hideBackButton() {
		return false;
	}

	public void onBackClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back is always consumed here, so the activity closes only through onBackClick, which
		// subclasses such as AuthActivity override.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			consumed = true;

			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive() && this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			this.onBackClick();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		/** 使用SSO授权必须添加如下代码 */
		a_2 mController = a_2.a("com.umeng.login");
		// The result is forwarded only when the lookup by requestCode returns a handler; results
		// for other request codes get no further handling here.
		w ssoHandler = mController.a().a(requestCode);
		
		if (ssoHandler != null) {
			ssoHandler.a(requestCode, resultCode, data);
		}
	}
}
