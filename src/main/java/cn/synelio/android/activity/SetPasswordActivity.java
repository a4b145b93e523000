/*
 * Lets a user enter a new password twice, checks the two entries locally and, when they pass,
 * posts both to the set-password endpoint through the inherited httpClient. A successful reply is
 * logged, and its t.a value is passed to authSuccessful from AuthActivity. A failure is logged and
 * reported with a network-error toast. onResume and onPause open and close page tracking under the
 * same page name.
 */
package cn.synelio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.view.CleanableEditText;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;

public class SetPasswordActivity extends AuthActivity implements View.OnClickListener {

	private CleanableEditText editPassword;
	private CleanableEditText editRePassword;
	private String password;
	private String repassword;

	private Button btnSetPassword;

	Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewById(R.layout.activity_set_password);
		initView();
	}

	@Override
	public String title() {
		return getString(R.string.reset_password);
	}

	public void initView() {
		editPassword = (CleanableEditText) findViewById(R.id.set_edt_pwd);
		editRePassword = (CleanableEditText) findViewById(R.id.set_edt_repwd);
		btnSetPassword = (Button) findViewById(R.id.set_btn_submit);
		btnSetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			stackManager.finishActivity(this);
			break;

		case R.id.set_btn_submit:

			// The text is copied into fields here because resetPassword reads password and
			// repassword rather than the views, so both must be set before it runs.
			password = editPassword.getText().toString();
			repassword = editRePassword.getText().toString();

			// Emptiness is checked before equality, so a single blank field always gets the empty
			// message. For example, "abc" and "abd" pass this check but fail the next one, and no
			// request is sent.
			if (TextUtils.isEmpty(password) || TextUtils.isEmpty(repassword)) {
				TipsToast.showMessage(mContext, "两个密码都不能为空");
				break;
			} else if (!password.equals(repassword)) {
				TipsToast.showMessage(mContext, "两次输入的密码不一致");
				break;
			} else {
				resetPassword();
				break;
			}
		}
	}

	/**
	 * 重设密码
	 */
	private void resetPassword() {
		g params = new g();
		httpClient.addFormField(params, "password", password);
		httpClient.addFormField(params, "password2", repassword);
		httpClient.post(ApiUrls.setPasswordUrl(), params, new d<String>()
		{

			@Override
			public void onFailure(b error, String msg)
			{
				LogUtils.error("重设密码失败信息：" + msg);
				TipsToast.showNetworkError(mContext);
			}

			@Override
			public void onSuccess(e<String> t) {
				LogUtils.info("设置密码: " + t.a);
				authSuccessful(t.a);
			}
		});
	}

	private void goStateActivity() {
		Intent intent = new Intent(this, StateActivity.class);
		intent.putExtra("state", "reset_password");
		startActivity(intent);

	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("重设密码页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("重设密码页面");
	}

}
