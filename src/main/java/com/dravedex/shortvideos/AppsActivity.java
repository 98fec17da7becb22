/*
 * Hosts a full-screen WebView with JavaScript and DOM storage enabled and points it at the apps
 * page for this package and language. Every resource request is first offered to Utils.checkLocal.
 * A non-null answer is served as is, and null leaves the request to the WebView's normal loading.
 */
package com.dravedex.shortvideos;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppsActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // WebViewClient's request form hands on to this one
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = Utils.checkLocal(AppsActivity.this, Uri.parse(url));
                if (response != null)
                    return response;
                return super.shouldInterceptRequest(view, url);
            }
        });
        webView.loadUrl(Utils.apps_url + "/apps.html?pn=" + getPackageName() + "&lang=" + Utils.getLang());
    }
}
