/*
 * Callback pair for dialog buttons. CustomDialog calls only okCallBack.
 */
package com.midero.uclass.util;

public interface CustomDialogListener {
	public void cancelCallBack();

	public void okCallBack();
}
