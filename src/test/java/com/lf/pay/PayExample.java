package com.lf.pay;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

/**
 * An app that takes payments through the library, played under Robolectric with the pay-server stand-in.
 * No test: it asserts nothing and the test run leaves it out. Run it with: mvn test -Dtest=PayExample
 */
public class PayExample extends PayTestBase {

    @Test
    public void run() throws Exception {
        PayManager manager = PayManager.getInstance();
        manager.setAppKey("example-key");
        manager.setUserId("example-user");
        manager.setPayListener((orderId, result, from, describe) -> {
            System.out.println("PayListener: order '" + orderId + "', result " + result + " (1 success, 0 fail, -1 cancel), from "
                    + (from == PayManager.PAY_ALIPAY ? "Alipay" : "WeChat") + ": " + describe);
            results.add(orderId);
        });
        manager.init(activity);

        manager.pay(activity, PayManager.PAY_ALIPAY, bean("order-1", "Coffee", 12.5));
        await(() -> results.size() == 1);

        installPlugin(); // the pay-plugin app is on the phone
        manager.pay(activity, PayManager.PAY_WXPAY, bean("order-2", "Tea", 8));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        // the plugin app takes the payment and tells its result
        JSONObject info = new JSONObject(started[0].getStringExtra("pay_info"));
        activity.sendBroadcast(new Intent("com.lf.pay.plugin.result").putExtra("orderId", info.getString("orderId"))
                .putExtra("result", PayManager.PAY_RESULT_SUCCESS)
                .putExtra("reason", "paid " + info.getDouble("price") + " for " + info.getString("subject")));
        await(() -> results.size() == 2);
    }

    private static PayBean bean(String orderId, String goods, double price) {
        PayBean bean = new PayBean();
        bean.setOrderId(orderId);
        bean.setGoodsId(goods.toLowerCase());
        bean.setSubject(goods);
        bean.setBody("One " + goods);
        bean.setPrice(price);
        return bean;
    }
}
