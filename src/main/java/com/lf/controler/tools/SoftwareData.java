/*
 * Reads the running app's own manifest meta-data and version name through the PackageManager, and
 * answers null when the package or the value can't be found.
 */
package com.lf.controler.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SoftwareData {

    /** The app's meta-data value under the name, or null. */
    public static String getMetaData(String name, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; a non-string value such as a
            // number is returned through toString.
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version name, or null. */
    public static String getAppliactionVersion(Context context) {
        try {
            // Flags 0 is enough, because versionName is part of the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
