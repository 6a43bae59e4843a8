package com.lf.pay;

public interface PayListener {

    /**
     * @param result PayManager.PAY_RESULT_SUCCESS, PAY_RESULT_FAIL or PAY_RESULT_CANCLE
     * @param from   PayManager.PAY_ALIPAY or PAY_WXPAY
     */
    void payResult(String orderId, int result, int from, String describe);
}
