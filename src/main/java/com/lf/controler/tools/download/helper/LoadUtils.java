package com.lf.controler.tools.download.helper;

import android.content.Context;

import com.lf.controler.tools.SoftwareData;
import com.lf.controler.tools.download.DownloadCheckTask;

public class LoadUtils {

    /** Adds the params that every request carries: the app's package name and version. */
    public static void addUniversalParam(Context context, DownloadCheckTask task) {
        task.addParams("package_name", context.getPackageName());
        task.addParams("version", SoftwareData.getAppliactionVersion(context));
    }
}
