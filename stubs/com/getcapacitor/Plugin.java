// Stand-in for Capacitor, the host that loads plugins into an app's WebView; not the real library.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** The base of a plugin; the host attaches it to the app, then calls load(). */
public class Plugin {
    private Context context;
    private Activity activity;

    /** The host's part: the app's Context, and its Activity, which may be null. */
    public void attach(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void load() {
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Keeps a call open after the method returns; this host never drops an open call. */
    public void saveCall(PluginCall call) {
    }
}
