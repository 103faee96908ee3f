/*
 * Confirmation dialog that shows a message with OK and Cancel buttons, using the
 * NormalCustomDialog style. The message is stored at construction and bound to its view in
 * onCreate. Either button dismisses the dialog, but only OK notifies the listener, through
 * okCallBack; cancelCallBack is never invoked here.
 */
package com.midero.uclass.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midero.uclass.R;

public class CustomDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	/**
	 * Optional: when it is null, OK just closes the dialog.
	 */
	private CustomDialogListener okListener;
	private Button mBtnOk;
	private Button mBtnCancel;
	private String dialogMsg;
	private TextView vMsg;
	private boolean noTitle = false;

	public CustomDialog(Context context, String message) {
		super(context, R.style.NormalCustomDialog);
		this.dialogMsg = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.normal_dialog);
		vMsg = (TextView) findViewById(R.id.dialog_msg);
		vMsg.setText(dialogMsg);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			if (okListener != null) {
				okListener.okCallBack();
			}
		}
		// dismiss upper dialog
		dismiss();
	}

	public void setListener(CustomDialogListener listener) {
		okListener = listener;
	}
}
