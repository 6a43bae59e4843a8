/*
 * Streams a url's body on a new thread into <MD5 of url>.apk in the public Downloads folder, and
 * reports each stage to the listener through a Handler on the main looper. The worker thread
 * encodes its messages as a (progress, flag) pair for post: a start message, one progress message
 * per chunk read, and one end message with DOWNLOAD_SUCCESS or DOWNLOAD_FAIL. On success with
 * auto-start on, post opens the package installer on the file, even when no listener is set. The
 * posted runnables read the listener and the auto-start flag only when they run on the main
 * thread.
 */
package com.lf.controler.tools.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lf.controler.tools.ApkUtil;
import com.lf.controler.tools.MyEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an apk into the public Downloads folder as <MD5 of its url>.apk, off the main thread. */
public class MultiFunDownload {

    /**
     * These are the flag values passed to onDownloadOver; post treats any flag below zero as
     * meaning the download has not ended yet.
     */
    public static final int DOWNLOAD_FAIL = 0;
    public static final int DOWNLOAD_SUCCESS = 1;

    /** Told on the main thread. */
    public interface MultiDownloadListener {
        void onStartActivity(DownloadTask task);

        void onInstall(DownloadTask task);

        void onDownloadStart(DownloadTask task);

        void onDownloadRefresh(DownloadTask task, int progress);

        void onDownloadPause(DownloadTask task);

        /** @param stream null: the download is in the file */
        void onDownloadOver(int downFlag, DownloadTask task, InputStream stream);
    }

    private final Context mContext;
    private final DownloadTask mTask = new DownloadTask();
    /**
     * The file name comes only from the url's hash, so two downloads of the same url write to the
     * same file.
     */
    private final File mFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to true, so a successful download opens the installer unless it is switched off.
     */
    private boolean mAutoStartApk = true;
    private MultiDownloadListener mListener;

    MultiFunDownload(Context context, String url) {
        mContext = context;
        mTask.mUrl = url;
        mTask.mId = MyEncryption.genMD5(url);
        mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mTask.mId + ".apk");
    }

    /** Whether a notification tells of the download: none is shown, the library asks for none. */
    public void setShowNotification(boolean show) {
    }

    public void setAutoStartApk(boolean autoStart) {
        mAutoStartApk = autoStart;
    }

    public void setDownloadListener(MultiDownloadListener listener) {
        mListener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The pair (-1, -1) is the start signal.
                post(-1, -1);
                int flag = DOWNLOAD_FAIL;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(mTask.mUrl).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        mFile.getParentFile().mkdirs();
                        // getContentLength is -1 when the server sends no length. Each chunk then
                        // posts (-1, -1), which post reads as onDownloadStart again.
                        long total = connection.getContentLength(), done = 0;
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
                            byte[] buffer = new byte[8192];
                            for (int length; (length = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, length);
                                done += length;
                                // The percentage is computed in long arithmetic; for example, 4096
                                // of 8192 bytes gives 50.
                                post(total > 0 ? (int) (done * 100 / total) : -1, -1);
                            }
                        }
                        // The flag is set only after both streams have closed without error. A
                        // non-200 response or any exception leaves DOWNLOAD_FAIL, and a partly
                        // written file may remain.
                        flag = DOWNLOAD_SUCCESS;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Exactly one end message is posted per start, whatever the outcome.
                post(-1, flag);
            }
        }).start();
    }

    /** Tells the listener, on the main thread, of the start (both -1), the progress or the end (its flag). */
    private void post(final int progress, final int flag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The installer opens before the listener check, so auto-start works with no
                // listener set.
                boolean install = flag == DOWNLOAD_SUCCESS && mAutoStartApk;
                if (install) {
                    ApkUtil.install(mContext, mFile.getPath());
                }
                if (mListener == null) {
                    return;
                }
                // A flag of 0 or more means the end; otherwise a progress of 0 or more means
                // progress, and anything else means start. onInstall follows onDownloadOver only
                // when the installer was opened.
                if (flag >= 0) {
                    mListener.onDownloadOver(flag, mTask, null);
                    if (install) {
                        mListener.onInstall(mTask);
                    }
                } else if (progress >= 0) {
                    mListener.onDownloadRefresh(mTask, progress);
                } else {
                    mListener.onDownloadStart(mTask);
                }
            }
        });
    }
}
