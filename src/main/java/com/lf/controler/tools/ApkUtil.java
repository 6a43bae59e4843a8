package com.lf.controler.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ApkUtil {

    /** Hands the apk to the package installer. */
    public static void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Whether the file is a whole apk (a zip with its central directory), not a missing or cut-off one. */
    public static boolean isComplete(Context context, String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.size() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
