/*
 * Shows a web page in its own plain WebView with JavaScript enabled, apart from the app's main
 * view.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra "url" in a WebView of its own, outside the app's main WebView.
 */
public class ExternalContentActivity extends Activity {
    private static final String URL_EXTRA_KEY = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that are followed inside this view instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Without the extra the URL is null; callers must always put "url" on the intent.
        webView.loadUrl(getIntent().getStringExtra(URL_EXTRA_KEY));
    }
}
