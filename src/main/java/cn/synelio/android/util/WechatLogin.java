/*
 * Signs the user in with a WeChat account in two steps: login's authorization callback passes the
 * returned fields to tLogin, which posts them to ApiUrls.tLoginUrl(). A successful reply, or any
 * failure, reaches WechatLoginListener.completion with either the raw reply or an error text. Any
 * other reply opens SMSCodeActivity to bind a phone number, carrying the same account fields.
 */
package cn.synelio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.activity.SMSCodeActivity;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;
import com.umeng.socialize.controller.a_2;

import org.json.JSONObject;

import java.util.Map;

/**
 * 微信登录：微信授权后用第三方账号登录，未绑定手机号时跳转到绑定手机号页面
 */
public class WechatLogin {
    private static final String PLATFORM = a_2.PLATFORM_WECHAT;
    /**
     * 绑定手机号页面的请求码，页面回调在 MDDWebViewResponder 中处理
     */
    public static final int REQUEST_BIND_PHONENUM = 4360;

    private Context mContext;
    private WechatLoginListener mListener;

    public WechatLogin(Context context, WechatLoginListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public interface WechatLoginListener {
        public void completion(String userInfo, String error);
    }

    /**
     * 微信授权，成功后用微信账号登录
     */
    public void login() {
        a_2 mController = a_2.a("com.umeng.login");
        mController.authorize(mContext, PLATFORM, new a_2.AuthListener() {
            @Override
            public void onComplete(Map<String, String> info) {
                LogUtils.info("微信授权信息: " + info);
                tLogin(info);
            }

            @Override
            public void onError(String error) {
                LogUtils.error("微信授权失败信息：" + error);
                // The listener gets exactly one of userInfo or error; here userInfo is null.
                mListener.completion(null, error);
            }
        });
    }

    /**
     * 第三方账号登录
     */
    private void tLogin(final Map<String, String> info) {
        HttpClient httpClient = HttpClient.getInstance();
        g params = new g();
        httpClient.addFormField(params, "platform", PLATFORM);
        // The field names use the params[...] form, and goBindPhoneNum passes the same names as
        // Intent extras.
        httpClient.addFormField(params, "params[openid]", info.get("openid"));
        httpClient.addFormField(params, "params[unionid]", info.get("unionid"));
        httpClient.addFormField(params, "params[nickname]", info.get("nickname"));
        httpClient.post(ApiUrls.tLoginUrl(), params, new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                LogUtils.info("微信登录信息: " + responseInfo.a);
                JSONObject json = JsonUtils.parseObject(responseInfo.a);
                // Any reply without a true success field is treated as an unbound account, and the
                // listener is not called on that path.
                if (JsonUtils.optBoolean(json, "success")) {
                    mListener.completion(responseInfo.a, null);
                } else {
                    // 微信账号尚未绑定手机号
                    goBindPhoneNum(info);
                }
            }

            @Override
            public void onFailure(b error, String msg) {
                LogUtils.error("微信登录失败信息：" + msg);
                mListener.completion(null, msg);
            }
        });
    }

    /**
     * 跳转到绑定手机号页面
     */
    private void goBindPhoneNum(Map<String, String> info) {
        Intent intent = new Intent(mContext, SMSCodeActivity.class);
        intent.setAction("bindPhoneNum");
        intent.putExtra("platform", PLATFORM);
        intent.putExtra("params[openid]", info.get("openid"));
        intent.putExtra("params[unionid]", info.get("unionid"));
        intent.putExtra("params[nickname]", info.get("nickname"));
        // From an Activity the bind page reports back to it with REQUEST_BIND_PHONENUM; from any
        // other context it has to start in a new task and no result returns.
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, REQUEST_BIND_PHONENUM);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
