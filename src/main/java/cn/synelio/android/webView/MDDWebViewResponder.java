/*
 * Lets page scripts in a WebView reach native features through the methods marked
 * @JavascriptInterface, and answers the page either by building "javascript:" strings for
 * SendJSListener.send or through MDDWebView.callback. Flows that leave the page (login or
 * register, address picking, ID verification, WechatLogin binding) store the page's callback name
 * in AppState's shared cache under a fixed key and start an activity. The hosting activity must
 * pass its results to bridgeCallBackWithActivityResult, which takes that name out of the cache and
 * calls the page back. Clock-in follows the same cache pattern but answers from the HTTP outcome
 * in uploadSchedule.
 */
package cn.synelio.android.webView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.activity.LiveAddressActivity;
import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.activity.MDDActivity;
import cn.synelio.android.activity.PersonalAuthActivity;
import cn.synelio.android.activity.PushWebActivity;
import cn.synelio.android.activity.RegistActivity;
import cn.synelio.android.bean.AddressInfo;
import cn.synelio.android.bean.ShareModel;
import cn.synelio.android.bean.User;
import cn.synelio.android.bean.WorkerSchedule;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.JsonUtils;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.LoginHelper;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.util.WechatLogin;
import cn.synelio.android.view.ActionSheetDialog;

import com.alibaba.fastjson.JSON;
import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.g;
import com.b.a.c.e;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MDDWebViewResponder implements Serializable {
    private static final long serialVersionUID = 7835820498416871098L;

    /**
     * Held as a field so the login object started in auth stays referenced after auth returns.
     */
    private WechatLogin mWechatLogin;
    Context mContext = null;
    SendJSListener mSendJSListener = null;

    /**
     * At most one progress dialog is tracked; startLoading replaces it and stopLoading clears it.
     */
    private ProgressDialog loadingDialog = null;

    public MDDWebViewResponder(Context context, SendJSListener listener) {
        this.mContext = context;
        this.mSendJSListener = listener;
    }


    @JavascriptInterface
    public String user() {
        // A user with no stored JSON is reported to the page as an empty object, so scripts can
        // always parse the result.
        String userJson = AppSettings.getInstance().getUserJson();
        if (userJson == null) {
            return "{}";
        }
        return userJson;
    }

    @JavascriptInterface
    public String baseUrl() {
        return ApiUrls.apiFallback;
    }

    @JavascriptInterface
    public void refreshAll() {
        MDDSubject.getInstance().notifyObservers();
    }

    @JavascriptInterface
    public void refresh() {
        mSendJSListener.refresh();
    }

    @JavascriptInterface
    public void auth(String params) {
        auth(params, null);
    }

    /**
     * Calls are ignored while AppState.isLoading is set, and only the login/register branch below
     * sets it. A missing "notInit" defaults to true, which leaves isUpdating false; passing
     * notInit=false sets isUpdating to true. Type 2 starts WechatLogin, type 1 opens registration,
     * and any other type opens login.
     */
    @JavascriptInterface
    public void auth(String params, final String callback) {
        if (!AppState.getInstance().isLoading) {
            JSONObject config = JsonUtils.parseObject(params);
            AppState.getInstance().isUpdating = !JsonUtils.getBooleanOrDefault(config, "notInit", true);
            int type = JsonUtils.optInt(config, "type");
            if (type == 2) {
                // The callback name is cached rather than captured because the reply can also come
                // from bridgeCallBackWithActivityResult under WechatLogin.REQUEST_BIND_PHONENUM,
                // which reads the same "wechat" key.
                AppState.getInstance().cache.put("wechat", callback);
                mWechatLogin = new WechatLogin(mContext, new WechatLogin.WechatLoginListener() {
                    @Override
                    public void completion(String result, String error) {
                        if (error == null) {
                            LogUtils.info("=================== 微信绑定成功 ===================");
                            // The page is answered here only when the context's class name is
                            // contained in PushWebActivity's name, and only when error is null.
                            if (PushWebActivity.class.getName().contains(mContext.getClass().getName())) {
                                LogUtils.info("=================== webView reload ===================");
                                String callback = AppState.getInstance().cache.get("wechat");
                                AppState.getInstance().cache.remove("wechat");
                                ((MDDActivity) mContext).mddWebView.callback(callback, "");
                            }
                        }
                    }
                });
                mWechatLogin.login();
            } else {
                Intent intent;
                if (type == 1) {
                    intent = new Intent(mContext, RegistActivity.class);
                } else {
                    intent = new Intent(mContext, LoginActivity.class);
                }
                // The 4352 request code is matched in bridgeCallBackWithActivityResult, which
                // hands the result to LoginHelper.handleLoginResult.
                AppState.getInstance().isLoading = true;
                ((Activity) mContext).startActivityForResult(intent, 4352);
            }
        }
    }

    @JavascriptInterface
    public void alert(String message) {
        TipsToast.showMessage(mContext, message);
    }

    /**
     * The page function named by callback receives the string '1' for the confirm button and '0'
     * for the cancel button.
     */
    @JavascriptInterface
    public void confirm(String message, final String callback) {
        DialogUtils.createConfirmDialog(mContext, null, message, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String js = "javascript:window." + callback + "('1')";
                mSendJSListener.send(js);
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String js = "javascript:window." + callback + "('0')";
                mSendJSListener.send(js);
            }
        }).show();
    }

    @JavascriptInterface
    public void startLoading(String message) {
        // An earlier dialog is dismissed first so that repeated calls never leave an untracked
        // dialog on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = DialogUtils.createProgressDialog(mContext, message);
        loadingDialog.show();
    }

    @JavascriptInterface
    public void stopLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @JavascriptInterface
    public void pop() {
        mSendJSListener.back();
    }

    @JavascriptInterface
    public void popWithRefreshForward() {
        // Notifies the MDDSubject entry one below the last before going back; with three entries,
        // index 1 is notified.
        MDDSubject.getInstance().notifyObserver(MDDSubject.getInstance().size() - 2);
        mSendJSListener.back();
    }

    //地址选择
    @JavascriptInterface
    public void address(String params, String callback) {
        JSONObject paramsObj = null;
        AddressInfo addressInfo = null;
        try {
            paramsObj = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String addressJson = JsonUtils.optString(paramsObj, "address");
        if (!TextUtils.isEmpty(addressJson)) {
            addressInfo = JSON.parseObject(addressJson, AddressInfo.class);
        }
        LogUtils.info("address：" + addressJson);
        AppState.getInstance().cache.put("address", callback);
        Intent intent = new Intent(mContext, LiveAddressActivity.class);
        ((Activity) mContext).startActivityForResult(intent.putExtra("addressInfo", addressInfo), 4353);
    }

    //获取地址
    @JavascriptInterface
    public void location(final String callback) {
        LocationHelper.getInstance(mContext).requestLocation(new LocationHelper.LocationListener() {
            @Override
            public void onGetLocation(AddressInfo addressInfo) {
                if (addressInfo != null) {
                    JSONObject location = new JSONObject();
                    JsonUtils.putValue(location, "province", addressInfo.getProvince());
                    JsonUtils.putValue(location, "city", addressInfo.getCity());
                    JsonUtils.putValue(location, "district", addressInfo.getDistrict());
                    JsonUtils.putValue(location, "address", addressInfo.getAddress());
                    JsonUtils.putValue(location, "lat", addressInfo.getLatitude());
                    JsonUtils.putValue(location, "lng", addressInfo.getLongitude());
                    final String result = location.toString();
                    String js = "javascript:window." + callback + "(" + result + ")";
                    mSendJSListener.send(js);
                }
            }
        });
    }

    //分享
    @JavascriptInterface
    public void share(String jString) {
        JSONObject shareConfigObj;
        try {
            LogUtils.info("分享内容：" + jString);
            shareConfigObj = new JSONObject(jString);
            JSONObject base = shareConfigObj.getJSONObject("base");
            ShareModel model = new ShareModel();
            model.setTitle(JsonUtils.optString(base, "title"));
            model.setContent(JsonUtils.optString(base, "desc") + JsonUtils.optString(base, "url"));
            model.setImageUrl(ApiUrls.originBase + JsonUtils.optString(base, "img"));
            model.setTitleUrl(JsonUtils.optString(base, "url"));

            String ext = JsonUtils.optString(shareConfigObj, "ext");
            AppUtils.shareContent((Activity) mContext, model,ext);
            AppUtils.onEvent(mContext,"click_Share");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //职位打卡
    @JavascriptInterface
    public void clock(final String jsCallbackId) {
        AppState.getInstance().cache.put("schedule", jsCallbackId);
        LocationHelper.getInstance(mContext).requestLocation(new LocationHelper.LocationListener() {
            @Override
            public void onGetLocation(final AddressInfo addressInfo) {
                // A null location answers the page at once with state -1 and a message asking the
                // user to enable location access.
                if (addressInfo == null) {
                    String scheduleId = AppState.getInstance().cache.get("schedule");
                    AppState.getInstance().cache.remove("schedule");
                    String js = "javascript:" + scheduleId + "({'state':-1,'message':'打卡需要您提交位置信息。由于您禁用了米多多定位服务，请到设置－位置信息－ 授权管理处打开'})";
                    mSendJSListener.send(js);
                } else {
                    final List<WorkerSchedule> workerSchedules = AppState.getInstance().workerSchedules;
                    // With no cached schedules nothing happens. With one schedule it is uploaded
                    // directly. With several, the user picks one from an action sheet.
                    if (workerSchedules.size() != 0) {
                        if (workerSchedules.size() == 1) {
                            uploadSchedule(workerSchedules.get(0), addressInfo);
                        } else {
                            ActionSheetDialog dialog = new ActionSheetDialog(mContext)
                                    .builder()
                                    .setCancelable(true);
                            dialog.setTitle("请选择操作");
                            dialog.setCanceledOnTouchOutside(true);
                            for (WorkerSchedule workerSchedule : workerSchedules) {
                                dialog.addSheetItem(workerSchedule.task_title, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Subtracting 1 turns the sheet's item number into a list
                                        // index, so this relies on the dialog numbering items from
                                        // 1.
                                        int selectIndex = which - 1;
                                        uploadSchedule(workerSchedules.get(selectIndex), addressInfo);
                                    }
                                });
                            }
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Request 4359 calls the page back only if the result carries submit=true. The cached id is
     * removed in either case.
     */
    @JavascriptInterface
    public void idAuth(String jsCallbackId) {
        AppState.getInstance().cache.put("idAuth", jsCallbackId);
        ((Activity) mContext).startActivityForResult(new Intent(mContext, PersonalAuthActivity.class),
                4359);
    }

    /**
     * Reads the stored user, changes one flag and writes it back so later user() calls report the
     * new value.
     */
    @JavascriptInterface
    public void resume(boolean is) {
        User user = AppSettings.getInstance().getUser();
        user.setHas_resume(is);
        AppSettings.getInstance().setUser(user);
    }

    @JavascriptInterface
    public void hasBasicInfo(boolean is) {
        User user = AppSettings.getInstance().getUser();
        user.setHas_basicinfo(is);
        AppSettings.getInstance().setUser(user);
    }

    @JavascriptInterface
    public String version() {
        // Every "/" is removed, including any inside htmlVersion. For example, htmlVersion "3"
        // gives "android_2.1_v1_3".
        return ("android_2.1_/v1_" + AppSettings.getInstance().htmlVersion).replace("/", "");
    }


    public void push(String url) {
        String object = url.replace("mdd://", "");
        LogUtils.verbose("push: " + object);
        Intent intent = new Intent(mContext, PushWebActivity.class);
        intent.putExtra("url", object);
        mContext.startActivity(intent);
    }

    public void telephone(String url) {
        // ACTION_CALL places the call directly instead of only opening the dialer.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
        mContext.startActivity(intent);
    }

    /**
     * For "sms:123?body=hi" the number is "123" and the body is "hi", taken after the first "=".
     * Without "?", indexOf returns -1 and substring throws. The catch then uses everything after
     * ":" as the number and leaves the body empty.
     */
    public void sms(String url) {
        String phoneNumber = "";
        String body = "";
        try {
            phoneNumber = url.substring(url.indexOf(":") + 1, url.indexOf("?"));  //电话号码
            body = url.substring(url.indexOf("=") + 1);// body的内容
        } catch (Exception E) {
            phoneNumber = url.substring(url.indexOf(":") + 1);// 电话号码
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", body);
        mContext.startActivity(intent);

    }

    /**
     * Implemented by the WebView host. send runs a "javascript:" string, refresh reloads the page,
     * and back leaves it.
     */
    public interface SendJSListener {
        public void send(String js);

        public void refresh();

        public void back();
    }

    /**
     * Dispatches on the request codes started by this class. Each branch removes its cache key
     * before calling back, so a callback name is used at most once.
     */
    public static void bridgeCallBackWithActivityResult(int requestCode, Intent data,MDDWebView mddWebView) {
        if (requestCode == 4353 && data != null) {
            String addressCallback = AppState.getInstance().cache.get("address");
            AppState.getInstance().cache.remove("address");
            if (data.hasExtra("addressInfo")) {
                AddressInfo addressInfo = (AddressInfo) data.getSerializableExtra("addressInfo");
                if (addressCallback != null && addressInfo != null) {
                    JSONObject location = new JSONObject();
                    // Province is always sent empty here, while location() fills it from the
                    // located address.
                    JsonUtils.putValue(location, "province", "");
                    JsonUtils.putValue(location, "city", addressInfo.getCity());
                    JsonUtils.putValue(location, "district", addressInfo.getDistrict());
                    JsonUtils.putValue(location, "address", addressInfo.getAddress());
                    JsonUtils.putValue(location, "lat", addressInfo.getLatitude());
                    JsonUtils.putValue(location, "lng", addressInfo.getLongitude());
                    final String result = location.toString();
                    mddWebView.callback(addressCallback, result);
                }
            }
        } else if (requestCode == 4352) {
            LoginHelper.handleLoginResult(mddWebView);
        } else if (requestCode == 4359) {
            String idAuth = AppState.getInstance().cache.get("idAuth");
            AppState.getInstance().cache.remove("idAuth");
            if (data != null && data.getBooleanExtra("submit", false)) {
                mddWebView.callback(idAuth, "");
            }
        } else if (requestCode == WechatLogin.REQUEST_BIND_PHONENUM) {
            String wechatCallback = AppState.getInstance().cache.get("wechat");
            AppState.getInstance().cache.remove("wechat");
            mddWebView.callback(wechatCallback, "");
        }
    }

    /**
     * Posts the schedule id and the coordinates as form fields built with httpClient.addFormField,
     * then answers the page through the id cached under "schedule" by clock.
     */
    final void uploadSchedule(WorkerSchedule workerSchedule, AddressInfo addressInfo) {
        final String taskId = workerSchedule.id + "";
        final String lat = addressInfo.getLatitude() + "";
        final String lng = addressInfo.getLongitude() + "";
        HttpClient httpClient = HttpClient.getInstance();
        g params = new g();
        httpClient.addFormField(params, "schedule_id", taskId);
        httpClient.addFormField(params, "lat", lat);
        httpClient.addFormField(params, "lng", lng);
        httpClient.post(ApiUrls.timeBookRecordUrl(), params, new d<String>() {
            // Takes the callback id out of the cache and passes the given text as its argument, so
            // each clock-in gets exactly one reply.
            public void callHtml(String html) {
                String scheduleId = AppState.getInstance().cache.get("schedule");
                AppState.getInstance().cache.remove("schedule");
                String js = "javascript:" + scheduleId + "(" + html + ")";
                mSendJSListener.send(js);
            }

            @Override
            public void onFailure(b httpException, String strMsg) {
                // A failed request is reported to the page with state 0.
                callHtml("{'state':0,'message':'打卡失败,请重试'}");
            }

            @Override
            public void onSuccess(e<String> responseObj) {
                // On success the page receives a fixed state 1 message, and the response body is
                // not used.
                callHtml("{'state':1,'message':'打卡成功'}");
            }
        });
    }
}
