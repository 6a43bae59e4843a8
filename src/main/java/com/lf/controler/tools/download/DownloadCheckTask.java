package com.lf.controler.tools.download;

import java.util.LinkedHashMap;

/** A request: its URL and the params sent with it. */
public class DownloadCheckTask extends DownloadTask {

    /** a plain request: the response is the text wanted, with no check of its own */
    public boolean mIsSimple;
    public final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

    public void addParams(String key, String value) {
        mParams.put(key, value);
    }
}
