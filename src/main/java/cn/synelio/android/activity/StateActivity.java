/*
 * Shows a result message and one button chosen by the state extra. "regist" fills the register
 * text with the phoneNum extra, and "reset_password" shows the password text with a login label.
 * title() reads the intent and state, and initView depends on both, so title() must run before
 * initView. Clicking the button opens LoginActivity only in the reset_password state, and in every
 * state it finishes this screen.
 */
package cn.synelio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.synelio.android.R;
import cn.synelio.android.util.AppUtils;

public class StateActivity extends BasicActivity implements View.OnClickListener {

	private TextView tvStateInfo;
	private Button btnSubmit;

	private Intent intent;
	private String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewById(R.layout.activity_state);
		initView();
	}

	@Override
	public String title() {
		intent = getIntent();
		state = intent.getStringExtra("state");
		if (state.equals("regist")) {
			return getString(R.string.register_success);
		} else if (state.equals("reset_password")) { 
			return getString(R.string.find_password);
		}
		// Any other state gets an empty title, and initView then leaves the text and button as the
		// layout defines them.
		return "";
	}

	public void initView() {
		tvStateInfo = (TextView) findViewById(R.id.state_tv_info);
		btnSubmit = (Button) findViewById(R.id.state_btn_submit);
		if (state.equals("regist")){
			String phoneNum = intent.getStringExtra("phoneNum");
			String registerInfo = String.format(getResources().getString(R.string.state_register), phoneNum);
			tvStateInfo.setText(registerInfo);
			btnSubmit.setText(R.string.state_goto_lookjobinfo);
		}else if (state.equals("reset_password")){
			tvStateInfo.setText(R.string.state_find_password);
			btnSubmit.setText(R.string.login);
		}
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (state.equals("reset_password")){
			AppUtils.start(this, LoginActivity.class);
		}
		finish();
	}

}
