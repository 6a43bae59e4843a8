/*
 * Fetches the pay plugin's configuration (package name, activity name, download URL) from a server
 * and keeps the last parsed result in memory for PayManager. The constructor stores the
 * application context in App.mContext, which initDownloadTask then uses for the universal request
 * parameters, and sets an hourly refresh option. getConfig returns null until a parse has created
 * a bean.
 */
package com.lf.pay;

import android.content.Context;

import com.lf.app.App;
import com.lf.controler.tools.download.DownloadCheckTask;
import com.lf.controler.tools.download.helper.LoadUtils;
import com.lf.controler.tools.download.helper.NetEnumRefreshTime;
import com.lf.controler.tools.download.helper.NetLoader;
import com.lf.controler.tools.download.helper.NetRefreshBean;

import org.json.JSONObject;

public class PayConfigLoader extends NetLoader {

    private static PayConfigLoader mPayConfigLoader;
    private PayConfigBean mPayConfigBean;

    public static PayConfigLoader getInstance(Context context) {
        if (mPayConfigLoader == null) {
            mPayConfigLoader = new PayConfigLoader(context);
        }
        return mPayConfigLoader;
    }

    private PayConfigLoader(Context context) {
        super(context);
        // Written to a shared static field, so every other reader of App.mContext sees this
        // context from now on.
        App.mContext = context.getApplicationContext();
        NetRefreshBean netRefreshBean = new NetRefreshBean(NetEnumRefreshTime.Time_Hour);
        netRefreshBean.setContext(App.mContext);
        setRefreshTime(netRefreshBean);
    }

    @Override
    public DownloadCheckTask initDownloadTask() {
        DownloadCheckTask task = new DownloadCheckTask();
        task.mIsSimple = true;
        task.mUrl = "http://www.payhost.example/pay/pay_config.json";
        LoadUtils.addUniversalParam(App.mContext,task);
        return task;
    }

    @Override
    public String parse(String json, Object... lastParam) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject plugin = new JSONObject(jsonObject.getString("plugin"));
            mPayConfigBean = new PayConfigBean();
            mPayConfigBean.package_name = plugin.getString("package_name");
            mPayConfigBean.activity_name = plugin.getString("activity_name");
            mPayConfigBean.down_url = plugin.getString("down_ur");
        } catch (Exception e) {
        }

        return null;
    }

    public PayConfigBean getConfig() {
        return mPayConfigBean;
    }

    public class PayConfigBean {
        public String package_name;
        public String activity_name;

        public String down_url;
    }
}
