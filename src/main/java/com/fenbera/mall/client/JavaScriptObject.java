/*
 * Bridge object exposed to page JavaScript, whose @JavascriptInterface methods are callable from
 * the WebView. jsWeiXinByData starts a WeChat payment from a JSON string. It uses a ready
 * prepay_id, or else builds an order from the JSON fields, and reports through "com.wxpay.over"
 * broadcasts. The other bridge methods only forward to the JsCallBack supplied by the host and do
 * nothing when it is null.
 */
package com.fenbera.mall.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenbera.mall.R;
import com.fenbera.mall.entity.WXPayItem;
import com.fenbera.mall.util.WXPayOrderUtil;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptObject {


    private WebView mWebView;

    private Context mContext;
    private UMShareAPI mShareAPI;
    private JsCallBack jsCallBack;

    public JavaScriptObject(Context activityContext, WebView webView, UMShareAPI shareAPI, JsCallBack jsCallBack) {
        this.mContext = activityContext;
        this.mWebView = webView;
        this.mShareAPI = shareAPI;
        this.jsCallBack=jsCallBack;
    }

    /**
     * Implemented by the host; WebView calls these from its JavaScript bridge thread rather than
     * the UI thread, so view work must be posted to the main thread.
     */
    public interface JsCallBack{
        void wxLogin(String method);
        void shareMsg(String title,String body,String img,String jumpUrl,String url);
        void jsShareInWeb(int type, String title, String content, String shortUrl, String url);
        void selectPhoto();
    }

    @JavascriptInterface
    public void jsWeiXinByData(String jsonStr,String method) {
        // Stays null if the JSON fails to parse, carries retcode or lacks prepay_id, and all three
        // cases lead to the order-building branch.
        String prepayid = null;

        WXPayOrderUtil wxPayUtil = new WXPayOrderUtil(mContext);

        // A result=true broadcast carrying the method name goes out before any parsing; on the
        // failure path a second broadcast with result=false follows it.
        Intent intent = new Intent("com.wxpay.over");
        intent.putExtra("result", true);
        intent.putExtra("method",method);
        mContext.sendBroadcast(intent);

        try {
            JSONObject json = new JSONObject(jsonStr);
            if(json!=null){
                if(!json.has("retcode")){   //判断是否返回错误码
                    prepayid = json.getString("prepay_id");
                }
            }
        } catch (JSONException e) {
            Log.e("excep","has not prepay_id");
        }
        // A prepay_id is used directly only if it is non-empty and starts with "wx" or "WX"; for
        // example "wx123" goes to pay2WX, while "abc" or a missing value builds an order.
        if (TextUtils.isEmpty(prepayid)||!prepayid.startsWith("wx")&&!prepayid.startsWith("WX")) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                if(json!=null){
                    if(!json.has("retcode")){   //判断是否返回错误码
                        // The order takes body, notify_url, out_trade_no and total_fee from the
                        // JSON, plus app id, merchant id and key from string resources; a missing
                        // field throws JSONException and falls through to the failure broadcast.
                        WXPayItem wxPayItem = new WXPayItem();
                        wxPayItem.appid =mContext.getString(R.string.app_id);
                        wxPayItem.body = json.getString("body");
                        wxPayItem.mch_id = mContext.getString(R.string.mchid);
                        wxPayItem.notify_url = json.getString("notify_url");
                        wxPayItem.out_trade_no = json.getString("out_trade_no");
                        wxPayItem.total_fee = json.getString("total_fee");
                        wxPayItem.key = mContext.getString(R.string.key);
                        wxPayUtil.orderPay(wxPayItem);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when the JSON is unparseable, has retcode or lacks a required field.
            Intent intent2 = new Intent("com.wxpay.over");
            intent2.putExtra("result", false);
            intent2.putExtra("msg", "{\"resultCode\": \"1\",\"resultMsg\": \"获取prepay_id出错！\"}");
            mContext.sendBroadcast(intent2);
        }else{
            wxPayUtil.pay2WX(prepayid);
        }
    }

    //通知app去微信登录
    @JavascriptInterface
    public void jsWeiXinLogin(String method) {
        if(jsCallBack!=null){
            jsCallBack.wxLogin(method);
        }
    }

    @JavascriptInterface
    public void jsShare(String title, String content, String shortUrl, String jumpUrl, String url) {
        if (jsCallBack!=null){
            // The page's shortUrl argument fills the img parameter of shareMsg.
            jsCallBack.shareMsg(title, content, shortUrl, jumpUrl, url);
        }
    }

    @JavascriptInterface
    public void jsShareInWeb(int type,String title, String content, String shortUrl,String url){
        if (jsCallBack!=null){
            jsCallBack.jsShareInWeb(type, title,content,shortUrl,url);
        }
    }

    @JavascriptInterface
    public void jsSelectPhoto(){
        if(jsCallBack!=null){
            jsCallBack.selectPhoto();
        }
    }

}
