/*
 * Handles the app side of WeChat Pay. orderPay builds a signed XML unified order on a new thread,
 * posts it, and parses the XML reply. On success it hands the prepay_id to pay2WX, which signs a
 * PayReq and sends it to the WeChat app. Failures found along that path, and the final result
 * reported by WXPayEntryActivity, become "com.wxpay.over" broadcasts through sendResult, which
 * MainActivity forwards to the page. Both signatures come from sign, which requires its parameters
 * in sorted key order.
 */
package com.fenbera.mall.util;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.fenbera.mall.R;
import com.fenbera.mall.entity.WXPayItem;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class WXPayOrderUtil {

    private Context context;
    /**
     * Created once per instance with the app_id resource. registerApp runs before each send.
     */
    private IWXAPI api;

    public WXPayOrderUtil(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, context.getString(R.string.app_id));
    }

    // 调起微信支付
    public void pay2WX(String prepayId) {
        PayReq req = new PayReq();
        req.appId = context.getString(R.string.app_id);
        req.partnerId = context.getString(R.string.mchid);
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonce();
        // Seconds since the epoch, not milliseconds.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The TreeMap keeps keys sorted for sign. These lowercase keys are the names that get
        // signed, and they differ from the PayReq field names.
        Map<String, String> params = new TreeMap<>();
        params.put("appid", req.appId);
        params.put("partnerid", req.partnerId);
        params.put("prepayid", req.prepayId);
        params.put("package", req.packageValue);
        params.put("noncestr", req.nonceStr);
        params.put("timestamp", req.timeStamp);
        req.sign = sign(params, context.getString(R.string.key));
        api.registerApp(req.appId);
        // When sendReq returns false, for example with WeChat absent as under Robolectric, the
        // page gets code "1" and a message.
        if (!api.sendReq(req)) {
            sendResult(context, false, "1", "未安装微信或微信版本过低");
        }
    }

    // 统一下单，拿到prepay_id后调起支付
    public void orderPay(WXPayItem item) {
        // Network I/O runs off the main thread. Every outcome leaves this thread only as a
        // broadcast, and pay2WX also runs on this thread.
        new Thread(() -> {
            try {
                Map<String, String> params = new TreeMap<>();
                params.put("appid", item.appid);
                params.put("body", item.body);
                params.put("mch_id", item.mch_id);
                params.put("nonce_str", nonce());
                params.put("notify_url", item.notify_url);
                params.put("out_trade_no", item.out_trade_no);
                params.put("spbill_create_ip", InetAddress.getLocalHost().getHostAddress());
                params.put("total_fee", item.total_fee);
                params.put("trade_type", "APP");
                // Signs every field put so far and then adds "sign" last, so the signature never
                // covers itself. Null or empty values are left out of the signature.
                params.put("sign", sign(params, item.key));
                // Produces <xml><appid><![CDATA[...]]></appid>...</xml> with the fields in sorted
                // key order.
                StringBuilder xml = new StringBuilder("<xml>");
                for (Map.Entry<String, String> e : params.entrySet()) {
                    xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue())
                            .append("]]></").append(e.getKey()).append('>');
                }
                xml.append("</xml>");
                // A URL saved under "wxpay_order_url" in config preferences replaces the resource
                // default. The pay test uses this to point at a local server.
                String orderUrl = SharedPrefUtils.getString(context, "wxpay_order_url", R.string.wxpay_order_url);
                HttpURLConnection conn = (HttpURLConnection) new URL(orderUrl).openConnection();
                // Writing to the output stream makes HttpURLConnection send a POST.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
                }
                Map<String, String> result = new HashMap<>();
                XmlPullParser parser = Xml.newPullParser();
                // getInputStream throws on an HTTP error status. The catch below then reports
                // "下单失败：" with the exception message.
                parser.setInput(conn.getInputStream(), "UTF-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    // Depth 2 means direct children of the root <xml>. nextText returns the text
                    // whether it is CDATA or plain, so
                    // <result_code><![CDATA[SUCCESS]]></result_code> stores result_code=SUCCESS.
                    if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                        result.put(parser.getName(), parser.nextText());
                    }
                }
                String prepayId = result.get("prepay_id");
                // Payment needs both result_code SUCCESS and a prepay_id. Otherwise err_code_des
                // is preferred as the message, with return_msg as the fallback.
                if ("SUCCESS".equals(result.get("result_code")) && prepayId != null) {
                    pay2WX(prepayId);
                } else {
                    String msg = result.get("err_code_des");
                    sendResult(context, false, "1", msg != null ? msg : result.get("return_msg"));
                }
            } catch (Exception e) {
                sendResult(context, false, "1", "下单失败：" + e.getMessage());
            }
        }).start();
    }

    // 通过广播把支付结果交给页面
    public static void sendResult(Context context, boolean result, String code, String msg) {
        // The action must match the IntentFilter in MainActivity. No "method" extra is added, so
        // the receiver treats this as a result.
        Intent intent = new Intent("com.wxpay.over");
        intent.putExtra("result", result);
        try {
            // For example {"resultCode":"1","resultMsg":"..."}. org.json drops a key whose value
            // is null, so a null msg leaves resultMsg out.
            intent.putExtra("msg", new JSONObject().put("resultCode", code).put("resultMsg", msg).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(intent);
    }

    // 微信支付签名：参数按名排序拼接，末尾加key，MD5后转大写
    private static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Example: {appid=a, body=b} with key k gives "appid=a&body=b&key=k". Null or empty
            // values are skipped.
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(key);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as positive. %032X restores leading zeros
            // and prints 32 uppercase hex digits.
            return String.format("%032X", new BigInteger(1, md5));
        } catch (Exception e) {
            // Only an unavailable MD5 algorithm can land here, and it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String nonce() {
        // A 32-character random hex string, made from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
