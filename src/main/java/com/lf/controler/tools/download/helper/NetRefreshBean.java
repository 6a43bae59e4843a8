package com.lf.controler.tools.download.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps loaded responses in the context's SharedPreferences and gives them back while they are young. */
public class NetRefreshBean {

    private final NetEnumRefreshTime mRefreshTime;
    private Context mContext;

    public NetRefreshBean(NetEnumRefreshTime refreshTime) {
        mRefreshTime = refreshTime;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** The response to the url, or null when there is none younger than the refresh time. */
    String get(String url) {
        long age = System.currentTimeMillis() - preferences().getLong(url + "#time", 0);
        return age >= 0 && age < mRefreshTime.mMillis ? preferences().getString(url, null) : null;
    }

    void put(String url, String response) {
        preferences().edit().putString(url, response).putLong(url + "#time", System.currentTimeMillis()).apply();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences("net_refresh", Context.MODE_PRIVATE);
    }
}
