/*
 * A request's url, id and tag, all public and null until set.
 */
package com.lf.controler.tools.download;

public class DownloadTask {

    public String mUrl;
    public String mId;
    public String mTag;
}
