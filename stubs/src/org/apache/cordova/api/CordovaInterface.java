// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaInterface: what a plug-in may ask of its activity.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    /** Starts the activity; its result is handed to command.onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
