/*
 * Wraps the device policy service so the app can ask the user to make it a device administrator
 * and then lock the screen on demand. The constructor binds the service and the nested receiver's
 * component name. sendActivedAdminRequest opens the system prompt, isActived reports whether the
 * user granted it, and lockScreen locks the device. The nested receiver is the component the
 * system calls back as admin and password events occur.
 */
package com.midero.uclass;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class LockScreen {
	/**
	 * Request code sent with the admin prompt, so the owner activity can recognise the answer in
	 * its onActivityResult.
	 */
	public static int REQUEST_ADMIN_CODE = 112;
	/**
	 * The manager of device policy. It's used to determine whether the app has system previliges admin previliges.
	 */
	private DevicePolicyManager mDPM;
	/**
	 * The identity of system previliges admin.
	 */
	private ComponentName mDeviceAdmin;
	/**
	 * The owner activity.
	 */
	private Activity mActivity;
	private boolean adminActived;

	public LockScreen(Activity activity) {
		mActivity = activity;
		mDPM = (DevicePolicyManager) mActivity
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdmin = new ComponentName(mActivity,
				UclassDeviceAdminReceiver.class);
	}

	/**
	 * The policy service locks only for an active administrator and throws a SecurityException
	 * otherwise, so callers check isActived first.
	 */
	public void lockScreen() {
		mDPM.lockNow();
	}

	public void sendActivedAdminRequest() {
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, mActivity
				.getString(R.string.admin_active));
		mActivity.startActivityForResult(intent, REQUEST_ADMIN_CODE);
	}

	public boolean isActived() {
		return mDPM.isAdminActive(mDeviceAdmin);
	}

	/**
	 * The component named in every admin request. The system delivers its callbacks, and
	 * onDisableRequested returns the warning text shown before the user removes admin rights.
	 */
	public static class UclassDeviceAdminReceiver extends DeviceAdminReceiver {

		void showToast(Context context, String msg) {
			String status = "DeviceAdminSampleReceiver: " + msg;
		}

		@Override
		public void onEnabled(Context context, Intent intent) {
			showToast(context, "onEnabled");
		}

		@Override
		public CharSequence onDisableRequested(Context context, Intent intent) {
			return context.getString(R.string.disable_request);
		}

		@Override
		public void onDisabled(Context context, Intent intent) {
			showToast(context, "onDisabled");
		}

		@Override
		public void onPasswordChanged(Context context, Intent intent) {
			showToast(context, "onPasswordChanged");
		}

		@Override
		public void onPasswordFailed(Context context, Intent intent) {
			showToast(context, "onPasswordFailed");
		}

		@Override
		public void onPasswordSucceeded(Context context, Intent intent) {
			showToast(context, "onPasswordSucceeded");
		}

		@Override
		public void onPasswordExpiring(Context context, Intent intent) {
			DevicePolicyManager dpm = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			long expr = dpm
					.getPasswordExpiration(new ComponentName(context,
							UclassDeviceAdminReceiver.class));
			long delta = expr - System.currentTimeMillis();
			boolean expired = delta < 0L;
			showToast(context, "onPasswordExpiring");
		}
	}
}
