/*
 * Stand-in for the U8 host's channel parameters: a plain string map.
 */
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {

    private final Map<String, String> params = new HashMap<String, String>();

    public SDKParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getString(String key) {
        return params.get(key);
    }

    public int getInt(String key) {
        String value = params.get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
