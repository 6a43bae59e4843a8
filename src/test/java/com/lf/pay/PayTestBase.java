package com.lf.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lf.alipay.tools.AliPay;
import com.lf.controler.tools.download.ApkDownloadManager;
import com.lf.pay.server.PayServer;
import com.lf.view.tools.DialogManager;
import com.lf.wxpay.tools.InstallPayPlugInTool;
import com.lf.wxpay.tools.WxPay;

import com.alipay.sdk.app.PayTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Plays the integrating app: a fresh library on an Activity, with the pay-server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {

    /**
     * Serves as the plugin's package name and, with ".PayActivity" added, as its activity name in
     * the server's config.
     */
    static final String PLUGIN = "com.lf.pay.plugin";

    PayServer server;
    Activity activity;
    /** what the PayListener heard: orderId,result,from,describe */
    final List<String> results = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        // Nulls every static field whose type is its own class, which holds the singleton, so each
        // getInstance call in this test builds a new object instead of reusing the last test's
        // state.
        for (Class<?> type : new Class<?>[]{PayManager.class, PayConfigLoader.class, WxPay.class, AliPay.class,
                InstallPayPlugInTool.class, DialogManager.class, ApkDownloadManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Not reached by the loop above, because its type is not Constant, so it is cleared here.
        Constant.packageMap.clear();
        PayTask.resultStatus = "6001";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server starts only once per JVM, so later calls get the running one; only its log is
        // cleared, so each test reads just its own requests.
        server = PayServer.start(PLUGIN, PLUGIN + ".PayActivity", asset("plugln/pay_plugin.apk"));
        server.log.clear();
        PayManager manager = PayManager.getInstance();
        manager.setAppKey("key1");
        manager.setUserId("user1");
        // Each result is stored as one comma-joined line, for example "o1,r,f,d".
        manager.setPayListener((orderId, result, from, describe) -> results.add(orderId + "," + result + "," + from + "," + describe));
    }

    /** Runs the main looper until the background work makes the condition true. */
    static void await(Callable<Boolean> done) throws Exception {
        // Checks once before waiting, so a condition that already holds costs no sleep; otherwise
        // it tries up to 500 times, about 5 seconds.
        boolean over = done.call();
        for (int i = 0; i < 500 && !over; i++) {
            Thread.sleep(10);
            // Runs tasks that background threads posted to the main thread, so their callbacks run
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            over = done.call();
        }
        assertTrue("timed out", over);
    }

    long broadcasts(String action) {
        // Counts every broadcast with that action since the app started, not only the new ones.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    Intent nextStarted() {
        // Removes and returns the next recorded start, so repeated calls walk through them in
        // order.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    void loadConfig() throws Exception {
        PayManager.getInstance().init(activity);
        // The config arrives from the server on a background thread, so this waits until the
        // loader holds it.
        await(() -> PayConfigLoader.getInstance(activity).getConfig() != null);
    }

    /**
     * Looks only at fields declared on the owner's own class, not its superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private byte[] asset(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getAssets().open(name)) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }
}
