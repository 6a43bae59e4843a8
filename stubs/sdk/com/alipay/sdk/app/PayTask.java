package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt): it takes no payment.
 * It answers unpaid (6001, the user's cancel) with the order it was given as its result,
 * unless a test's own call sets another status in {@link #resultStatus}.
 */
public class PayTask {

    public static String resultStatus = "6001";
    public static String lastOrder;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        lastOrder = orderInfo;
        return "resultStatus={" + resultStatus + "};memo={};result={" + orderInfo + "}";
    }
}
