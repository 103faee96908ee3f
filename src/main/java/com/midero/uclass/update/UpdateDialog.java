/*
 * Dialog that lists a new version's fix notes and offers to install a downloaded APK. The
 * four-argument constructor supplies the APK path and the notes. onCreate binds both buttons to
 * onClick and fills the info container with the notes. Confirming opens the system viewer for the
 * APK file, and any button press or the back key closes the dialog.
 */
package com.midero.uclass.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.uclass.R;

import java.io.File;
import java.util.ArrayList;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    private Button mUpdate;

    private Button mCancel;

    private String mApkPath;

    private LinearLayout infoRoot;

    private ArrayList<String> fixInfo;

    public UpdateDialog(Context context) {
        super(context);
        mContext = context;
    }

    public UpdateDialog(Context context, int theme, String apkPath, ArrayList<String> fixInfo) {
        super(context, theme);
        mContext = context;
        mApkPath = apkPath;
        this.fixInfo = fixInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        mUpdate = (Button) findViewById(R.id.btn_confirm);
        mCancel = (Button) findViewById(R.id.btn_cancel);
        infoRoot = (LinearLayout) findViewById(R.id.update_info);
        mUpdate.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        initDataAndView();
    }

    private void initDataAndView() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        TextView mView = null;
        // Each note gets its own inflated TextView appended to the container, so three entries
        // give three rows in list order.
        for (String info : fixInfo) {
            mView = (TextView) mLayoutInflater.inflate(R.layout.text_view, null);
            mView.setText(info);
            infoRoot.addView(mView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                File apkFile = new File(mApkPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package-archive MIME type makes this view intent go to the platform package
                // installer for the file at mApkPath.
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                mContext.startActivity(intent);
                break;

            default:
                break;
        }
        // Runs for every clicked view, so both the cancel and confirm buttons close the dialog.
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            // Back closes the dialog and reports the key as handled; every other key goes to the
            // default Dialog handling.
            case KeyEvent.KEYCODE_BACK:
                flag = true;
                dismiss();
                return true;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }
}
