/*
 * WebView client that routes navigations, blocks resources using whitelist and blacklist regexes,
 * sets the title and swaps in a local error page. shouldOverrideUrlLoading turns QQ chat links
 * into the mqqwpa scheme and hands non-HTTP schemes to the system. When isTop is false it opens
 * product, limited-time and group-buy detail pages in a new MainActivity. Most other pages switch
 * the main view through ActivityController. shouldInterceptRequest returns an empty response for
 * URLs that miss the whitelist but match the blacklist, both read from SharedPrefUtils. The
 * context and title view come from setters and must be set before pages load.
 */
package com.fenbera.mall.client;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenbera.mall.activity.ActivityController;
import com.fenbera.mall.activity.MainActivity;
import com.fenbera.mall.util.SharedPrefUtils;
import com.fenbera.mall.util.XUtils;
import com.fenbera.mall.view.PullToRefreshLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyWebViewClient extends WebViewClient {

    private Handler mHandler;

    private View progressBar;
    private Context context;
    private TextView tvTitle;
    /**
     * Stays true until the first HTTP navigation that is neither a detail page nor a login,
     * redirect, cart, productcomment or register page; while it is true, detail links load in this
     * WebView.
     */
    private boolean isTop = true;

    int count = 0;


    private PullToRefreshLayout pullToRefreshLayout;

    private TitleCallback titleCallback;

    String js1 = "MQModel.jsShareInWeb(";
    String js2 = ",\"这个是测试\",\"zczxczxczxczxczxczxc\",\"http://shop.example/Storage/Shop/1/Products/4347/1_220.png\",\"https://www.baidu.com/baidu?wd=bugly&tn=monline_4_dg\");";

    public MyWebViewClient() {
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public void setPullToRefreshLayout(PullToRefreshLayout pullToRefreshLayout) {
        this.pullToRefreshLayout = pullToRefreshLayout;
        mHandler = new Handler();
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    public void setTitleCallback(TitleCallback titleCallback) {
        this.titleCallback = titleCallback;
    }

    public interface TitleCallback {
        void changeTitle(String url);
    }

    /**
     * Needed by shouldOverrideUrlLoading and by both intercept methods to start activities and
     * read the filter lists.
     */
    public void setContext(Context context) {
        this.context = context;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://wpa.qq.com/msgrd")) {
            String[] uinSplit = url.split("&uin=");
            String[] params = uinSplit[1].split("&");
            String qqNum = params[0];
            if (!TextUtils.isEmpty(qqNum)) {
                String uri = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum;
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    context.startActivity(in);
                    return true;
                } catch (ActivityNotFoundException e) {
                    XUtils.show("手机没有安装QQ");
                    e.printStackTrace();
                    return true;
                }
            }
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            Log.e("excep", "jump" + url);
            String urlLower = url.toLowerCase();
            // Matching runs on the lowercased URL, so "/Product/Detail/" also counts.
            if (urlLower.contains("/product/detail/") || urlLower.contains("/limittimebuy/detail/") || urlLower.contains("/groupbuy/detail/")) {
                if (!isTop) {
                    Intent intent = new Intent(context, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    return true;
                }
            } else {
                // String.matches needs the whole URL to match, which is why the pattern is wrapped
                // in ".*"; any URL containing one of these segments is excluded.
                if (!urlLower.matches(".*(/login/|/redirect|/cart/|/productcomment|/register).*")) {
                    ActivityController.changeMainView();
                    isTop = false;
                }
            }
            // Receives every HTTP(S) URL that the detail branch does not consume.
            if (titleCallback != null) {
                titleCallback.changeTitle(url);
            }
        } else {
            // Other schemes, such as tel:, go to the system and are always consumed, even when no
            // app handles them.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        webView.loadUrl("file:///android_asset/www/ErrorPage.htm");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // If automatic image loading is off, it is switched on once the page finishes.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        // A null title or an unset tvTitle throws NullPointerException, which this catch swallows.
        try {
            if (view.getTitle().startsWith("www")) {
                tvTitle.setText("");
            } else {
                tvTitle.setText(view.getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Same filtering as the String overload, but without calling sendUrl2ServerBlack; the
        // response has null data, so the resource loads as empty.
        String url = request.getUrl().toString();
        try {
            if (urlFilter(url)) {
                Log.e("excep", url);
                // The blacklist regex is read again on every request; an invalid pattern throws,
                // the catch handles it, and the request goes through.
                if (url.matches(SharedPrefUtils.getBlackList(context))) {
                    Log.e("excep", "is blackList2jiechi " + url);
                    return new WebResourceResponse("contentType", "utf-8", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            if (urlFilter(url)) {
                Log.e("excep", url);
                if (url.matches(SharedPrefUtils.getBlackList(context))) {
                    Log.e("excep", "is blackList2jiechi" + url);
                    sendUrl2ServerBlack(url);
                    return new WebResourceResponse("contentType", "utf-8", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.shouldInterceptRequest(view, url);
    }

    // url过滤：不匹配白名单时返回true
    private boolean urlFilter(String url) {
        return !url.matches(SharedPrefUtils.getWhiteList(context));
    }

    private void sendUrl2Server(String getUrl) {
    }

    private void sendUrl2ServerBlack(String getUrl) {
    }

    public String getDomain(String curl) {
        String q = "";
        try {
            URL url = new URL(curl);
            q = url.getHost();
        } catch (MalformedURLException e) {
            Pattern p = Pattern.compile("(?<=http://)[^/]*(?=/)");
            Matcher m = p.matcher(curl);
            while (m.find()) {
                q = m.group();
            }
        }
        Log.e("excep", "curl" + q);
        return q;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start shows the bar and starts a new thread that waits 3 s and then posts
        // refreshFinish(0) to the layout's UI thread, closing the refresh indicator even on slow
        // loads.
        super.onPageStarted(view, url, favicon);
        showPD();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    if (pullToRefreshLayout != null) {
                        pullToRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshLayout.refreshFinish(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void dismissPD() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only switches an INVISIBLE bar to VISIBLE; a GONE bar stays hidden.
     */
    private void showPD() {
        if (progressBar != null && progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
