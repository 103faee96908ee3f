// Stand-in for Cordova 2.x's org.apache.cordova.api.LOG: logging through android.util.Log.
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

    public static void i(String tag, String s) {
        Log.i(tag, s);
    }
}
