package com.bzsuper.sdk;

import java.util.Map;

/**
 * Stand-in for the host framework's channel parameters, read by key.
 */
public class SDKParams {

    private final Map<String, String> values;

    public SDKParams(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.get(key);
    }
}
