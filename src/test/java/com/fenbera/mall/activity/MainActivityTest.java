/*
 * Robolectric tests that drive MainActivity and the parts it wires together through their public
 * surfaces: the JS bridge taken from the web view's shadow, the web and chrome clients, the pull
 * layout, the share panel and the WeChat pay entry. Activities are started through start, which
 * records each controller so destroyAll can destroy them after every test. Destroying them
 * unregisters receivers and removes windows from ActivityController. Page callbacks are checked by
 * idling the main looper and then reading the last URL loaded into the web view.
 */
package com.fenbera.mall.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.support.v4.widget.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.fenbera.mall.*;
import com.fenbera.mall.client.*;
import com.fenbera.mall.wxapi.*;
import com.sun.net.httpserver.*;
import com.tencent.mm.opensdk.channel.*;
import com.tencent.mm.opensdk.modelbase.*;
import com.tencent.mm.opensdk.modelpay.*;
import com.umeng.socialize.bean.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static so the helper methods can add to it. destroyAll empties it after each test.
     */
    private static final List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new ArrayList<>();

    static MainActivity start(Intent intent) {
        // setup runs the full create-to-resume cycle. The method returns the activity of the
        // controller just added.
        started.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return started.get(started.size() - 1).get();
    }

    static MainActivity launch() {
        // ACTION_MAIN makes this window the main view.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static MainActivity detail(int id) {
        // No action is set, so the window is not the main view and it loads the "url" extra.
        return start(new Intent().putExtra("url", "http://shop.example/product/detail/" + id));
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static JavaScriptObject bridge(MainActivity activity) {
        // The object MainActivity registered under "MQModel" in onCreate.
        return (JavaScriptObject) shadowOf(web(activity)).getJavascriptInterface("MQModel");
    }

    static void idle(int seconds) {
        // Advances the main looper's clock and runs tasks due within that time. idle(0) runs only
        // the tasks already due, such as delivered broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String page(MainActivity activity) {
        // Idling first lets pending broadcasts, such as pay results, reach the page before the URL
        // is read.
        idle(0);
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    @After
    public void destroyAll() {
        // Each destroy runs onDestroy, which unregisters payReceiver and leaves
        // ActivityController.
        started.forEach(controller -> controller.destroy());
        started.clear();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void opensHomePageOrTheUrlExtra() {
        MainActivity home = launch();
        // In the test build, home_url resolves to this address, and the title shows its domain.
        assertEquals("http://shop.example/", page(home));
        assertEquals("shop.example", title(home));
        // A "url" extra wins even for a launcher intent.
        assertEquals("https://m.shop.example/cart/", page(start(new Intent(Intent.ACTION_MAIN).putExtra("url", "https://m.shop.example/cart/"))));
    }

    @Test
    public void showsTitleAndProgressWhileLoading() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        View progress = activity.findViewById(R.id.progress_bar);

        // Full progress hides the bar as INVISIBLE, and any lower value shows it again.
        chrome.onProgressChanged(web(activity), 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        chrome.onProgressChanged(web(activity), 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onReceivedTitle(web(activity), "商品详情");
        assertEquals("商品详情", title(activity));
        // A title that is itself a host name is shown as empty.
        chrome.onReceivedTitle(web(activity), "www.shop.example");
        assertEquals("", title(activity));
    }

    @Test
    public void pullReloadsAndEndsWhenLoadedOrAfterThreeSeconds() throws Exception {
        MainActivity activity = launch();
        SwipeRefreshLayout pull = activity.findViewById(R.id.pull_layout);
        // as a finished pull gesture does
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the private field where setOnRefreshListener stores the listener. It is
        // read by reflection because there is no getter.
        listener.setAccessible(true);

        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Exactly one reload per pull.
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
        shadowOf(web(activity)).getWebChromeClient().onProgressChanged(web(activity), 100);
        assertFalse(pull.isRefreshing());

        pull.setRefreshing(true);
        // After a page starts with no progress reported, refreshing must still end on its own.
        client(activity).onPageStarted(web(activity), "http://shop.example/", null);
        // Waits in real time and then runs whatever was posted to the main looper.
        Thread.sleep(3300);
        idle(0);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void routesLinks() {
        MainActivity first = launch();
        WebViewClient client = client(first);
        // QQ chat, with QQ, then without: nothing takes the intent
        String qqLink = "http://wpa.qq.com/msgrd?v=3&uin=10001&site=qq&menu=yes";
        // The uin from the link is carried into the mqqwpa chat URL.
        assertTrue(client.shouldOverrideUrlLoading(web(first), qqLink));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", shadowOf(first).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity fail when nothing resolves the intent. QQ's
        // absence is then reported with a toast.
        shadowOf(first.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(first), qqLink));
        assertEquals("手机没有安装QQ", ShadowToast.getTextOfLatestToast());
        // Weixin links are still taken over even when nothing can open them.
        assertTrue(client.shouldOverrideUrlLoading(web(first), "weixin://dl/business"));
        shadowOf(first.getApplication()).checkActivities(false);
        // other links go to the system
        assertTrue(client.shouldOverrideUrlLoading(web(first), "tel:4000000000"));
        // The tel link is sent unchanged as the started intent's data.
        assertEquals("tel:4000000000", shadowOf(first).getNextStartedActivity().getDataString());
        // a detail link loads in place on top, in a new window after the user has moved on
        String detailLink = "http://shop.example/Product/Detail/4347";
        // false means the WebView loads the link itself, and no new window starts.
        assertFalse(client.shouldOverrideUrlLoading(web(first), detailLink));
        assertNull(shadowOf(first).getNextStartedActivity());
        // An in-place load also moves the title to the new domain.
        assertFalse(client.shouldOverrideUrlLoading(web(first), "http://m.shop.example/category"));
        assertEquals("m.shop.example", title(first));
        // The same detail link, after the page has moved to another URL, opens a new window with
        // the link in its "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(web(first), detailLink));
        assertEquals(detailLink, shadowOf(first).getNextStartedActivity().getStringExtra("url"));
        // a link in the newest window makes it the main view, and closes the first
        MainActivity detail = detail(4347);
        // A link inside the newer window is loaded in place.
        assertFalse(client(detail).shouldOverrideUrlLoading(web(detail), "http://shop.example/"));
        assertTrue(first.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void showsErrorPageAndBlocksHijackedRequests() throws Exception {
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        // A load error replaces the page with the bundled error page, and the next line checks
        // that asset exists.
        client.onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://shop.example/");
        assertEquals("file:///android_asset/www/ErrorPage.htm", page(activity));
        assertNotNull(activity.getAssets().open("www/ErrorPage.htm"));

        // A request to a bare IP address gets a substitute response with no data. Returning null
        // for the shop subdomain and the third-party CDN lets the WebView load them normally.
        assertNull(client.shouldInterceptRequest(web(activity), request("http://203.0.113.7/ad.js")).getData());
        assertNull(client.shouldInterceptRequest(web(activity), request("http://img.shop.example/1.png")));
        assertNull(client.shouldInterceptRequest(web(activity), request("https://cdn.example.com/jquery.js")));
    }

    private static WebResourceRequest request(String url) {
        // Every method on this proxy returns the Uri, so only getUrl can be called on it
        // meaningfully.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backGoesBackThenClosesThisOrAllWindows() {
        MainActivity main = launch();
        MainActivity detail = detail(1);
        // With history available, back only goes back and the window stays open.
        shadowOf(web(detail)).setCanGoBack(true);
        detail.onBackPressed();
        assertEquals(1, shadowOf(web(detail)).getGoBackInvocations());
        assertFalse(detail.isFinishing());

        // Without history, a non-main window closes only itself.
        shadowOf(web(detail)).setCanGoBack(false);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertFalse(main.isFinishing());

        // Back on the main window with no history closes every window, including one opened after
        // it.
        MainActivity other = detail(2);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void jsShareOpensThePanelWhoseTargetsShare() {
        MainActivity activity = launch();
        // Ends in MainActivity.shareMsg, which opens MyShareActivity with a screenshot and the
        // share fields.
        bridge(activity).jsShare("好物", "描述", "http://shop.example/1.png", "http://shop.example/j", "http://shop.example/p/1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent.getParcelableExtra("bitmap"));
        assertEquals("描述", intent.getStringExtra("body"));
        MyShareActivity share = panel(intent);
        ViewGroup bg = share.findViewById(R.id.share_bg);

        // The immediate second click starts no second share, as the null check below shows.
        bg.getChildAt(2).performClick();
        bg.getChildAt(2).performClick();
        Intent qq = shadowOf(share).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The shared text holds the title first and the link last.
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)好物.*http://shop.example/p/1"));
        assertNull(shadowOf(share).getNextStartedActivity());
        // The panel stays open after a QQ share.
        idle(2);
        assertFalse(share.isFinishing());

        bg.getChildAt(4).performClick();
        assertEquals("com.tencent.mm", shadowOf(share).getNextStartedActivity().getPackage());
        // After a WeChat share, the panel closes within two seconds.
        idle(2);
        assertTrue(share.isFinishing());
    }

    private static MyShareActivity panel(Intent intent) {
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
        idle(2);
        return share;
    }

    @Test
    public void panelWithoutTextSharesNothingAndClosesByButtonOrBack() {
        MyShareActivity share = panel(new Intent().putExtra("url", "http://shop.example/p/1"));
        ViewGroup bg = share.findViewById(R.id.share_bg);
        // Without a "text" extra, picking a target starts nothing.
        bg.getChildAt(3).performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
        // Child 1 closes the panel after its delay.
        bg.getChildAt(1).performClick();
        idle(2);
        assertTrue(share.isFinishing());

        // The back key also closes a panel that has no extras at all.
        share = panel(new Intent());
        share.onBackPressed();
        idle(2);
        assertTrue(share.isFinishing());
    }

    @Test
    public void jsShareInWebSharesToTheGivenTargetAndWeiboComesBack() {
        MainActivity activity = launch();
        // Type 3 picks SINA from ShareSDKUtils.MEDIAS, so the Weibo package is targeted.
        bridge(activity).jsShareInWeb(3, "好物", "描述", "http://shop.example/1.png", "http://shop.example/p/1");
        Intent weibo = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertTrue(weibo.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://shop.example/p/1"));
        // WBShareActivity finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).create().get().isFinishing());
    }

    @Test
    public void wxLoginHandsTheUserToThePageOrSaysItFailed() {
        MainActivity activity = launch();
        // WeChat is not present here, so authorization fails and only a toast appears.
        bridge(activity).jsWeiXinLogin("onLogin");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("微信登录失败"));
        // Completing the listener directly shows the user map arriving as JSON in the named
        // function.
        activity.authListener.onComplete(SHARE_MEDIA.WEIXIN, 2, Collections.singletonMap("openid", "o1"));
        assertEquals("javascript:onLogin({\"openid\":\"o1\"})", page(activity));
    }

    @Test
    public void payTellsThePageEveryOutcome() {
        MainActivity activity = launch();
        // A prepay_id skips the order step. The send fails because WeChat is absent, and the page
        // gets the "未安装微信" message.
        bridge(activity).jsWeiXinByData("{\"prepay_id\":\"wx2016\"}", "onPay");
        assertTrue(page(activity).matches("javascript:onPay\\(.*未安装微信.*\\)"));
        // Unparseable data reaches the page as a prepay_id error message.
        bridge(activity).jsWeiXinByData("{broken", "onPay");
        assertTrue(page(activity).contains("获取prepay_id出错！"));

        // Builds the bundle a WeChat pay answer carries: a cancelled PayResp and the token entry.
        Bundle answer = new Bundle();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://pay";
        args.bundle = answer;
        // MMessageActV2 only starts an activity, and the shadow records that intent so the entry
        // activity can be built from it below.
        MMessageActV2.send(activity, args);
        Intent fromWeChat = shadowOf(activity).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).create().get().isFinishing());
        // The cancel code -2 travels through the broadcast and reaches the page as resultCode.
        assertTrue(page(activity).contains("\"resultCode\":\"-2\""));
    }

    @Test
    public void orderFieldsPlaceASignedOrderThenPay() throws Exception {
        List<String> orders = new ArrayList<>();
        // Port 0 on the loopback address picks a free port. The handler records each request body
        // and answers SUCCESS with a prepay_id.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            orders.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // prepay_id is sent without CDATA, so the parser must also accept plain text.
            byte[] body = "<xml><result_code><![CDATA[SUCCESS]]></result_code><prepay_id>wx2016</prepay_id></xml>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MainActivity activity = launch();
        // commit writes synchronously, so the order thread reads the new URL.
        activity.getSharedPreferences("config", 0).edit()
                .putString("wxpay_order_url", "http://localhost:" + server.getAddress().getPort() + "/").commit();
        bridge(activity).jsWeiXinByData("{\"body\":\"T恤\",\"notify_url\":\"http://shop.example/n\",\"out_trade_no\":\"16\",\"total_fee\":\"1\"}", "onPay");
        // Polls for up to about ten seconds until the failed pay step reaches the page. Each page
        // call idles the looper so the broadcast is delivered.
        for (int i = 0; i < 100 && !page(activity).contains("未安装微信"); i++) {
            Thread.sleep(100);
        }
        server.stop(0);
        assertTrue(page(activity).contains("未安装微信"));

        Map<String, String> fields = new TreeMap<>();
        // Collects every CDATA field of the first order, including sign.
        Matcher m = Pattern.compile("<(\\w+)><!\\[CDATA\\[(.*?)]]>").matcher(orders.get(0));
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        // Recomputes the signature the same way over the sorted fields with the app's key
        // resource, which proves the order was signed with that key.
        String sign = fields.remove("sign");
        StringBuilder text = new StringBuilder();
        fields.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((text + "key=" + activity.getString(R.string.key)).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032X", new BigInteger(1, md5)), sign);
    }

    @Test
    public void pickedPhotoReachesThePage() {
        MainActivity activity = launch();
        bridge(activity).jsSelectPhoto();
        // The bridge call starts the picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // The content resolver returns these three bytes for the photo Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Bytes {1,2,3} encode to "AQID" in the quoted data URL.
        assertEquals("javascript:selectPhotoCallback('data:image/*;base64,AQID')", page(activity));
    }
}
