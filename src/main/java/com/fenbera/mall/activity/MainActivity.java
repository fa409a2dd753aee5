/*
 * Hosts the shop's web pages in a WebView and connects them to native features. Page scripts call
 * in through a JavaScriptObject registered as "MQModel". That object calls back through the
 * JsCallBack methods here, which post their work to the UI thread to start WeChat login, the share
 * panel, a direct share or the photo picker. Results go back to the page through callJs, which
 * loads a "javascript:" URL naming a page function. Pay results arrive as "com.wxpay.over"
 * broadcasts and login results arrive through authListener. Each window adds itself to
 * ActivityController in onCreate and removes itself in onDestroy, and onBackPressed relies on that
 * list.
 */
package com.fenbera.mall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenbera.mall.R;
import com.fenbera.mall.client.JavaScriptObject;
import com.fenbera.mall.client.MyWebChromeClient;
import com.fenbera.mall.client.MyWebViewClient;
import com.fenbera.mall.util.ShareSDKUtils;
import com.fenbera.mall.util.XUtils;
import com.fenbera.mall.view.PullToRefreshLayout;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements JavaScriptObject.JsCallBack, MyWebViewClient.TitleCallback {

    private static final int REQUEST_PHOTO = 1;

    private WebView webView;
    private TextView tvTitle;
    private MyWebViewClient webViewClient;
    /**
     * True when the window was started with ACTION_MAIN. onBackPressed reads it when the WebView
     * has no history left, to choose between closing every window and closing only this one.
     */
    private boolean isMainView;
    private String payMethod;
    /**
     * Set by wxLogin before authorization starts, and read by authListener.onComplete to name the
     * page function that gets the user data.
     */
    private String loginMethod;

    // 微信支付结果：第一条广播带回调方法名，之后的结果交给该方法
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with a "method" extra only records the callback name.
            // WXPayOrderUtil.sendResult never adds that extra, so every pay result takes the else
            // branch.
            String method = intent.getStringExtra("method");
            if (method != null) {
                payMethod = method;
            } else {
                // The "msg" extra is the JSON text built by WXPayOrderUtil.sendResult. It is
                // passed as a JavaScript object literal, for example
                // onPay({"resultCode":"-2",...}).
                callJs(payMethod, intent.getStringExtra("msg"));
            }
        }
    };

    /**
     * Package-visible, and MainActivityTest calls onComplete on it directly. The user map becomes
     * a JSON object, so {openid=o1} turns into onLogin({"openid":"o1"}). On error only a toast is
     * shown and the page function is not called.
     */
    final UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            callJs(loginMethod, new JSONObject(data).toString());
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            XUtils.show("微信登录失败：" + t.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        XUtils.init(this);
        ActivityController.add(this);
        // Only a launcher-style intent makes this the main view. A window opened with just a "url"
        // extra and no action is not.
        setMainView(Intent.ACTION_MAIN.equals(getIntent().getAction()));
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. It is registered
        // before any page script can start a payment, and onDestroy undoes it.
        registerReceiver(payReceiver, new IntentFilter("com.wxpay.over"), RECEIVER_NOT_EXPORTED);

        tvTitle = findViewById(R.id.tv_title);
        View progressBar = findViewById(R.id.progress_bar);
        PullToRefreshLayout pullToRefreshLayout = findViewById(R.id.pull_layout);
        webView = findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // The final argument is the JsCallBack target. JavaScript is enabled first, because
        // otherwise page scripts could not reach window.MQModel.
        webView.addJavascriptInterface(new JavaScriptObject(this, webView, UMShareAPI.get(this), this), "MQModel");

        // Kept as a field because changeTitle uses getDomain on it after onCreate returns.
        webViewClient = new MyWebViewClient();
        webViewClient.setContext(this);
        webViewClient.setPullToRefreshLayout(pullToRefreshLayout);
        webViewClient.setProgressBar(progressBar);
        webViewClient.setTvTitle(tvTitle);
        webViewClient.setTitleCallback(this);
        webView.setWebViewClient(webViewClient);

        MyWebChromeClient chromeClient = new MyWebChromeClient();
        chromeClient.setPullToRefreshLayout(pullToRefreshLayout);
        chromeClient.setProgressBar(progressBar);
        chromeClient.setTvTitle(tvTitle);
        webView.setWebChromeClient(chromeClient);

        // The pull gesture only reloads the page. The clients stop the spinner: the tests expect
        // it to stop at progress 100, or about three seconds after a page starts.
        pullToRefreshLayout.setOnRefreshListener(() -> webView.reload());

        // A "url" extra wins even with ACTION_MAIN. Without one, the home_url resource is used.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = getString(R.string.home_url);
        }
        webView.loadUrl(url);
        // The title shows the URL's domain right away, before the page reports its own title.
        changeTitle(url);
    }

    public void setMainView(boolean mainView) {
        isMainView = mainView;
    }

    @Override
    public void changeTitle(String url) {
        tvTitle.setText(webViewClient.getDomain(url));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. With no history, the launcher window closes every
        // registered window and any other window closes only itself.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (isMainView) {
            ActivityController.finishAll();
        } else {
            finish();
        }
    }

    @Override
    public void wxLogin(String method) {
        loginMethod = method;
        // Bridge calls come from the page off the main thread, so each callback posts its UI work
        // with runOnUiThread.
        runOnUiThread(() -> UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener));
    }

    @Override
    public void shareMsg(String title, String body, String img, String jumpUrl, String url) {
        runOnUiThread(() -> {
            // 截取当前页面（缩小为四分之一）作为分享面板的背景
            View decor = getWindow().getDecorView();
            // Integer division shrinks each side to a quarter, for example 1080x1920 becomes
            // 270x480. That is a sixteenth of the pixels, and RGB_565 stores each at two bytes.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth() / 4, decor.getHeight() / 4, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas by the same factor lets the full-size view draw into the smaller
            // bitmap.
            canvas.scale(0.25f, 0.25f);
            decor.draw(canvas);
            // The bitmap travels as a Parcelable extra to MyShareActivity, and the page's title is
            // sent under the "text" key.
            startActivity(new Intent(this, MyShareActivity.class).putExtra("bitmap", bitmap).putExtra("text", title)
                    .putExtra("url", url).putExtra("img", img).putExtra("body", body));
        });
    }

    @Override
    public void jsShareInWeb(int type, String title, String content, String shortUrl, String url) {
        // type indexes ShareSDKUtils.MEDIAS, so 3 picks SINA. shortUrl goes into the img slot and
        // becomes the share thumbnail.
        runOnUiThread(() -> ShareSDKUtils.shareItem(this, title, url, shortUrl, content, type));
    }

    @Override
    public void selectPhoto() {
        // The picked image comes back in onActivityResult under REQUEST_PHOTO.
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PHOTO));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code sends nothing to the page.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                // copied into memory until then.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                callJs("selectPhotoCallback", "'data:image/*;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "'");
            } catch (Exception e) {
                XUtils.show("读取图片失败");
            }
        }
    }

    private void callJs(String method, String arg) {
        // Loading a "javascript:" URL runs the call in the current page. arg is inserted verbatim,
        // so callers pass ready-made literal text such as a JSON object or a quoted string.
        webView.loadUrl("javascript:" + method + "(" + arg + ")");
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Leaving ActivityController stops a later finishAll
        // from reaching this destroyed window.
        unregisterReceiver(payReceiver);
        ActivityController.remove(this);
        super.onDestroy();
    }
}
