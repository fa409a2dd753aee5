/*
 * Chrome client that reflects page-load progress in an optional progress view, the pull-to-refresh
 * layout and the WebView's tag, and shows the page title in a TextView. setPullToRefreshLayout and
 * setTvTitle must be called before loading, because onProgressChanged and onReceivedTitle use
 * those fields without null checks.
 */
package com.fenbera.mall.client;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenbera.mall.view.PullToRefreshLayout;

public class MyWebChromeClient extends WebChromeClient {

    private View progressBar;
    private TextView tvTitle;
    private PullToRefreshLayout pullToRefreshLayout;

    public MyWebChromeClient() {

    }

    public void setPullToRefreshLayout(PullToRefreshLayout pullToRefreshLayout) {
        this.pullToRefreshLayout = pullToRefreshLayout;
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress above 98 counts as loaded: the bar is hidden, refreshing ends and the tag
        // becomes 0; below that the tag is 1 and the bar is shown.
        if (newProgress > 98) {
            dismissPD();
            pullToRefreshLayout.refreshFinish(0);

            if (newProgress > 98) {
                view.setTag(0);
            }
        } else {
            view.setTag(1);
            showPD();
        }
        super.onProgressChanged(view, newProgress);
    }

    /**
     * Only toggles between VISIBLE and INVISIBLE, so a bar set to GONE is left alone.
     */
    private void dismissPD() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showPD() {
        if (progressBar != null && progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (title.startsWith("www")) {
            tvTitle.setText("");
        } else {
            tvTitle.setText(title);
        }
    }
}
