/*
 * Receives result callbacks from the WeChat open SDK. The launching intent goes to
 * IWXAPI.handleIntent, which calls onReq or onResp on this activity. A share result is posted on
 * EventBus with just its errCode, while a login result is posted as the whole response. The
 * activity then closes itself.
 */
package com.android.travelorange.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.android.travelorange.BaseActivity;
import com.android.travelorange.Bus;
import com.android.travelorange.BusEvent;
import com.android.travelorange.Candy;
import com.android.travelorange.utils.WxHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the base setup throws, the activity closes before handleIntent, so no response is
        // delivered.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        api = WxHelper.Companion.iwxapi();
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, because the SDK can deliver a new result to a running
        // instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                break;
            default:

                break;
        }

        // Share subscribers receive only the integer errCode.
        if (baseResp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp msgResp = (SendMessageToWX.Resp) baseResp;
            Candy.INSTANCE.logd("wechat callback msgResp[errCode: " + baseResp.errCode + "]");
            EventBus.getDefault().post(
                    new BusEvent(Bus.INSTANCE.getWX_SHARE_CALLBACK(), baseResp.errCode));
        } else if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            Candy.INSTANCE.logd("wechat callback authResp[state: " + authResp.state +
                    "][url: " + authResp.url +
                    "][lang: " + authResp.lang +
                    "][country: " + authResp.country +
                    "]");
            // Login subscribers receive the whole SendAuth.Resp, so they can read its fields
            // directly.
            EventBus.getDefault().post(
                    new BusEvent(Bus.INSTANCE.getWX_LOGIN_CALLBACK(), baseResp));
        }
        // Finishes after every response, including types that match neither branch.
        finish();
    }
}
