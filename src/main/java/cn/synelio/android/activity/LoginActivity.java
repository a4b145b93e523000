/*
 * Drives a login screen with two switchable modes, account-and-password and phone-plus-SMS-code,
 * plus WeChat login, registration and forgotten-password navigation. initView binds the header
 * views, and initLoginLayout then inflates both mode layouts once. setViewEnable swaps which
 * layout sits in llLogin and records the tab in currentTV, which loginById reads to pick the
 * request. Each form is checked locally and a progress dialog is shown; the POST callbacks dismiss
 * it and hand a successful response to authSuccessful. A successful code request starts a Timer
 * whose ticks pass through handler to run a 60-second countdown on the button until it is enabled
 * again.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.util.WechatLogin;
import cn.synelio.android.view.CleanableEditText;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录界面
 *
 */
public class LoginActivity extends AuthActivity implements View.OnClickListener {

    private TextView tvNormal, tvSMSCode;
    private TextView tvIndicator1, tvIndicator2;
    private LinearLayout llLogin;
    private CleanableEditText edtUserName, edtPassword, edtPhoneNum;
    CleanableEditText edtCode;
    private Button btnRegister, btnForget, btnLogin;
    Button btnGetCode;
    private LinearLayout llWeiXin;
    /**
     * Set only by setViewEnable, to tvNormal or tvSMSCode. loginById switches on its id, so it has
     * to be set before the login button is used, and initLoginLayout does that.
     */
    private TextView currentTV;

    /**
     * Snapshots of the input fields, taken in onClick and loginById. The request methods build
     * their form fields from these copies, so the copies must be filled before those methods run.
     */
    private String phoneNum, password, code, userName;
    private int currentId;

    private View loginPhoneNum, loginSMSCode;
    ProgressDialog loadingDialog, vcodeDialog;
    private WechatLogin mWechatLogin;
    private Timer timer;
    /**
     * Seconds left in the code countdown. handler decrements it once per tick and puts it back to
     * 60 when it reaches zero.
     */
    int timeCountDown = 60;
    // 验证码倒计时，每秒更新一次按钮文字
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: the first tick turns 60 into 59 and shows the re-get text followed by
            // "59s". The sixtieth tick reaches 0, so the button is enabled, its plain text is
            // restored, the counter is reset and the timer is stopped.
            timeCountDown--;
            if (timeCountDown == 0) {
                btnGetCode.setEnabled(true);
                btnGetCode.setText(R.string.reget_sms_code);
                timeCountDown = 60;
                timerStop();
            } else {
                String getStr = getString(R.string.reget_sms_code) + String.valueOf(timeCountDown) + "s";
                SpannableString sp = new SpannableString(getStr);
                // Characters 0 to 4 get the pressed style. The remainder, which ends with the
                // seconds count, gets the normal style.
                sp.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonPressedStyle),
                        0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonNormalStyle),
                        4, getStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnGetCode.setText(sp, TextView.BufferType.SPANNABLE);
            }
        }
    };
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewById(R.layout.activity_login);
        initView();
    }

    @Override
    public String title() {
        return getString(R.string.login);
    }

    /**
     * 初始化视图
     */
    public void initView() {
        tvNormal = (TextView) contentView.findViewById(R.id.login_tv_normal);
        tvSMSCode = (TextView) contentView.findViewById(R.id.login_tv_sms_code);
        tvIndicator1 = (TextView) contentView.findViewById(R.id.login_tv_indicator1);
        tvIndicator2 = (TextView) contentView.findViewById(R.id.login_tv_indicator2);
        llWeiXin = (LinearLayout) contentView.findViewById(R.id.login_ll_use_weixin);
        llLogin = (LinearLayout) contentView.findViewById(R.id.login_ll_login);
        btnRegister = (Button) contentView.findViewById(R.id.login_btn_register);
        btnForget = (Button) contentView.findViewById(R.id.login_btn_forget);
        btnLogin = (Button) contentView.findViewById(R.id.login_btn_login);
        // Both dialogs are built once here and are only shown or dismissed later. loadingDialog
        // covers the two login requests and vcodeDialog covers the code request.
        loadingDialog = DialogUtils.createProgressDialog(this, "正在登录，请稍后");
        vcodeDialog = DialogUtils.createProgressDialog(this, "正在发送验证码，请稍后");

        // Every click lands in onClick, which dispatches on the view id. That includes btnGetCode,
        // whose listener is set in initLoginLayout.
        tvNormal.setOnClickListener(this);
        tvSMSCode.setOnClickListener(this);
        llWeiXin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForget.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        initLoginLayout();
    }

    private void initLoginLayout() {
        LayoutInflater inflater = getLayoutInflater();
        // Both mode layouts are inflated once with no parent and kept. Text typed in one mode
        // therefore survives switching to the other mode and back.
        loginPhoneNum = inflater.inflate(R.layout.login_phonenum, null, false);
        loginSMSCode = inflater.inflate(R.layout.login_sms_code, null, false);
        edtUserName = (CleanableEditText) loginPhoneNum.findViewById(R.id.login_normal_edt_name);
        edtPassword = (CleanableEditText) loginPhoneNum.findViewById(R.id.login_normal_edt_pwd);
        edtPhoneNum = (CleanableEditText) loginSMSCode.findViewById(R.id.login_vcode_edt_name);
        edtCode = (CleanableEditText) loginSMSCode.findViewById(R.id.login_vcode_edt_code);
        btnGetCode = (Button) loginSMSCode.findViewById(R.id.login_vcode_btn_getcode);
        btnGetCode.setOnClickListener(this);

        // Starts in password mode. This also sets currentTV, which loginById needs.
        setViewEnable((short) 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_tv_normal:
                setViewEnable((short) 1);
                break;
            case R.id.login_tv_sms_code:
                setViewEnable((short) 2);
                break;
            case R.id.login_btn_register:   // 注册
                goRegist();
                break;
            case R.id.login_btn_forget: // 忘记密码
                goSMSCode(this, "forgotPassword");
                break;
            case R.id.login_btn_login:  //  登录
                loginById();
                break;
            case R.id.login_ll_use_weixin:   //  微信登录
                // The WechatLogin is created on the first tap and reused afterwards. Its callback
                // treats a null error as success and passes userInfo to authSuccessful.
                if (mWechatLogin == null) {
                    mWechatLogin = new WechatLogin(this, new WechatLogin.WechatLoginListener() {
                        @Override
                        public void completion(String userInfo, String error) {
                            if (error == null) {
                                LogUtils.info("============== 微信登录成功 ==============");
                                authSuccessful(userInfo);
                            } else {
                                TipsToast.showMessage(mContext, "微信登录失败");
                            }
                        }
                    });
                }
                mWechatLogin.login();
                break;
            case R.id.login_vcode_btn_getcode: // 手机验证码
                // The same empty and format checks as the SMS login run before vcodeDialog is
                // shown, so a rejected number never opens a dialog that only the request callback
                // dismisses.
                phoneNum = edtPhoneNum.getText().toString();
                if (TextUtils.isEmpty(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {    //  可以发送获取验证码
                    vcodeDialog.show();
                    sendCode();
                }
                break;
            case R.id.title_btn_left:
                stackManager.finishActivity(this);
                break;
        }
    }


    /**
     * 登录方法。
     */
    private void loginById() {
        // Chooses the mode from the currently shown tab, not from which fields contain text.
        currentId = currentTV.getId();
        switch (currentId) {
            case R.id.login_tv_normal: // 正常登录
                userName = edtUserName.getText().toString();
                password = edtPassword.getText().toString();
                // The account name must itself be a mobile number; this mode rejects anything
                // AppUtils.isMobileNumber does not accept.
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    TipsToast.showMessage(mContext, "账号或密码不能为空");
                } else if (!AppUtils.isMobileNumber(userName)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
//                    登录加载动画
                    loadingDialog.show();
                    loginWithPassword();
                }
                break;
            case R.id.login_tv_sms_code: // 手机动态短信验证登录
                phoneNum = edtPhoneNum.getText().toString();
                code = edtCode.getText().toString();
                if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(code)) {
                    TipsToast.showMessage(mContext, "手机号码或验证码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
//                    登录加载动画
                    loadingDialog.show();
                    loginWithSMSCode();
                }
                break;
        }
    }

    // 基础登录部分
    private void loginWithPassword() {
        // Posts phonenum and password as form fields to the login URL. Both callbacks dismiss
        // loadingDialog first, so the dialog closes whether the request fails or succeeds. Only
        // success reaches authSuccessful and logs the "Log_in" event.
        g params = new g();
        httpClient.addFormField(params, "phonenum", userName);
        httpClient.addFormField(params, "password", password);
        httpClient.post(ApiUrls.loginUrl(), params, new d<String>() {
            @Override
            public void onFailure(b error, String message) {
                loadingDialog.dismiss();
                LogUtils.error("登录失败信息：" + message);
                TipsToast.showNetworkError(LoginActivity.this);
            }

            @Override
            public void onSuccess(e<String> responseInfo) {
                loadingDialog.dismiss();
                LogUtils.info("登录信息: " + responseInfo.a);
                authSuccessful(responseInfo.a);
                AppUtils.onEvent(mContext, "Log_in");
            }
        });
    }

    // 手机验证码登录
    private void loginWithSMSCode() {
        // Same flow as loginWithPassword, but posts phonenum and code to the code-login URL and
        // logs "SMS_Log_in" on success.
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        httpClient.addFormField(params, "code", code);
        httpClient.post(ApiUrls.vloginUrl(), params, new d<String>() {
            @Override
            public void onFailure(b error, String message) {
                loadingDialog.dismiss();
                LogUtils.error("登录失败信息：" + message);
                TipsToast.showNetworkError(mContext);
            }

            @Override
            public void onSuccess(e<String> responseInfo) {
                loadingDialog.dismiss();
                LogUtils.info("验证成功信息: " + responseInfo.a);
                authSuccessful(responseInfo.a);
                AppUtils.onEvent(mContext, "SMS_Log_in");
            }
        });
    }

    /**
     * Opens SMSCodeActivity with the given string as the intent action; the forgot-password button
     * passes "forgotPassword".
     */
    private void goSMSCode(Context context, String action) {
        Intent intent = new Intent(context, SMSCodeActivity.class);
        intent.setAction(action);
        context.startActivity(intent);
    }

    /**
     * Index 1 selects password mode and 2 selects SMS mode; any other value changes nothing. Each
     * case recolours the tabs, shows the matching indicator, swaps the form and focuses its first
     * field.
     */
    private void setViewEnable(short index) {
        switch (index) {
            case 1:
                tvNormal.setTextColor(getResources().getColor(R.color.btn_text_color));
                tvSMSCode.setTextColor(getResources().getColor(R.color.btn_text_color2));
                tvIndicator1.setVisibility(View.VISIBLE);
                tvIndicator2.setVisibility(View.INVISIBLE);

                // llLogin is cleared before adding because each inflated layout can have only one
                // parent, and adding it while it is still attached would throw.
                llLogin.removeAllViews();
                llLogin.addView(loginPhoneNum);
                edtUserName.requestFocus();
                currentTV = tvNormal;
                // Also logs a click event, so the initial call from initLoginLayout counts as a
                // "click_Login" too.
                AppUtils.onEvent(mContext, "click_Login");
                break;
            case 2:
                tvNormal.setTextColor(getResources().getColor(R.color.btn_text_color2));
                tvSMSCode.setTextColor(getResources().getColor(R.color.btn_text_color));
                tvIndicator1.setVisibility(View.INVISIBLE);
                tvIndicator2.setVisibility(View.VISIBLE);

                llLogin.removeAllViews();
                llLogin.addView(loginSMSCode);
                edtPhoneNum.requestFocus();
                currentTV = tvSMSCode;
                AppUtils.onEvent(mContext, "click_SMS_Login");
                break;
        }
    }


    private void goRegist(){
        // Opens RegistActivity and logs "click_Regist".
        AppUtils.start(this, RegistActivity.class);
        AppUtils.onEvent(this, "click_Regist");
    }


    /**
     * 获取验证码
     */
    private void sendCode() {
        // Posts only phonenum to the code URL. The caller has already validated the number and
        // shown vcodeDialog, which both callbacks dismiss.
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        httpClient.post(ApiUrls.vcodeUrl(), params, new d<String>() {
            @Override
            public void onFailure(b error, String message) {
                vcodeDialog.dismiss();
                LogUtils.error("验证码发送失败信息：" + message);
                TipsToast.showNetworkError(mContext);
            }

            @Override
            public void onSuccess(e<String> responseInfo) {
                vcodeDialog.dismiss();
                LogUtils.info("获取验证码: " + responseInfo.a);
                try {
                    JSONObject obj = new JSONObject(responseInfo.a);
                    // The response must contain both "success" and "message". If either is
                    // missing, a JSONException skips the countdown, the button stays enabled and
                    // a failure message is shown.
                    boolean success = obj.getBoolean("success");
                    String msg = obj.getString("message");
                    if (success) {   // 可以发送验证码
                        TipsToast.showMessage(mContext, msg + "，请您留意短信或来电");
                        edtCode.setFocusable(true);
                        edtCode.requestFocus();
                        // The button stays disabled from here until the countdown reaches zero, so
                        // this button cannot start a second timer while one is running.
                        btnGetCode.setEnabled(false);
                        timerStart();
                    } else {    //  发送验证码失败
                        TipsToast.showMessage(mContext, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    TipsToast.showMessage(mContext, "验证码发送失败");
                }
            }
        });
    }

    final void timerStart() {
        // Schedules a tick after one second and then every second. Each tick only posts a message
        // to handler, which does the UI work.
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }

    final void timerStop() {
        // Cancels and clears both objects. The null checks let it be called when no countdown is
        // running, as onDestroy does.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket each visible period with the same page
        // label.
        AppUtils.onPageStart("登录页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.onPageEnd("登录页面");

    }

    @Override
    protected void onDestroy() {
        // 离开界面时停止验证码倒计时
        timerStop();
        super.onDestroy();
    }


}
