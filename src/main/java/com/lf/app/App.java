/*
 * A static Context that any code may set or read; it is null until assigned.
 */
package com.lf.app;

import android.content.Context;

public class App {

    public static Context mContext;
}
