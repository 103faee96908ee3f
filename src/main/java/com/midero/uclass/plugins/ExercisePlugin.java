/*
 * Dispatches three named Cordova actions to an ExerciseHandler created on the first call and
 * reused by later calls on this plugin instance. Only the status query sends a result back through
 * the callback.
 */
package com.midero.uclass.plugins;

import com.midero.uclass.exercise.ExerciseHandler;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;

public class ExercisePlugin extends CordovaPlugin {

	private ExerciseHandler handler;

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		boolean flag = true;
		if (handler == null) {
			handler = new ExerciseHandler();
		}
		if ("getRecordInfoStatus".equals(action)) {
			String result = handler.getRecordInfoStatus(args);
			callbackContext.success(result);
		} else if ("initRecordInfo".equals(action)) {
			handler.initRecordInfo(args);
		} else if ("updateRecordInfo".equals(action)) {
			handler.updateRecordInfo(args);
		} else {
			flag = false;
		}
		// Returning false tells Cordova that the action name was not handled.
		return flag;
	}

}
