/*
 * Shows a page in a web view that LoginHelper creates and configures, with the activity as a thin
 * shell around it. getContentView builds the view, and onCreate wires up back handling and a
 * chrome client that copies page titles into the title bar. onActivityResult forwards results to
 * MDDWebViewResponder together with the web view, and onDestroy tears the view down.
 */
package cn.synelio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.synelio.android.util.AppState;
import cn.synelio.android.util.LoginHelper;
import cn.synelio.android.webView.MDDWebView;
import cn.synelio.android.webView.MDDWebViewResponder;

public class MDDActivity extends BasicActivity {

    public String url = null;
    public MDDWebView mddWebView;
    public Object userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mddWebView is assigned in getContentView and must already be set here.
        LoginHelper.setupWebView(mddWebView);

        // The web view's own back signal closes the activity. The title-bar back button in
        // onBackClick only steps back through page history and does nothing when there is none.
        mddWebView.setBackListener(new MDDWebView.MDDWebBackListener() {
            @Override
            public void back() {
                MDDActivity.this.finish();
            }
        });

        mddWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleBar.setTitleBarCenterTitle(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    @Override
    public View getContentView() {
        mddWebView = LoginHelper.createWebView(this);
        return mddWebView;
    }

    @Override
    public void onBackClick() {
        if (mddWebView.canGoBack()) {
            mddWebView.goBack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's history in the same bundle the activity saves.
        mddWebView.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MDDWebViewResponder.bridgeCallBackWithActivityResult(requestCode, intent, mddWebView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared loading flag each time the page becomes visible.
        AppState.getInstance().isLoading = false;
    }

    @Override
    public void onDestroy() {
        // The container is emptied first so the web view is detached before destroy is called; the
        // field is then set to null.
        llContainer.removeAllViews();
        mddWebView.removeAllViews();
        mddWebView.destroy();
        mddWebView = null;
        System.gc();
        super.onDestroy();
    }
}
