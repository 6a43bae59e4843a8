package com.lf.controler.tools.download.helper;

/** How long a loaded response is reused. */
public enum NetEnumRefreshTime {
    Time_Hour(60 * 60 * 1000L);

    public final long mMillis;

    NetEnumRefreshTime(long millis) {
        mMillis = millis;
    }
}
