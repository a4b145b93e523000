/*
 * Opens the page named by the intent's "url" extra in the inherited mddWebView, putting the app's
 * base URL in front of relative paths.
 */
package cn.synelio.android.activity;

import android.os.Bundle;

import cn.synelio.android.util.AppSettings;

public class PushWebActivity extends MDDActivity{
    public String url=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url=getIntent().getStringExtra("url");
        // For example, "news/1" becomes the base URL followed by "news/1".
        if(!url.startsWith("http://")&&!url.startsWith("https://")&&!url.startsWith("//")){
            url= AppSettings.getInstance().getBaseUrl()+url;
        }
        mddWebView.loadUrl(url);

    }

    @Override
    public void onBackClick() {
        // Back only steps through the web view's history.
        if(mddWebView.canGoBack()){
            mddWebView.goBack();
        }
    }

}
