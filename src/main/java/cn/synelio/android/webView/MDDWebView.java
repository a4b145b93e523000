/*
 * A WebView that exposes a MDDWebViewResponder to page scripts as window.MDDNative and routes page
 * links to it. Each constructor stores the context and runs init, which enables JavaScript,
 * installs the responder and the internal MDDWebViewClient, and attaches the view to the shared
 * MDDSubject. notifyObservers from any instance therefore reaches every attached page. The
 * internal client serves requests under the base URL from WebCache or the webcache assets and
 * hands some link schemes to the responder. It forwards everything else to any client the caller
 * set. The context must be an Activity, because script injection and responder callbacks cast it
 * to reach the UI thread.
 */
package cn.synelio.android.webView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.cache.WebCache;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("NewApi")
public class MDDWebView extends WebView implements MDDObserver {
    /**
     * The caller's client, consulted by the internal MDDWebViewClient; when null, only the
     * internal handling and the WebViewClient defaults apply.
     */
    WebViewClient bridgeWebViewClient = null;
    private MDDSubject subject = MDDSubject.getInstance();
    private MDDWebViewResponder responder = null;
    Context mContext=null;

    public MDDWebView(Context context) {
        super(context);
        mContext=context;
        init();
    }

    public MDDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        init();
    }

    public MDDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        init();
    }

    /**
     * Detaches from the shared subject before destroying, so later notifications no longer reach
     * this view; a view that is never destroyed stays in the list.
     */
    public void destroy() {
        subject.detach(this);
        super.destroy();
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        // The framework always receives a fresh MDDWebViewClient, and the argument is kept only
        // for delegation. A caller's later call keeps the interception and adds its own client;
        // passing null drops the delegate again.
        super.setWebViewClient(new MDDWebViewClient());
        bridgeWebViewClient = webViewClient;
    }

    public interface MDDWebBackListener {
        public void back();
    }
    MDDWebBackListener backListener=null;
    public void setBackListener(MDDWebBackListener listener){
        this.backListener=listener;
    }
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void init() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This switch is static and applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(ApiUrls.debugMode);
        }

        // Methods of an object added with addJavascriptInterface run on a background thread, so
        // refresh and back post their work to the UI thread; send reaches it through
        // evalJavascript.
        responder = new MDDWebViewResponder(mContext, new MDDWebViewResponder.SendJSListener() {
            @Override
            public void send(final String js) {
                evalJavascript(js);
            }

            @Override
            public void refresh() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MDDWebView.this.reload();
                    }
                });
            }

            @Override
            public void back() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(backListener!=null){
                            backListener.back();
                        }
                    }
                });
            }
        });
        //setting
        this.getSettings().setJavaScriptEnabled(true);
        // The name must match window.MDDNative in the scripts this class injects.
        this.addJavascriptInterface(responder, "MDDNative");
        // Installs the internal client with no delegate; without it, no request interception or
        // link routing happens.
        this.setWebViewClient(null);
        subject.attach(this);
        //javascript弹窗,用于打印log
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Alert text goes to the log under tag "mytest"; the default alert handling still
                // follows.
                Log.i("mytest", message);

                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        return super.restoreState(inState);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        return super.saveState(outState);
    }

    /**
     * 通知数据更新
     */
    public void notifyObservers() {
        subject.notifyObservers();
    }

    /**
     * 回调对接收者的调用
     */
    public void callback(String callbackId, String returnValue) {
        // returnValue is inserted as a raw JavaScript expression, so callbackId "onDone" with
        // returnValue "1" gives javascript:onDone(1), and a string result must arrive already
        // quoted. Unlike evalJavascript, this calls loadUrl directly, so it belongs on the UI
        // thread.
        String param = "(" + returnValue + ")";
        String sJavascript = "javascript:" + callbackId + param;
        this.loadUrl(sJavascript);
    }

    @Override
    public void update(MDDSubject subject) {
        // The page decides: only when it defines MDDWeb.reload does the script call refresh on the
        // native interface.
        evalJavascript("javascript:if (typeof(MDDWeb.reload) == 'function') { window.MDDNative.refresh() };");
    }

    /**
     * Callable from any thread; the load is posted to the Activity's UI thread.
     */
    public void evalJavascript(final String uri) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
        MDDWebView.this.loadUrl(uri);
            }
        });
    }

    @Override
    public boolean canGoBack() {
        // With empty history this does more than answer. Each such call injects a script that runs
        // MDDWeb.back if the page defines it, or window.MDDNative.pop otherwise, and then returns
        // false.
        if (super.canGoBack()) {
            return true;
        } else {
// App内没有返回前一页的栈了，发通知给JS层告诉它，点了返回键
            evalJavascript("javascript:if (window.MDDWeb && typeof(MDDWeb.back) == 'function')" +
                    " { MDDWeb.back() } else { window.MDDNative.pop();}");
            return false;
        }
    }

    class MDDWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            LogUtils.info("request请求: " + url);
            // Local serving is skipped entirely when ApiUrls.env is 2, leaving the request to the
            // delegate or the default.
            if(ApiUrls.env!=2) {

                String baseUrl = AppSettings.getInstance().getBaseUrl();
                if (url.contains(baseUrl)) {
                    InputStream is = null;
                    try {
                        String normalizeUrl = WebCache.normalizeUrl(url);
                        String mimeType = AppUtils.getMimeType(normalizeUrl);
                        // A cached file wins; otherwise the asset at webcache/ plus the cache key
                        // is opened, and a missing asset throws IOException, which is caught
                        // below.
                        if (WebCache.getInstance().isCached(url)) {
                            is = WebCache.getInstance().openStream(normalizeUrl);
                            LogUtils.info("读取缓存文件：" + normalizeUrl);
                        } else {
                            String assetUrl = "webcache/" + WebCache.getInstance().cacheKey(normalizeUrl);
                            AssetManager assetManager = MDDWebView.this.getResources().getAssets();
                            is = assetManager.open(assetUrl);
                            LogUtils.info("读取Assets文件：" + assetUrl);
                        }

                        // An empty stream counts as a miss and is closed. The request then falls
                        // through, as it does after any IOException, to the caller's client and
                        // then the WebView default.
                        if (is != null && is.available() != 0) {
                            return new WebResourceResponse(mimeType, "UTF-8", is);
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (bridgeWebViewClient != null)
                return bridgeWebViewClient.shouldInterceptRequest(view, url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The caller's client gets the first chance; returning true stops all routing here.
            if (bridgeWebViewClient != null && bridgeWebViewClient.shouldOverrideUrlLoading(view, url))
                return true;

            String decode=url;
            try {
                decode = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (decode.startsWith("mdd://") || decode.startsWith("http://")) {
                responder.push(decode);
                return true;
            } else if (decode.startsWith("tel:")) {
                responder.telephone(decode);
                return true;
            }else if (decode.startsWith("sms:")) {
                responder.sms(decode);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (bridgeWebViewClient != null) {
                bridgeWebViewClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Images are unblocked on every finish, whether or not a delegate exists.
            getSettings().setBlockNetworkImage(false);   //加载完毕后开启图像显示
            if (bridgeWebViewClient != null) {
                bridgeWebViewClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            getSettings().setBlockNetworkImage(false);   //加载错误后开启图像显示
            if (bridgeWebViewClient != null) {
                bridgeWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

}
