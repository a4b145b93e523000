/*
 * Base for screens that authenticate the user. Each one is registered on the shared activity
 * stack, and the first one on the stack clears any stored user. authSuccessful turns the server's
 * JSON reply into the stored user JSON. It may then send a request to tearUrl and open the short
 * resume page, and finally it closes the auth activities.
 */
package cn.synelio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.JsonUtils;
import cn.synelio.android.util.TipsToast;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.e;

import org.json.JSONObject;

public class AuthActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 堆栈管理
		stackManager.pushActivity(this);

		AppState.getInstance().needsRefresh = false;
		// A size of 1 right after the push means this is the only activity on the stack, so the
		// saved user is cleared.
		if (stackManager.getSize() == 1) {
			AppSettings.getInstance().setUserJson(null);
		}
	}

	@Override
	public void onBackClick() {
		// The loading flag is cleared only when leaving from the last activity on the stack.
		if (stackManager.getSize() == 1) {
			AppState.getInstance().isLoading = false;
		}

		stackManager.finishActivity(this);
	}

	/**
	 * Returns false and shows the server's message when success is not true. The loading and
	 * refresh flags are set before the reply is parsed, so they change even when authentication
	 * fails.
	 */
	public boolean authSuccessful(String response) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && this.getCurrentFocus() != null
				&& this.getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					0);
		}

		AppState.getInstance().isLoading = false;
		AppState.getInstance().needsRefresh = true;

		JSONObject object = JsonUtils.parseObject(response);
		if (!JsonUtils.optBoolean(object, "success")) {
			TipsToast.showMessage(
					this,
					JsonUtils.optString(object, "message")
					);

			return false;
		}

		analyticsEvent();

		AppSettings.getInstance().setUserJson(
				JsonUtils.optString(object, "result"));

		JSONObject userJsonObject = JsonUtils.optJsonObject(object, "result");
		// An is_virgin value of 1, or an update in progress, triggers the tear request and opens
		// the short resume page before the auth screens are closed.
		if (JsonUtils.optInt(userJsonObject, "is_virgin") == 1 || AppState.getInstance().isUpdating) {
			String url = ApiUrls.shortResumeUrl();
			// Both callbacks ignore the reply, so the outcome of this request has no effect on the
			// flow here.
			HttpClient.getInstance().post(ApiUrls.tearUrl(), null, new d<String>() {

				@Override
				public void onSuccess(e<String> responseInfo) {
					System.out.println();
				}

				@Override
				public void onFailure(b error, String msg) {
					System.out.println();
				}
			});

			Intent intent = new Intent(this, PushWebActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		if (stackManager != null) {
			stackManager.finishAuthActivities();
		}

		return true;
	}

	/**
	 * Empty hook, called after a successful reply and before the user is saved; subclasses can
	 * override it.
	 */
	public void analyticsEvent() {

	}
}
