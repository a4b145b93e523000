/*
 * Checks a phone number by SMS code for one of two flows picked by action: "forgotPassword" or
 * "bindPhoneNum". The action also chooses the title and the label of the submit button. The
 * get-code button posts the number to the general code endpoint and starts the same 60-tick
 * countdown as on signup. The submit button posts the number and code to the vlogin endpoint.
 * checkAuthInfo then stores the returned user JSON and either opens SetPasswordActivity or chains
 * into bingThirdAccount, which posts third-party account details taken from the launching intent.
 * loadingDialog stays shown across the verify and bind requests.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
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
import cn.synelio.android.util.AppState;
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
 * 验证码获取页面
 * <ul>
 * <li>忘记密码</li>
 * <li>绑定手机号</li>
 * </ul>
 */
public class SMSCodeActivity extends AuthActivity implements View.OnClickListener {
    private Button btnSubmit;

    /**
     * This activity is the context for the toasts and the text-appearance spans built below.
     */
    Context mContext = this;
    private CleanableEditText edtUserName;
    CleanableEditText edtCode;
    Button btnGetCode;

    private String phoneNum;
    private String code;
    ProgressDialog vcodeDialog;
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewById(R.layout.activity_sms_code);

        initView();
    }

    @Override
    public String title() {
        // Any action other than the two known values gives an empty title.
        if ("forgotPassword".equals(action)) {
            return getString(R.string.forget_password);
        } else if ("bindPhoneNum".equals(action)) {
            return getString(R.string.bind_phonenum);
        } else {
            return "";
        }
    }

    public void initView() {
        edtUserName = (CleanableEditText) findViewById(R.id.vcode_edt_name);
        edtCode = (CleanableEditText) findViewById(R.id.vcode_edt_code);
        btnGetCode = (Button) findViewById(R.id.vcode_btn_getcode);
        btnSubmit = (Button) findViewById(R.id.vcode_btn_submit);

        // For any other action the button keeps the label set in the layout.
        if ("forgotPassword".equals(action)) {
            btnSubmit.setText(R.string.next);
        } else if ("bindPhoneNum".equals(action)) {
            btnSubmit.setText(R.string.bind);
        }

        loadingDialog = DialogUtils.createProgressDialog(this, "正在验证，请稍后");
        vcodeDialog = DialogUtils.createProgressDialog(this, "正在发送验证码，请稍后");

        btnGetCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vcode_btn_getcode:
                phoneNum = edtUserName.getText().toString();
                if (TextUtils.isEmpty(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
                    vcodeDialog.show();
                    sendCode();
                }
                break;
            case R.id.vcode_btn_submit:
                phoneNum = edtUserName.getText().toString();
                code = edtCode.getText().toString();
                // Only the number and code are needed here; this screen has no password field.
                if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(code)) {
                    TipsToast.showMessage(mContext, "手机号码或验证码不能为空");
                } else if (!AppUtils.isMobileNumber(phoneNum)) {
                    TipsToast.showMessage(mContext, "手机号码格式不正确");
                } else {
                    loadingDialog.show();
                    submit();
                }
                break;
            case R.id.title_btn_left:
                stackManager.finishActivity(this);
                break;
            default:
                break;
        }
    }

    /** 提交手机号和验证码进行验证 */
    private void submit() {
        // Posts the number and code to the vlogin endpoint; the reply is handled by checkAuthInfo.
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        httpClient.addFormField(params, "code", code);

        String url = ApiUrls.vloginUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                LogUtils.info("验证成功信息: " + responseInfo.a);
                checkAuthInfo(responseInfo);
            }

            @Override
            public void onFailure(b error, String msg) {
                // On network failure the dialog is dismissed and the error is logged.
                loadingDialog.dismiss();
                LogUtils.error("验证失败信息：" + msg);
            }
        });
    }

    /**
     * 验证授权返回信息
     */
    public boolean checkAuthInfo(e<String> responseInfo) {
        // The reply must have "success" and "message"; a missing key or bad JSON lands in the
        // catch, which dismisses the dialog and returns false.
        try {
            JSONObject json = new JSONObject(responseInfo.a);
            boolean success = json.getBoolean("success");
            String message = json.getString("message");

            // The server message is shown before success is checked, so the user sees it in both
            // outcomes.
            TipsToast.showMessage(this, message);

            if (success) {
                String userJson = json.getString("result");
                // The user JSON is stored before either follow-up step, so SetPasswordActivity and
                // the bind request both run after it is saved.
                AppSettings.getInstance().setUserJson(userJson);
                // 忘记密码，跳转到设置密码页面
                if ("forgotPassword".equals(action)) {
                    // No further request follows in the forgot-password flow, so the dialog is
                    // dismissed here.
                    loadingDialog.dismiss();
                    TipsToast.showMessage(mContext, "验证成功");
                    AppUtils.start(this, SetPasswordActivity.class);
                }
                // 绑定第三方账号
                else if ("bindPhoneNum".equals(action)) {
                    // The dialog stays shown; both callbacks in bingThirdAccount dismiss it.
                    bingThirdAccount();
                }
                // Returns true once the user JSON is stored, whatever the action is.
                return true;
            } else {
                loadingDialog.dismiss();
                return false;
            }

        } catch (JSONException e) {
            loadingDialog.dismiss();
            return false;
        }
    }

    /**
     * 绑定第三方账号
     */
    private void bingThirdAccount() {
        g params = new g();
        // All four values come from the launching intent. The extra "params[openid]" is sent under
        // the key "params[app_openid]", while unionid and nickname keep their own key names.
        httpClient.addFormField(params, "platform", intent.getStringExtra("platform"));
        httpClient.addFormField(params, "params[app_openid]", intent.getStringExtra("params[openid]"));
        httpClient.addFormField(params, "params[unionid]", intent.getStringExtra("params[unionid]"));
        httpClient.addFormField(params, "params[nickname]", intent.getStringExtra("params[nickname]"));

        String url = ApiUrls.bindThirdPartyUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                LogUtils.info("第三方账号绑定成功信息: " + responseInfo.a);
                loadingDialog.dismiss();

                // The auth screens are closed before the reply is parsed, so the stack closes even
                // if the reply is not valid JSON.
                stackManager.finishAuthActivities();
                // needsRefresh is set on the shared AppState after a successful bind.
                AppState.getInstance().needsRefresh = true;
                try {
                    JSONObject json = new JSONObject(responseInfo.a);
                    String message = json.getString("message");
                    TipsToast.showMessage(mContext, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(b error, String msg) {
                loadingDialog.dismiss();
                LogUtils.error("第三方账号绑定失败信息：" + msg);
                // A failed bind also closes the auth screens, after dismissing the dialog and
                // logging the error.
                stackManager.finishAuthActivities();
            }
        });
    }

    /**
     * Unlike signup, this posts to the general code endpoint; the reply must carry "success" and
     * "message".
     */
    private void sendCode() {
        g params = new g();
        httpClient.addFormField(params, "phonenum", phoneNum);
        String url = ApiUrls.vcodeUrl();
        httpClient.post(url, params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                vcodeDialog.dismiss();
                LogUtils.info("获取验证码: " + responseInfo.a);
                try {
                    JSONObject json = new JSONObject(responseInfo.a);
                    boolean success = json.getBoolean("success");
                    String message = json.getString("message");

                    if (success) {
                        // On success the server message gets a suffix asking the user to watch for
                        // an SMS or a call.
                        TipsToast.showMessage(mContext, message + "，请您留意短信或来电");
                        edtCode.setFocusable(true);
                        edtCode.requestFocus();

                        // Disabling the button blocks repeat requests until the countdown reaches
                        // zero.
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
     * Ticks left in the current countdown; it is reset to 60 at the end so each countdown starts
     * full.
     */
    int timeCountDown = 60;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Example: the first tick shows the label plus "59s". After 60 ticks the count hits 0,
            // the button gets its plain label back and is enabled, and the timer stops.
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
                // The first four characters get the pressed style and the rest, from index 4, gets
                // the normal style.
                styledText.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonPressedStyle), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new TextAppearanceSpan(mContext, R.style.GetCodeButtonNormalStyle), 4, timeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnGetCode.setText(styledText, TextView.BufferType.SPANNABLE);
            }
        }

    };

    /** 启动倒计时定时器，每秒一次 */
    final void timerStart() {
        // A fresh Timer is created on each start; the countdown's end or onDestroy calls timerStop.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // Scheduled with a 1000 ms delay and a 1000 ms period, so one tick comes each second.
        timer.schedule(timerTask, 1000, 1000);

    }

    /** 停止定时器 */
    final void timerStop() {
        // Both fields are checked for null because timerStop also runs from onDestroy when no
        // countdown was started.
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
        
        // This page start pairs with the onPageEnd call in onPause under the same name.
        AppUtils.onPageStart("验证码页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        
        AppUtils.onPageEnd("验证码页面");
    }

    @Override
    protected void onDestroy() {
        // 离开界面时停止验证码倒计时
        timerStop();
        // Stopping the timer before super.onDestroy keeps ticks from arriving for a screen that is
        // being torn down.
        super.onDestroy();
    }
}
