/*
 * Order fields read by WXPayOrderUtil.orderPay. key signs the request but is not sent in it.
 */
package com.fenbera.mall.entity;

public class WXPayItem {
    public String appid;
    public String body;
    public String mch_id;
    public String notify_url;
    public String out_trade_no;
    public String total_fee;
    public String key;
}
