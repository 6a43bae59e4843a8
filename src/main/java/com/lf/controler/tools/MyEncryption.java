/*
 * Hashes text to 32 lower-case hex characters of MD5; MultiFunDownload names its file after this.
 */
package com.lf.controler.tools;

import java.security.MessageDigest;

public class MyEncryption {

    /** The MD5 of the text's UTF-8 bytes, in lower-case hex. */
    public static String genMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Using %02x turns a negative byte such as -1 into "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text's NullPointerException is also caught and rethrown wrapped here.
            throw new IllegalStateException(e);
        }
    }
}
