// Stand-in for Capacitor, the host that loads plugins into an app's WebView; not the real library.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JavaScript array. */
public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
