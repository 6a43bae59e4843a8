/*
 * Central entry point for payments: init prepares WxPay and requests the plugin configuration, and
 * pay routes a PayBean to Alipay, to direct WeChat pay, or to a separate plugin app, chosen by a
 * string resource flag. On the plugin path, a missing configuration is reloaded and the payment
 * resumes from a broadcast receiver, then either the plugin is started or an install dialog is
 * shown. Results from every channel reach the single PayListener, either through paySuccess or
 * through the plugin's result broadcast. Further helpers report whether the plugin is installed,
 * install it from bundled assets or download it, or open a download page.
 */
package com.lf.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import com.lf.alipay.tools.AliPay;
import com.lf.controler.tools.ApkUtil;
import com.lf.view.tools.DialogClickListener;
import com.lf.view.tools.DialogManager;
import com.lf.wxpay.tools.InstallPayPlugInTool;
import com.lf.wxpay.tools.WxPay;
import com.mobi.tool.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PayManager {

    private static PayManager mPayManager;


    public static PayManager getInstance() {
        if (mPayManager == null) {
            mPayManager = new PayManager();
        }
        return mPayManager;
    }

    private PayManager() {

    }

    /**
     * Holds the bean only while waiting for the configuration, so the config receiver can resume
     * the payment; each such pay call overwrites it.
     */
    public PayBean mCurPayBean;

    /**
     * Reads Constant.APP_KEY at call time, so setAppKey must be called before init.
     */
    public void init(Context context) {
        WxPay.getInstance(context.getApplicationContext());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appKey", Constant.APP_KEY);
        PayConfigLoader.getInstance(context).loadWithParams(map);
    }

    public void setUserId(String userId) {
        Constant.user_id = userId;
    }

    public void setAppKey(String appKey) {
        Constant.APP_KEY = appKey;
    }

    public static final int PAY_ALIPAY = 1;
    public static final int PAY_WXPAY = 2;
    public static final int PAY_LFPAY = 3;

    /**
     * Any payType other than PAY_ALIPAY and PAY_WXPAY, including PAY_LFPAY, does nothing. On the
     * WeChat path, a resource value of "1" pays directly through WxPay and any other value uses
     * the plugin.
     */
    public final void pay(Context context, int payType, PayBean bean) {
        switch (payType) {
            case PAY_ALIPAY:
                AliPay.getInstance(context).pay(bean.getSubject(), bean.getBody(), bean.getPrice(), bean.getOrderId(), bean.getGoodsId());
                break;
            case PAY_WXPAY:
                String type = context.getResources().getString(R.string(context, "pay_function_switch_payplugin"));
                if (type.equals("1")) {
                    WxPay.getInstance(context.getApplicationContext()).pay(bean.getSubject(), bean.getBody(), bean.getPrice(), bean.getOrderId(), bean.getGoodsId());
                } else {
                    PayConfigLoader.PayConfigBean payConfigBean = PayConfigLoader.getInstance(context).getConfig();
                    // No configuration yet: the bean is remembered, a reload is requested and the
                    // method returns; mLoadPayConfigReceiver resumes with wxPluginPay when the
                    // loader's action broadcast arrives.
                    if (payConfigBean == null) {
                        mCurPayBean = bean;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("appKey", Constant.APP_KEY);
                        PayConfigLoader.getInstance(context).loadWithParams(map);
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(PayConfigLoader.getInstance(context).getAction());
                        context.registerReceiver(mLoadPayConfigReceiver, intentFilter);
                        return;
                    }
                    wxPluginPay(context, bean, payConfigBean);

                }

                break;
        }
    }

    /**
     * An installed plugin is used at once; otherwise the dialog's confirm button leads to the same
     * payByPlugIn call.
     */
    private void wxPluginPay(final Context context, final PayBean bean, final PayConfigLoader.PayConfigBean payConfigBean) {
        if (InstallPayPlugInTool.getInstance(context).isAppInstalled(context, payConfigBean.package_name)) {
            payByPlugIn(context, bean, payConfigBean);
        } else {
            showPayDialog(context, bean, payConfigBean);
        }
    }

    /**
     * The context must be an Activity, since it is cast for the dialog manager.
     */
    private void showPayDialog(final Context context, final PayBean bean, final PayConfigLoader.PayConfigBean payConfigBean) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout(context, "pay_layout_dialog_install_plug"), null);
        HashMap<Integer, String> valueMap = new HashMap<Integer, String>();
        valueMap.put(R.id(context, "dialog_messege"), context.getResources().getString(R.string(context, "pay_install_dialog_message")));
        valueMap.put(R.id(context, "layout_sure"), context.getResources().getString(R.string(context, "pay_install_dialog_sure")));
        valueMap.put(R.id(context, "layout_cancle"), context.getString(R.string(context, "pay_install_dialog_cancle")));

        DialogManager.getDialogManager().onShow((Activity) context, dialogView, valueMap, "pay_layout_dialog_install_plug", new DialogClickListener() {

            @Override
            public void onDialogItemClick(View v, String dialogID) {
                // Both buttons close the dialog by its id, but only the confirm button starts the
                // plugin flow.
                if (v.getId() == R.id(context, "layout_sure")) {// 确定
                    payByPlugIn(context, bean, payConfigBean);
                    DialogManager.getDialogManager().onCancel((Activity) context, "pay_layout_dialog_install_plug");
                } else if (v.getId() == R.id(context, "layout_cancle")) {// 取消
                    DialogManager.getDialogManager().onCancel((Activity) context, "pay_layout_dialog_install_plug");
                }

            }
        });

    }

    public static final int PAY_RESULT_SUCCESS = 1;
    public static final int PAY_RESULT_FAIL = 0;
    public static final int PAY_RESULT_CANCLE = -1;

    private PayListener mPayListener;

    public void setPayListener(PayListener listener) {
        this.mPayListener = listener;
    }

    /**
     * Called for every outcome, with SUCCESS, FAIL or CANCLE as the result; a listener must be set
     * first because it is called without a null check.
     */
    public void paySuccess(String orderId, int result, int from, String describe) {
        mPayListener.payResult(orderId, result, from, describe);
    }

    /**
     * The receiver is registered before the plugin is handed the bean, so the result broadcast is
     * caught; the receiver unregisters itself after the first result.
     */
    private void payByPlugIn(Context context, final PayBean bean, PayConfigLoader.PayConfigBean payConfigBean) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lf.pay.plugin.result");
        context.registerReceiver(mBroadcastReceiver, intentFilter);

        InstallPayPlugInTool.getInstance(context).setBean(bean);
        InstallPayPlugInTool.getInstance(context).installPayPlugIn(payConfigBean);
    }

    public static final String PAY_PLUGIN_INSTALL_SUCCESS = "com.lf.pay.pay_plugin_install_success";

    public static final int PAY_PLUG_STATUE_NO_CONFIG = 1;
    public static final int PAY_PLUG_STATUE_UNINSTALLED = 2;
    public static final int PAY_PLUG_STATUE_INSTALLED = 3;

    /**
     * Returns NO_CONFIG and starts a load when no configuration exists, so a caller can ask again
     * once it has arrived.
     */
    public int isNeedInstallPlug(Context context) {
        PayConfigLoader.PayConfigBean payConfigBean = PayConfigLoader.getInstance(context).getConfig();
        if (payConfigBean == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("appKey", Constant.APP_KEY);
            PayConfigLoader.getInstance(context).loadWithParams(map);
            return PAY_PLUG_STATUE_NO_CONFIG;
        }
        if (InstallPayPlugInTool.getInstance(context).isAppInstalled(context, payConfigBean.package_name)) {
            return PAY_PLUG_STATUE_INSTALLED;
        }
        return PAY_PLUG_STATUE_UNINSTALLED;
    }

    /**
     * Does nothing without a configuration. The bundled apk name comes from Constant.packageMap by
     * plugin package name; if "plugln/<name>" opens as an asset, it is copied to the public
     * Downloads folder and installed, otherwise the apk is downloaded using the configuration.
     */
    public void installPlugln(Context context) {
        PayConfigLoader.PayConfigBean payConfigBean = PayConfigLoader.getInstance(context).getConfig();
        if (payConfigBean == null) {
            return;
        }
        boolean local = false;
        String apkname = "";
        try {
            apkname = Constant.packageMap.get(payConfigBean.package_name);
            if (apkname != null && !apkname.equals("")) {
                // only checks that the asset exists
                context.getAssets().open("plugln/" + apkname).close();
                local = true;
            } else {
                local = false;
            }

        } catch (IOException e1) {
            local = false;
            e1.printStackTrace();
        }
        if (local) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            // A file already present with this name is installed as it is, without comparing it to
            // the asset.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkname);
            if (file.exists()) {
                ApkUtil.install(context, file.getPath());
            } else {
                try {
                    InstallPayPlugInTool.getInstance(context).copyBigDataToSD(context, file.toString(), apkname);
                    ApkUtil.install(context, file.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            InstallPayPlugInTool.getInstance(context).startDownloadApk(payConfigBean);
        }
    }


    /**
     * Opens a fixed web page, pinned to the com.android.browser package when that app is
     * installed, otherwise to any app that handles ACTION_VIEW.
     */
    public void downPluglnByWeb(Context context) {
        Uri uri = Uri.parse("https://www.payhost.example/projectadmin/oppo.html");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);    //Intent.ACTION_VIEW ="android.intent.action.VIEW"
        if (InstallPayPlugInTool.getInstance(context).isAppInstalled(context, "com.android.browser")) {
            it.setPackage("com.android.browser");
        } else {
            it.setAction(Intent.ACTION_VIEW);
            it.setData(uri);
        }

        context.startActivity(it);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // A missing "result" extra counts as PAY_RESULT_FAIL, and the source is always
            // reported as PAY_WXPAY because only the WeChat plugin path registers this receiver.
            if (intent.getAction().equals("com.lf.pay.plugin.result")) {
                String orderId = intent.getStringExtra("orderId");
                int result = intent.getIntExtra("result", PayManager.PAY_RESULT_FAIL);
                String reason = intent.getStringExtra("reason");

                mPayListener.payResult(orderId, result, PayManager.PAY_WXPAY, reason);

                if (mBroadcastReceiver != null)
                    context.unregisterReceiver(mBroadcastReceiver);

            }
        }
    };

    private BroadcastReceiver mLoadPayConfigReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Resumes the pending payment with mCurPayBean and the freshly loaded configuration,
            // then unregisters, so it fires once per registration in pay.
            if (intent.getAction().equals(PayConfigLoader.getInstance(context).getAction())) {
                wxPluginPay(context, mCurPayBean, PayConfigLoader.getInstance(context).getConfig());

                if (mLoadPayConfigReceiver != null)
                    context.unregisterReceiver(mLoadPayConfigReceiver);

            }
        }
    };
}
