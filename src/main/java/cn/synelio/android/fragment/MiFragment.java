/*
 * Personal-centre tab built on BaseFragment. It loads the user-centre page, checks the stored
 * login against the profile URL and fetches the worker schedule. The schedule is requested after
 * each page load and by a Timer every 30 minutes. The result is kept in AppState and reported to
 * the page through window.MDDWeb.clock. A failed profile check clears the stored user and opens
 * login.
 */
package cn.synelio.android.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.activity.LoginActivity;
import cn.synelio.android.bean.WorkerSchedule;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LogUtils;

import com.alibaba.fastjson.JSON;
import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.e;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class MiFragment extends BaseFragment {

	public String url;
	public String scheduleDate;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * 1800 * 1000 ms is 30 minutes, used as both the first delay and the repeat period.
	 */
	private long delay = 1800 * 1000;

	@Override
	public void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		checkLoginStatus();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				requestSchedule();
			}
		};
		// java.util.Timer runs the task on its own thread. onDestroy cancels it, and a cancelled
		// Timer cannot be reused.
		mTimer.schedule(mTimerTask, delay, delay);
	}

	@Override
	public void initTitleBarAndWebView(Bundle savedInstanceState) {
		super.initTitleBarAndWebView(savedInstanceState);
		titleBar.setTitleBarCenterTitle("个人中心");
		url = ApiUrls.userCenterUrl();
		if (savedInstanceState != null) {
			mddWebView.restoreState(savedInstanceState);
		} else {
			mddWebView.loadUrl(url);
		}
		// This client replaces any earlier one, so every finished load, reloads included, triggers
		// a schedule request.
		mddWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				requestSchedule();
			}
			
		});
	}

	@Override
	public void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("个人中心");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("个人中心");
	}

	public void checkLoginStatus() {
		HttpClient httpClient = HttpClient.getInstance();
		// Runs only when a user is stored. reLogin follows a failure whose a() equals
		// HTTP_UNAUTHORIZED, a false success value, or a body lacking valid success/result JSON.
		if (AppSettings.getInstance().getUser() != null) {
			String url = ApiUrls.profileUrl();
			httpClient.get(url, new d<String>() {

				public void reLogin() {
					DialogUtils.createConfirmDialog(activity, null, "账户异常，请重新登录",
							"好的", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The user is cleared and the page reloaded before login
									// opens. Because the host activity starts login, the result
									// goes to its onActivityResult.
									AppSettings.getInstance().setUserJson(null);
									mddWebView.reload();
									Intent intent = new Intent(activity,
											LoginActivity.class);
									activity.startActivityForResult(intent,
											4352);
								}
							}, null, null).show();
				}

				@Override
				public void onFailure(b error, String msg) {
					if (error.a() == HttpURLConnection.HTTP_UNAUTHORIZED) {
						reLogin();
					}
				}

				@Override
				public void onSuccess(e<String> response) {
					// Both flags change on every successful response, before the body is checked.
					AppState.getInstance().isLoading = false;
					AppState.getInstance().needsRefresh = true;
					try {
						JSONObject jsonObject = new JSONObject(response.a);
						boolean suc = jsonObject.getBoolean("success");
						if (suc) {
							String resultStr = jsonObject.getString("result");
							AppSettings.getInstance().setUserJson(resultStr);
						} else {
							reLogin();
						}
					} catch (JSONException e) {
						reLogin();
					}
				}
			});
		}
	}

	public void requestSchedule() {
		// Without a stored user, nothing is requested and the page clock is left as it is.
		// Otherwise a non-empty parsed list calls clock(true), while an empty or null list, or a
		// request failure, calls clock(false).
		if (AppSettings.getInstance().getUser() != null) {
			String url = ApiUrls.scheduleUrl();
			HttpClient.getInstance().get(url, new d<String>() {

				@Override
				public void onFailure(b error, String msg) {
					mddWebView.loadUrl("javascript:window.MDDWeb.clock(false)");
				}

				@Override
				public void onSuccess(e<String> response) {
					try {
						JSONObject jsonObject = new JSONObject(response.a);
						String items = jsonObject.getString("items");
						AppState.getInstance().workerSchedules = JSON.parseArray(items, WorkerSchedule.class);
						LogUtils.verbose(response.a);
						if (AppState.getInstance().workerSchedules != null
								&& AppState.getInstance().workerSchedules.size() > 0) {
							mddWebView
									.loadUrl("javascript:window.MDDWeb.clock(true)");
						} else {
							mddWebView
									.loadUrl("javascript:window.MDDWeb.clock(false)");
						}
					} catch (JSONException e) {
						// malformed response: leave the clock state unchanged
					}
				}
			});
		}

	}

}
