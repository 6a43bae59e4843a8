package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's factory (a billing service, not rebuilt). Its API reaches no WeChat app:
 * it keeps the registered app id and every request sent, where a test can read them.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        StandInApi api = new StandInApi();
        api.appId = appId;
        return api;
    }

    public static class StandInApi implements IWXAPI {
        public String appId;
        public final List<PayReq> sent = new ArrayList<>();

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(PayReq req) {
            sent.add(req);
            return true;
        }
    }
}
