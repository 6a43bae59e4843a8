/*
 * Starts an Alipay payment in two stages: the caller's order fields are posted to a server, whose
 * reply carries the order string, and the Alipay SDK is then run with that string on a new
 * background thread. The SDK's raw result is posted back to a Handler on the thread that built the
 * singleton, which maps the result status to a PayManager.paySuccess call. The singleton keeps the
 * first Context it is given, and that Context must be an Activity because the pay thread builds
 * PayTask from it.
 */
package com.lf.alipay.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.lf.controler.tools.download.DownloadCheckTask;
import com.lf.controler.tools.download.helper.LoadUtils;
import com.lf.controler.tools.download.helper.NetLoader;
import com.lf.pay.Constant;
import com.lf.pay.PayManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPay {

    /**
     * Created lazily by the first getInstance call; later calls ignore their Context argument and
     * reuse the first one.
     */
    public static AliPay mAliPay;

    private AliPayOrderUtil mOrderUtil;
    /**
     * Kept as given rather than as the application context, because the pay thread casts it to
     * Activity for PayTask; a non-Activity first caller makes that cast throw ClassCastException.
     */
    private Context mContext;

    public static AliPay getInstance(Context context) {
        if (mAliPay == null)
            mAliPay = new AliPay(context);
        return mAliPay;
    }

    private AliPay(Context context) {
        this.mContext = context;
        mOrderUtil = new AliPayOrderUtil(context.getApplicationContext());
    }

    /**
     * Only starts the order request; the outcome arrives later through PayManager.paySuccess,
     * never as a return value.
     */
    public void pay(String subject, String body, double price, String orderId, String goodsId) {
        mOrderUtil.loadOrder(subject, body, price, orderId, goodsId);
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Built with the no-arg constructor, so it delivers on the looper of the thread that
     * constructed this instance, normally the main thread, moving the listener call off the pay
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功

                    if (TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000")) {
                        Map<String, String> result = Util.getStringParams(resultInfo);
                        String name = result.get("out_trade_no");
                    }

                    // Status mapping: "9000" gives PAY_RESULT_SUCCESS, "8000" also gives
                    // PAY_RESULT_SUCCESS but with a message asking for server verification, and
                    // any other value, including null, gives PAY_RESULT_CANCLE; the order id is
                    // passed as an empty string in all three cases.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayManager.getInstance().paySuccess("", PayManager.PAY_RESULT_SUCCESS, PayManager.PAY_ALIPAY, "支付成功");
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            PayManager.getInstance().paySuccess("", PayManager.PAY_RESULT_SUCCESS, PayManager.PAY_ALIPAY, "支付成功，但需要去服务器验证");
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            PayManager.getInstance().paySuccess("", PayManager.PAY_RESULT_CANCLE, PayManager.PAY_ALIPAY, "取消支付");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public class AliPayOrderUtil extends NetLoader {

        public AliPayOrderUtil(Context context) {
            super(context);
        }

        /**
         * Price goes through string concatenation, so 0.01 is sent as "0.01" and 1 as "1.0";
         * appKey and user_id are read from Constant at call time, so they must be set before
         * paying.
         */
        public void loadOrder(String subject, String body, double price, String orderId, String goodsId) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("appKey", Constant.APP_KEY);
            map.put("user_id", Constant.user_id);
            map.put("subject", subject);
            map.put("body", body);
            map.put("price", price + "");
            map.put("goods_id", goodsId);
            map.put("out_trade_no", orderId);
            loadWithParams(map);
        }

        /**
         * The server's "message" field is the order string for the SDK. An empty value reports
         * PAY_RESULT_FAIL and returns ""; a missing key or bad JSON only prints the exception and
         * reports no result.
         */
        @Override
        public String parse(String json, Object... lastParam) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                final String order = jsonObject.getString("message");
                if (order == null || order.equals("")) {
                    PayManager.getInstance().paySuccess("", PayManager.PAY_RESULT_FAIL, PayManager.PAY_ALIPAY, "服务器数据获取异常");
                    return "";
                }
                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; the
                // true argument asks the SDK to show its loading indicator.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        PayTask alipay = new PayTask((Activity) mContext);
                        // 调用支付接口，获取支付结果
                        String result = alipay.pay(order, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The sys_time parameter carries the current millisecond time, so each order request
         * differs from the last.
         */
        @Override
        public DownloadCheckTask initDownloadTask() {
            DownloadCheckTask task = new DownloadCheckTask();
            task.mIsSimple = true;
            task.mUrl = "https://www.payhost.example/pay/alipayReturn.json";
            task.addParams("sys_time", System.currentTimeMillis() + "");
            LoadUtils.addUniversalParam(getContext(), task);
            return task;
        }
    }
}
