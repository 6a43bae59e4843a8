package com.mobi.tool;

import android.content.Context;

/** Looks a resource of the app up by its name. */
public class R {

    public static int string(Context context, String name) {
        return find(context, name, "string");
    }

    public static int layout(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return find(context, name, "id");
    }

    private static int find(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
