// Stand-in for Capacitor, the host that loads plugins into an app's WebView; not the real library.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** One call from JavaScript: its options, and how the plugin settled it. */
public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
    }

    /** What resolve was given, or null. */
    public JSObject getResult() {
        return result;
    }

    /** What reject was given, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
