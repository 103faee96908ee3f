// Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult: a status plus a message for the page.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

    /**
     * There are only two statuses here; Cordova's enum also has NO_RESULT, INVALID_ACTION,
     * JSON_EXCEPTION and others.
     */
    public enum Status { OK, ERROR }

    final Status status;
    /** The message as JavaScript (JSON) text. */
    final String message;
    boolean keepCallback;

    public PluginResult(Status status) {
        this.status = status;
        this.message = "null";
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    /** Keeps the page's callback open for further results. */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
