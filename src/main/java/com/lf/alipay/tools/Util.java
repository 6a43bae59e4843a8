/*
 * Turns an order string such as a="1"&b="2" into a map of a to 1 and b to 2, with every double
 * quote removed from the values.
 */
package com.lf.alipay.tools;

import java.util.HashMap;
import java.util.Map;

public class Util {

    /** The params of an order string: key="value"&key2="value2" */
    public static Map<String, String> getStringParams(String params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params == null) {
            return map;
        }
        for (String pair : params.split("&")) {
            int index = pair.indexOf('=');
            // A pair with no key or no '=' is skipped, and a repeated key keeps its last value.
            if (index > 0) {
                map.put(pair.substring(0, index), pair.substring(index + 1).replace("\"", ""));
            }
        }
        return map;
    }
}
