/*
 * Lazily creates one shared manager bound to the application context and hands out a new
 * MultiFunDownload for each url.
 */
package com.lf.controler.tools.download;

import android.content.Context;

public class ApkDownloadManager {

    private static ApkDownloadManager mApkDownloadManager;
    private final Context mContext;

    private ApkDownloadManager(Context context) {
        // Only the application context is kept, so the long-lived instance holds no activity.
        mContext = context.getApplicationContext();
    }

    public static ApkDownloadManager getInstance(Context context) {
        if (mApkDownloadManager == null) {
            mApkDownloadManager = new ApkDownloadManager(context);
        }
        return mApkDownloadManager;
    }

    /** A download of the apk at the url into the public Downloads folder. */
    public MultiFunDownload create(String url) {
        return new MultiFunDownload(mContext, url);
    }
}
