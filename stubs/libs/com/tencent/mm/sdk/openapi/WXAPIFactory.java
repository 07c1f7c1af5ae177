/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves.
 * A small replacement written from this app's calls, not the library's code, and not a payment
 * service: it never pays. sendReq plays the WeChat round trip in the small: it starts the app's
 * <package>.wxapi.WXPayEntryActivity with the answer in the intent's extras, and handleIntent
 * reads it back into a PayResp for onResp. A complete request from a registered app is answered
 * with `answer` (ERR_USER_CANCEL unless a test in this package sets it); an unregistered app or
 * an incomplete request is answered with ERR_COMM.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    /** The errCode given to a complete payment request; only a test in this package may change it. */
    static int answer = BaseResp.ErrCode.ERR_USER_CANCEL;

    private static final String EXTRA_TYPE = "com.tencent.mm.sdk.resp.type";
    private static final String EXTRA_ERR_CODE = "com.tencent.mm.sdk.resp.errCode";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {

        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq pay = (PayReq) req;
            boolean complete = !TextUtils.isEmpty(pay.appId) && !TextUtils.isEmpty(pay.partnerId)
                    && !TextUtils.isEmpty(pay.prepayId) && !TextUtils.isEmpty(pay.packageValue)
                    && !TextUtils.isEmpty(pay.nonceStr) && !TextUtils.isEmpty(pay.timeStamp)
                    && !TextUtils.isEmpty(pay.sign);
            int errCode = !TextUtils.isEmpty(appId) && complete ? answer : BaseResp.ErrCode.ERR_COMM;

            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.putExtra(EXTRA_TYPE, pay.getType());
            intent.putExtra(EXTRA_ERR_CODE, errCode);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)
                    || intent.getIntExtra(EXTRA_TYPE, 0) != PayReq.TYPE) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }
    }
}
