package com.lf.pay;

import java.util.HashMap;

public class Constant {

    public static String APP_KEY;
    public static String user_id;
    /** the pay plugin's package name to the name of its apk that the app bundles under assets/plugln/ */
    public static HashMap<String, String> packageMap = new HashMap<String, String>();
}
