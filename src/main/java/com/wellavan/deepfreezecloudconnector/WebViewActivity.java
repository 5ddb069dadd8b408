/*
 * Displays one web page, whose URL and action bar title come from the launching intent's "url" and
 * "pageTitle" extras. A modal spinner covers the screen until the page finishes loading or reports
 * an error. If no URL is given, a short inline HTML message is shown instead.
 */
package com.wellavan.deepfreezecloudconnector;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebViewActivity  extends ActionBarBaseActivity {
    WebView mWebView;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        // getExtras() is read without a check, so the activity has to be started with an extras
        // bundle.
        String url = getIntent().getExtras().getString("url");
        String pageTitle = getIntent().getExtras().getString("pageTitle");
        setActionBarTitle(getApplicationContext(), pageTitle);
        updateBackButton();
        mWebView = (WebView) findViewById (R.id.webPage);
        SwipeRefreshLayout mLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The layout's swipe-to-refresh wrapper is switched off, so pulling down does not reload
        // the page.
        mLayout.setRefreshing(false);
        mLayout.setEnabled(false);
        // Passing true clears the disk cache as well as the memory cache, so each visit fetches
        // the page fresh.
        mWebView.clearCache(true);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.progress_dialog_message));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMax(100);
        mProgressDialog.setIndeterminate(false);
        // This later call overrides setCancelable(true) above, so the back key cannot close the
        // spinner; only the page callbacks or the empty-URL branch dismiss it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        if(!TextUtils.isEmpty(url)) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Both this callback and onReceivedError dismiss the spinner, so a failed load
                    // does not leave the screen blocked.
                    mProgressDialog.dismiss();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    mProgressDialog.dismiss();
                }
            });
            mWebView.loadUrl(url);
        } else{
            mWebView.loadData("<html><body><h3>Sorry, requested page is not available</h3></body></html>", "text/html", "UTF-8");
            // No page load starts in this branch, so no WebViewClient callback would close the
            // spinner; it has to be dismissed here.
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be displayed, but nothing is added to it.
        return true;
    }
}
