/*
 * Drives PayManager's Alipay, WeChat SDK and plugin routes against the server object, whose log,
 * params and answers record each request path, its query params and the response sent. Loads run
 * on worker threads and report through the main looper, so most tests start an action and then
 * await a condition. results holds one comma-joined orderId,result,from,describe entry per
 * reported payment, and nextStarted yields each started activity Intent in turn. Further tests
 * cover config loading, plugin install from assets or a download, a cut-off apk, a failed
 * NetLoader load, order checks and PayBean encoding.
 */
package com.lf.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lf.controler.tools.ApkUtil;
import com.lf.controler.tools.MyEncryption;
import com.lf.controler.tools.download.DownloadCheckTask;
import com.lf.controler.tools.download.helper.NetLoader;
import com.lf.wxpay.tools.IpTool;
import com.lf.wxpay.tools.WxCheckOrderUtil;
import com.lf.wxpay.tools.WxPay;
import com.mobi.tool.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PayManagerTest extends PayTestBase {

    /**
     * Builds the bean through its JSON constructor. In org.json, put with a null value removes the
     * key, so a null goodsId leaves the bean without a goods id.
     */
    static PayBean bean(String orderId, double price, String goodsId) throws Exception {
        return new PayBean(new JSONObject().put("body", "b").put("subject", "s").put("price", price)
                .put("orderId", orderId).put("goodsId", goodsId));
    }

    @Test
    public void initRegistersWithWeChatAndLoadsTheConfigOnceAnHour() throws Exception {
        // After loadConfig, the singleton loader holds the package, activity and download url the
        // server sent.
        loadConfig();
        PayConfigLoader loader = PayConfigLoader.getInstance(activity);
        assertEquals(PLUGIN, loader.getConfig().package_name);
        assertEquals(server.activityName, loader.getConfig().activity_name);
        assertEquals(server.downUrl, loader.getConfig().down_url);
        // The app key must travel as the appKey param of the config request.
        assertEquals("key1", server.params.get("/pay/pay_config.json").get("appKey"));
        // The api held by WxPay must carry the expected WeChat app id.
        assertEquals("WX_APP_ID_PLACEHOLDER", ((WXAPIFactory.StandInApi) field(WxPay.getInstance(activity), "msgApi")).appId);

        // A second init broadcasts the loader's action again, but the request count stays at one
        // because the config response is answered from the cache.
        PayManager.getInstance().init(activity);
        await(() -> broadcasts(loader.getAction()) == 2);
        assertEquals(1, Collections.frequency(server.log, "/pay/pay_config.json"));
    }

    @Test
    public void alipayReportsTheStatusOfPayTask() throws Exception {
        PayManager manager = PayManager.getInstance();
        manager.pay(activity, PayManager.PAY_ALIPAY, bean("a1", 0.5, "g1"));
        await(() -> results.size() == 1);
        // With PayTask's default status, the entry has an empty order id, result -1 and source 1.
        // The order PayTask received must be the message field of the server's alipayReturn
        // answer.
        assertEquals(",-1,1,取消支付", results.get(0));
        assertEquals(new JSONObject(server.answers.get("/pay/alipayReturn.json")).getString("message"), PayTask.lastOrder);
        // The order string must carry out_trade_no with its value in double quotes.
        assertTrue(PayTask.lastOrder.contains("out_trade_no=\"a1\""));

        // PayTask's static resultStatus sets what the next pay returns; the next two results
        // expect 9000 and 8000 each to give result 1, but with different describe texts.
        PayTask.resultStatus = "9000";
        manager.pay(activity, PayManager.PAY_ALIPAY, bean("a2", 0.5, "g1"));
        await(() -> results.size() == 2);
        PayTask.resultStatus = "8000";
        manager.pay(activity, PayManager.PAY_ALIPAY, bean("a3", 0.5, "g1"));
        await(() -> results.size() == 3);
        assertEquals(",1,1,支付成功", results.get(1));
        assertEquals(",1,1,支付成功，但需要去服务器验证", results.get(2));

        // no goods id: the server gives an empty order
        manager.pay(activity, PayManager.PAY_ALIPAY, bean("a4", 0.5, null));
        // With no goodsId the server answers with an empty order, and result 0 is reported.
        await(() -> results.size() == 4);
        assertEquals(",0,1,服务器数据获取异常", results.get(3));
    }

    @Test
    public void weChatSdkPaysWithTheServersPrepayId() throws Exception {
        // Wraps the activity so that the pay_function_switch_payplugin string reads "1", which the
        // test expects to send PAY_WXPAY through the WeChat SDK and not the plugin.
        Context wx = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources base = activity.getResources();
                // This Resources subclass shares the base's assets, metrics and configuration, and
                // overrides only getString(int).
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string(activity, "pay_function_switch_payplugin") ? "1" : super.getString(id);
                    }
                };
            }
        };
        // sent collects each PayReq the api was asked to send.
        List<PayReq> sent = ((WXAPIFactory.StandInApi) field(WxPay.getInstance(activity), "msgApi")).sent;
        PayManager.getInstance().pay(wx, PayManager.PAY_WXPAY, bean("w1", 1.23, "g1"));
        await(() -> sent.size() == 1);
        // A price of 1.23 must arrive as total_fee 123, that is, in hundredths.
        assertEquals("123", server.params.get("/pay/wxAlipayReturn.json").get("total_fee"));
        assertEquals(new IpTool().getIp(activity), server.params.get("/pay/wxAlipayReturn.json").get("spbill_create_ip"));
        JSONObject data = new JSONObject(server.answers.get("/pay/wxAlipayReturn.json")).getJSONObject("data");
        // The prepayid and sign from the server's data object must reach the PayReq unchanged.
        assertEquals(data.getString("prepayid"), sent.get(0).prepayId);
        assertEquals(data.getString("sign"), sent.get(0).sign);

        // With no goods id, no second PayReq is sent and result 0 from source 2 is reported.
        PayManager.getInstance().pay(wx, PayManager.PAY_WXPAY, bean("w2", 1.23, null));
        await(() -> results.size() == 1);
        assertEquals(",0,2,服务器数据获取异常", results.get(0));
        assertEquals(1, sent.size());
    }

    @Test
    public void pluginPayLoadsTheConfigThenStartsThePluginAndHearsItsResult() throws Exception {
        // With the plugin installed, pay must start the activity the config names and pass the
        // order, app key and user id as JSON in pay_info.
        installPlugin();
        PayManager.getInstance().pay(activity, PayManager.PAY_WXPAY, bean("p1", 2, "g1"));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        assertEquals(new ComponentName(PLUGIN, server.activityName), started[0].getComponent());
        JSONObject info = new JSONObject(started[0].getStringExtra("pay_info"));
        assertEquals("p1", info.getString("orderId"));
        assertEquals("key1", info.getString("appkey"));
        assertEquals("user1", info.getString("user_id"));

        // The plugin reports back through a com.lf.pay.plugin.result broadcast, whose orderId,
        // result and reason must reach the listener unchanged.
        activity.sendBroadcast(new Intent("com.lf.pay.plugin.result").putExtra("orderId", "p1")
                .putExtra("result", PayManager.PAY_RESULT_SUCCESS).putExtra("reason", "paid"));
        await(() -> results.size() == 1);
        assertEquals("p1,1,2,paid", results.get(0));
    }

    @Test
    public void pluginPayAsksToInstallAMissingPlugin() throws Exception {
        // Without the plugin, pay shows an install dialog whose message comes from
        // pay_install_dialog_message.
        loadConfig();
        PayManager.getInstance().pay(activity, PayManager.PAY_WXPAY, bean("p2", 2, "g1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string(activity, "pay_install_dialog_message")),
                ((TextView) dialog.findViewById(R.id(activity, "dialog_messege"))).getText().toString());
        // Cancel only closes the dialog; no download is expected.
        dialog.findViewById(R.id(activity, "layout_cancle")).performClick();
        assertFalse(dialog.isShowing());

        // Paying again shows a new dialog, and sure closes it and fetches the apk from the
        // server's plugin path.
        PayManager.getInstance().pay(activity, PayManager.PAY_WXPAY, bean("p2", 2, "g1"));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id(activity, "layout_sure")).performClick();
        assertFalse(dialog.isShowing());
        await(() -> server.log.contains("/plugin/" + PLUGIN + ".apk"));
    }

    @Test
    public void isNeedInstallPlugTellsConfigAndInstall() throws Exception {
        PayManager manager = PayManager.getInstance();
        assertEquals(PayManager.PAY_PLUG_STATUE_NO_CONFIG, manager.isNeedInstallPlug(activity));
        await(() -> PayConfigLoader.getInstance(activity).getConfig() != null);
        assertEquals(PayManager.PAY_PLUG_STATUE_UNINSTALLED, manager.isNeedInstallPlug(activity));
        installPlugin();
        assertEquals(PayManager.PAY_PLUG_STATUE_INSTALLED, manager.isNeedInstallPlug(activity));
    }

    @Test
    public void installPluglnCopiesTheBundledApk() throws Exception {
        // Once packageMap names a bundled apk for the plugin package, installPlugln must copy that
        // apk into Downloads and start the installer, with no download request.
        Constant.packageMap.put(PLUGIN, "pay_plugin.apk");
        loadConfig();
        PayManager.getInstance().installPlugln(activity);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pay_plugin.apk");
        assertInstallerStartedOn(apk);
        assertFalse(server.log.contains("/plugin/" + PLUGIN + ".apk"));
    }

    @Test
    public void installPluglnDownloadsTheApkThenInstallsIt() throws Exception {
        loadConfig();
        // With no bundled apk, the first call downloads to <MD5 of down_url>.apk yet starts
        // nothing. The second call finds the complete file and opens the installer on it.
        PayManager.getInstance().installPlugln(activity);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                MyEncryption.genMD5(server.downUrl) + ".apk");
        await(() -> ApkUtil.isComplete(activity, apk.getPath()));
        assertEquals(null, nextStarted());

        PayManager.getInstance().installPlugln(activity);
        assertInstallerStartedOn(apk);
    }

    @Test
    public void aCutOffApkIsNotComplete() throws Exception {
        File apk = new File(activity.getCacheDir(), "cut.apk");
        try (InputStream in = activity.getAssets().open("plugln/pay_plugin.apk"); OutputStream out = new FileOutputStream(apk)) {
            // Writes at most half of the bundled apk's bytes (available()/2, one read). That part
            // lacks the zip central directory stored at the end, so isComplete must be false.
            byte[] bytes = new byte[in.available() / 2];
            out.write(bytes, 0, in.read(bytes));
        }
        assertFalse(ApkUtil.isComplete(activity, apk.getPath()));
    }

    @Test
    public void aFailedLoadIsNeitherParsedNorBroadcast() throws Exception {
        boolean[] parsed = new boolean[1];
        // The server has no answer for this loader's url, so the load yields no response.
        NetLoader loader = new NetLoader(activity) {
            @Override
            public DownloadCheckTask initDownloadTask() {
                DownloadCheckTask task = new DownloadCheckTask();
                task.mUrl = "http://pay.example/pay/missing.json";
                return task;
            }

            @Override
            public String parse(String json, Object... params) {
                return String.valueOf(parsed[0] = true);
            }
        };
        loader.loadWithParams(new HashMap<String, String>());
        // Waits until the request reached the server, sleeps so the worker can finish, then runs
        // pending main-looper tasks, so a posted parse would already have run.
        await(() -> server.log.contains("/pay/missing.json"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(parsed[0]);
        assertEquals(0, broadcasts(loader.getAction()));
    }

    /**
     * The next started Intent must view the apk file with the package-archive type, and the file
     * must open as a non-empty zip.
     */
    void assertInstallerStartedOn(File apk) {
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(ApkUtil.isComplete(activity, apk.getPath()));
    }

    @Test
    public void downPluglnByWebOpensThePage() {
        PayManager.getInstance().downPluglnByWeb(activity);
        // The data string of the next started Intent must equal the page address.
        assertEquals("https://www.payhost.example/projectadmin/oppo.html", nextStarted().getDataString());
    }

    @Test
    public void checkOrderAsksTheServer() throws Exception {
        // checkOrder must send the order id as out_trade_no and broadcast the checker's action
        // once.
        WxCheckOrderUtil check = new WxCheckOrderUtil(activity);
        check.checkOrder("c1");
        await(() -> broadcasts(check.getAction()) == 1);
        assertEquals("c1", server.params.get("/pay/wxAlipayGetByOrder.json").get("out_trade_no"));
    }

    @Test
    public void payBeanComesFromJsonAndItsSettersEncode() throws Exception {
        PayBean bean = bean("o9", 9.99, "g9");
        assertEquals("o9 g9 9.99 s b", bean.getOrderId() + " " + bean.getGoodsId() + " " + bean.getPrice() + " "
                + bean.getSubject() + " " + bean.getBody());
        // The setters URL-encode: a space becomes '+', '&' becomes %26, and non-ASCII characters
        // become percent-escaped UTF-8 bytes.
        bean.setSubject("年卡 a&b");
        bean.setBody("x y");
        assertEquals("%E5%B9%B4%E5%8D%A1+a%26b", bean.getSubject());
        assertEquals("x+y", bean.getBody());
    }
}
