/*
 * Registers a new account by phone number in two server steps. The get-code button checks the
 * number and posts it to the signup code endpoint. On success the button is disabled, and a Timer
 * ticks once a second through a Handler so that the countdown on its label is drawn on the UI
 * thread. The register button checks all three fields and posts the number and code to the signup
 * endpoint. It then stores the returned user JSON in AppSettings, posts the password to the
 * set-password endpoint and passes that reply to authSuccessful. registDialog stays shown across
 * both requests until the second returns or either one fails.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.view.CleanableEditText;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册页面
 */
public class RegistActivity extends AuthActivity implements View.OnClickListener {
    private Button btnRegist;
    private Button btnLogin;

    private CleanableEditText edtUserName;
    CleanableEditText edtCode;
    Button btnGetCode;
    private CleanableEditText edtPassword;

    /**
     * These are read from the text fields at click time and used later by the request methods, so
     * a request sends the values as they were when the button was pressed, not later edits.
     */
    private String phoneNum;
    private String code;
    private String password;

    /**
     * vcodeDialog covers the code request only; registDialog covers both the signup request and
     * the set-password request that follows it.
     */
    ProgressDialog vcodeDialog;
    ProgressDialog registDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewById(R.layout.activity_regist);
        // mContext is set before initView, so every toast and text span built later uses this
        // activity as its context.
        mContext = this;
        initView();
    }

    @Override
    public String title() {
        return getString(R.string.phonenum_register);
    }


    public void initView() {
        edtUserName = (CleanableEditText) findViewById(R.id.regist_edt_name);
        edtCode = (CleanableEditText) findViewById(R.id.regist_edt_code);
        edtPassword = (CleanableEditText) findViewById(R.id.regist_edt_pwd);
        btnGetCode = (Button) findViewById(R.id.regist_btn_getcode);
        btnLogin = (Button) findViewById(R.id.regist_btn_login);
        btnRegist = (Button) findViewById(R.id.regist_btn_regist);

        // Both dialogs are built once here and then reused by show and dismiss on every request.
        registDialog = DialogUtils.createProgressDialog(this, "正在注册，请稍后");
        vcodeDialog = DialogUtils.createProgressDialog(this, "正在发送验证码，请稍后");

        btnGetCode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_btn_getcode:
                phoneNum = edtUserName.getText().toString();
                // Emptiness is checked before format, so a blank field gets its own message
                // instead of the format error.
                if (TextUtils.isEmpty(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
                    // The dialog is shown before the request starts; both callbacks in sendCode
                    // dismiss it.
                    vcodeDialog.show();
                    sendCode();
                }
                break;
            case R.id.regist_btn_login:
                AppUtils.start(this, LoginActivity.class);
                AppUtils.onEvent(this, "click_Login");
                break;
            case R.id.regist_btn_regist:
                code = edtCode.getText().toString();
                phoneNum = edtUserName.getText().toString();
                password = edtPassword.getText().toString();
                // All three fields must be non-empty; the password gets no format or length check
                // here.
                if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
                    TipsToast.showMessage(mContext, "手机号码、验证码或密码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
                    registDialog.show();
                    regist();
                }
                break;
            // The left title button closes this screen through stackManager.
            case R.id.title_btn_left:
                stackManager.finishActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * 调用 注册接口
     */
    private void regist() {
        // Only the number and code go to signup; the password stays in its field until setPassword
        // sends it after signup succeeds.
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        httpClient.addFormField(params, "code", code);

        String url = ApiUrls.signupUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                LogUtils.info("注册信息: " + responseInfo.a);
                // The dialog is not dismissed here, because parseResponseInfo may chain straight
                // into setPassword while it is still showing.
                parseResponseInfo(responseInfo);
            }

            @Override
            public void onFailure(b error, String msg) {
                registDialog.dismiss();
                TipsToast.showNetworkError(mContext);
                LogUtils.error("注册失败信息：" + msg);
            }
        });
    }

    /**
     * 注册成功后返回的json，需要设置密码，并将用户信息写入AppSettings
     */
    final void parseResponseInfo(e<String> responseInfo) {
        // The string in responseInfo.a must parse as JSON with a boolean "success"; a missing key
        // or bad JSON lands in the catch and is handled like success being false.
        try {
            JSONObject json = new JSONObject(responseInfo.a);
            boolean success = json.getBoolean("success");
            if (success) {
                String userJson = json.getString("result");
                // The user JSON is stored before the set-password request is sent, so it is
                // already in AppSettings when that call runs.
                AppSettings.getInstance().setUserJson(userJson);
                setPassword(userJson);
            } else {
                registDialog.dismiss();
                TipsToast.showMessage(mContext, "注册失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            registDialog.dismiss();
            TipsToast.showMessage(mContext, "注册失败");
        }
    }

    /**
     * 手机号码注册成功后，再设置密码
     */
    private void setPassword(String userJson) {
        g params = new g();
        // The same value goes in both password and password2, so the confirmation field always
        // matches.
        httpClient.addFormField(params, "password", password);
        httpClient.addFormField(params, "password2", password);
        String url = ApiUrls.setPasswordUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                // The dialog is dismissed first, then the raw reply string is handed to
                // authSuccessful.
                registDialog.dismiss();
                LogUtils.info("设置密码信息: " + responseInfo.a);

                authSuccessful(responseInfo.a);
            }

            @Override
            public void onFailure(b error, String msg) {
                registDialog.dismiss();
                TipsToast.showNetworkError(mContext);
                LogUtils.error("设置密码失败信息：" + msg);
            }
        });
    }

    /**
     * Posts the number to the signup code endpoint; the reply must carry boolean "success" and
     * string "message".
     */
    private void sendCode() {
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        String url = ApiUrls.vcodeForSignupUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                vcodeDialog.dismiss();
                LogUtils.info("获取验证码信息: " + responseInfo.a);
                try {
                    JSONObject json = new JSONObject(responseInfo.a);
                    boolean success = json.getBoolean("success");
                    // getString throws if "message" is missing, so a reply without it is treated
                    // like malformed JSON and a failure message is shown.
                    String message = json.getString("message");
                    if (success) {
                        TipsToast.showMessage(mContext, message + "，请您留意短信或来电");
                        // Focus moves to the code field so the user can type the code they were
                        // just sent.
                        edtCode.setFocusable(true);
                        edtCode.requestFocus();
                        // The button stays disabled until the handler counts down to zero and
                        // enables it again.
                        btnGetCode.setEnabled(false);
                        // 开始60秒倒计时
                        timerStart();
                    } else {
                        TipsToast.showMessage(mContext, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    TipsToast.showMessage(mContext, "验证码发送失败");
                }
            }

            @Override
            public void onFailure(b error, String msg) {
                vcodeDialog.dismiss();
                LogUtils.error("验证码发送失败信息：" + msg);
                TipsToast.showNetworkError(mContext);
            }
        });
    }

    /**
     * **************************计时器****************************
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Ticks left in the current countdown; it is 60 at rest and is reset to 60 when a countdown
     * ends, so the next one starts full.
     */
    int timeCountDown = 60;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Example: the first tick takes 60 to 59 and shows the label plus "59s". The sixtieth
            // tick reaches 0, which restores the plain label and enables the button, about 60
            // seconds after the start.
            timeCountDown--;
            if (timeCountDown == 0) {
                btnGetCode.setEnabled(true);
                btnGetCode.setText(R.string.reget_sms_code);
                timeCountDown = 60;
                // 倒计时结束，停止定时器
                timerStop();
            } else {
                String timeStr = getString(R.string.reget_sms_code) + String.valueOf(timeCountDown) + "s";
                SpannableString styledText = new SpannableString(timeStr);
                // Characters 0 to 3 take the pressed style, and everything from index 4 to the
                // end, including the number and "s", takes the normal style.
                styledText.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonPressedStyle), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonNormalStyle), 4, timeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnGetCode.setText(styledText, TextView.BufferType.SPANNABLE);
            }
        }

    };

    /** 启动倒计时定时器，每秒一次 */
    final void timerStart() {
        // A new Timer is created on each start; timerStop clears the old one when the countdown
        // ends or the screen is destroyed.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // handleMessage does not check what, so every message counts as one tick.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // The first tick comes 1000 ms after scheduling and then one comes every 1000 ms.
        timer.schedule(timerTask, 1000, 1000);

    }

    /** 停止定时器 */
    final void timerStop() {
        // The null checks let timerStop run when no countdown is active, as happens in onDestroy.
        // Clearing the fields marks that nothing is running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 跳转到状态页面
     */
    private void goStateActivity() {
        // The phone number passed on is the username of the user stored in AppSettings, so this
        // depends on a stored user being present.
        Intent intent = new Intent(this, StateActivity.class);
        intent.putExtra("state", "regist");
        intent.putExtra("phoneNum", AppSettings.getInstance().getUser().getUsername());
        startActivity(intent);
    }

    @Override
    public void analyticsEvent() {
        // Records the "Sign_in" analytics event and logs that it was sent.
        AppUtils.onEvent(this, "Sign_in");
        LogUtils.info("统计注册成功事件");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart and onPageEnd use the same page name, so the two calls pair up.
        AppUtils.onPageStart("注册页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.onPageEnd("注册页面");
    }

    @Override
    protected void onDestroy() {
        // 离开界面时停止验证码倒计时
        timerStop();
        // The countdown is stopped first so the Timer thread posts no more ticks that would update
        // a destroyed screen's button.
        super.onDestroy();
    }

}
