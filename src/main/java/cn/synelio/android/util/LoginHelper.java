package cn.synelio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.synelio.android.webView.MDDWebView;

/**
 * 网页视图的创建、设置，以及登录页返回后的刷新
 */
public class LoginHelper {

    /**
     * The web view fills the LinearLayout container it is added to.
     */
    public static MDDWebView createWebView(Activity activity) {
        MDDWebView webView = new MDDWebView(activity);
        // LinearLayout params, so the view fills only a LinearLayout parent.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * The app's user agent is appended to the web view's own, so pages can tell they run in the app.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages that declare no charset are read as UTF-8.
        settings.setDefaultTextEncodingName("UTF-8");
        // Call once per web view: each call appends the app agent again to the current string.
        settings.setUserAgentString(settings.getUserAgentString() + " "
                + AppSettings.getInstance().userAgent);
    }

    /**
     * Called when the login screen returns. Only when the login changed (needsRefresh) are all live
     * pages told to refresh; the flag is cleared so the next return does not refresh again.
     */
    public static void handleLoginResult(MDDWebView webView) {
        AppState appState = AppState.getInstance();
        if (appState.needsRefresh) {
            appState.needsRefresh = false;
            webView.notifyObservers();
        }
    }
}
