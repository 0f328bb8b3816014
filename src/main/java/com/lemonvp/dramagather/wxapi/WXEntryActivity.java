/*
 * Bridges the Dart "WXLogin" call to WeChat's auth flow. login stores the pending channel result
 * in a static field and sends a SendAuth request through the SDK. WeChat later starts this
 * activity, whose onCreate hands the launching intent to the SDK, which calls onResp. onResp
 * answers the stored result with the auth code or the error, then clears it. A response that is
 * not an auth response, or that arrives with no stored result, is only logged before the activity
 * finishes.
 */
package com.lemonvp.dramagather.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lemonvp.dramagather.DramaMasterApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodChannel;

/**
 * WeChat starts this activity with its answer to a request.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * The "WXLogin" result, answered when WeChat's auth response arrives.
     */
    private static MethodChannel.Result loginResult = null;

    /**
     * A later call overwrites the stored result, so only the latest caller receives WeChat's
     * answer.
     */
    public static void login(MethodChannel.Result result) {
        loginResult = result;
        // Needs DramaMasterApplication.instance, so the Application's onCreate must already have
        // run.
        IWXAPI api = WXAPIFactory.createWXAPI(DramaMasterApplication.instance, "YOUR_WX_APP_ID", true);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        if (!api.sendReq(req)) {
            // WeChat is missing or refused the request: no answer will come.
            Log.e("wx login", "sendReq failed");
            // Cleared before answering so that a stray response cannot answer the same result a
            // second time.
            loginResult = null;
            result.error("-1", "wechat unavailable", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        // The SDK reads WeChat's answer from the launching intent and dispatches it to onReq or
        // onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("wx resp", "errCode:" + resp.errCode);
        // Share responses skip this branch, and so do auth responses with no pending login, but
        // they still reach finish below.
        if (resp instanceof SendAuth.Resp && loginResult != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                loginResult.success(((SendAuth.Resp) resp).code);
            } else {
                loginResult.error(String.valueOf(resp.errCode), resp.errStr, null);
            }
            loginResult = null;
        }
        // Finishes in every case; onCreate sets no content view, so the activity exists only to
        // receive the answer.
        finish();
    }
}
