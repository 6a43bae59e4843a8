/*
 * Subclasses supply a DownloadCheckTask (its url and base params) and a parse step. loadWithParams
 * merges the caller's params into the task, builds a GET url with the params URL-encoded, and
 * then, on a new thread, takes a young cached response from the optional NetRefreshBean or fetches
 * one over HTTP. A freshly fetched response is stored in the bean. The response is then parsed and
 * getAction is broadcast on the main thread. A null response ends the load silently, with no
 * callback.
 */
package com.lf.controler.tools.download.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lf.controler.tools.download.DownloadCheckTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the task of {@link #initDownloadTask()} with params over HTTP(S) off the main thread, then, on the main
 * thread, parses the response and sends a broadcast of {@link #getAction()}. A failed request does neither.
 */
public abstract class NetLoader {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NetRefreshBean mRefreshBean;

    public NetLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Called once at the start of each loadWithParams; the returned task's mParams is then written
     * to.
     */
    public abstract DownloadCheckTask initDownloadTask();

    /** @param params the params the load was asked with */
    public abstract String parse(String json, Object... params);

    public Context getContext() {
        return mContext;
    }

    /** The broadcast sent after each load's parse: one for each loader class. */
    public String getAction() {
        // The default is the class name, so each anonymous subclass gets its own $-numbered
        // action.
        return getClass().getName();
    }

    /** Responses younger than the bean's time are taken from it instead of asking again. */
    public void setRefreshTime(NetRefreshBean refreshBean) {
        mRefreshBean = refreshBean;
    }

    public void loadWithParams(final HashMap<String, String> params) {
        DownloadCheckTask task = initDownloadTask();
        // A caller param overrides a task param with the same key, and that key keeps the task's
        // position in the LinkedHashMap order.
        task.mParams.putAll(params);
        StringBuilder url = new StringBuilder(task.mUrl);
        try {
            for (Map.Entry<String, String> param : task.mParams.entrySet()) {
                // A param with a null value, such as a missing version name, is left out of the
                // url.
                if (param.getValue() != null) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            // UTF-8 is a charset every Java platform must support, so encode is not expected to
            // throw here.
            throw new IllegalStateException(e);
        }
        // The full url is also the cache key, so requests that differ only in a param value are
        // cached separately.
        final String request = url.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cached = mRefreshBean == null ? null : mRefreshBean.get(request);
                final String response = cached != null ? cached : load(request);
                if (response == null) {
                    return;
                }
                // Only fetched responses are stored, so a cached response keeps its original time
                // and expires on schedule.
                if (cached == null && mRefreshBean != null) {
                    mRefreshBean.put(request, response);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The HashMap is passed as the single element of parse's varargs.
                        parse(response, params);
                        mContext.sendBroadcast(new Intent(getAction()));
                    }
                });
            }
        }).start();
    }

    private static String load(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 15 s; a timeout throws and the load gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int length; (length = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, length);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
