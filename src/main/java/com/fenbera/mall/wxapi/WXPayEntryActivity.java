/*
 * Receives WeChat's pay response. onCreate hands the launching intent to a fresh IWXAPI, which
 * dispatches it to onReq or onResp, and then the activity finishes. A pay response becomes a
 * pay-result broadcast whose code is the numeric errCode, and success is true only for ERR_OK. For
 * example, a user cancel reaches the page as "resultCode":"-2".
 */
package com.fenbera.mall.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.fenbera.mall.R;
import com.fenbera.mall.util.WXPayOrderUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 微信支付结果回调，由微信SDK按此类名启动
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, getString(R.string.app_id)).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of other command types are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WXPayOrderUtil.sendResult(this, resp.errCode == BaseResp.ErrCode.ERR_OK, String.valueOf(resp.errCode),
                    resp.errStr);
        }
    }
}
