/*
 * Dialog for syncing the shared attachments of the current chapter, with a catalog tree on the
 * left, the chapter's synced attachments on the right, and upload, download and close buttons. The
 * constructor builds all views at once and reads the attachment list from the database for
 * PDFReaderAct.currentChapterId. Each time the dialog opens, show rebuilds the tree and scrolls it
 * to the current node. Upload and download clicks go to the ResSyncListener, which has to be set
 * before those buttons are used.
 */
package com.radaee.reader;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.shareatt.ResSyncListener;
import com.midero.uclass.shareatt.ResSyncTreeAdapter;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.shareatt.SyncResNameAdapter;

import java.util.List;

public class ResSyncDialog implements View.OnClickListener {

	private Activity context;
	private SyncResNameAdapter syncResNameAdapter;
	private ResSyncTreeAdapter resSyncTreeAdapter;
	private ResCustomDialog dialog;
	private View view;
	
	private ListView leftCatalogListView;
	private ListView rigthResNameListView;
	private TextView rightEmptyTip;
	private Button syncResUploadBtn;
	private Button syncResDownloadBtn;
	private View closeBtn;
	private ResSyncListener resSyncListener;
	/**
	 * The adapters are stored before initView because the list views are bound to them there.
	 */
	public ResSyncDialog(Activity context, ResSyncTreeAdapter resSyncTreeAdapter, SyncResNameAdapter syncResNameAdapter) {
		this.context = context;
		this.resSyncTreeAdapter = resSyncTreeAdapter;
		this.syncResNameAdapter = syncResNameAdapter;
		initView();
	}

	/**
	 * Rebuilds the tree after showing and selects the row returned by expandToCurrentNode, so
	 * reopening lands on the current node.
	 */
	public void show(){
		if(dialog != null){
			dialog.show();
			resSyncTreeAdapter.reInitTreeNodes();
			int position = resSyncTreeAdapter.expandToCurrentNode();
			leftCatalogListView.setSelection(position);
		}
	}

	private void initView() {
		view = context.getLayoutInflater().inflate(R.layout.res_sync_dialog, null);
		// Always created here, so dialog is non-null once the constructor returns.
		dialog = new ResCustomDialog(context, view, R.style.Theme_dialog);
		initCloseBtn();
		initLeftListView();
		initRightListView();
		initSyncResUploadBtn();
		initSyncResDownloadBtn();
	}

	private void initCloseBtn() {
		closeBtn = view.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(this);
	}

	private void initSyncResUploadBtn() {
		syncResUploadBtn = (Button)view.findViewById(R.id.sync_upload_btn);
		syncResUploadBtn.setOnClickListener(this);
	}

	private void initSyncResDownloadBtn() {
		syncResDownloadBtn = (Button)view.findViewById(R.id.sync_download_btn);
		syncResDownloadBtn.setOnClickListener(this);
	}

	private void initLeftListView() {
		leftCatalogListView = (ListView)view.findViewById(R.id.left_catalog);
		leftCatalogListView.setDivider(context.getResources().getDrawable(R.color.white));
		// A divider height of 0 shows no line between catalog rows.
		leftCatalogListView.setDividerHeight(0);
		leftCatalogListView.setAdapter(resSyncTreeAdapter);
	}

	private void initRightListView() {
		rigthResNameListView = (ListView)view.findViewById(R.id.right_catalog);
		rightEmptyTip = (TextView)view.findViewById(R.id.right_empty_tip);
		DbHelper db = new DbHelper(context);
		// Read once at construction; the database is closed right after.
		List<SharedAttachment> resNameList = db.getSyncAttInfoListByChapterId(PDFReaderAct.currentChapterId);
		db.close();
		// Both adapters get the same list of downloaded attachments.
		resSyncTreeAdapter.setDownloadedAttInfoList(resNameList);
		syncResNameAdapter.setDownloadedAttInfoList(resNameList);
		rigthResNameListView.setAdapter(syncResNameAdapter);
		// A null or empty list hides the list and shows the empty tip instead.
		if(resNameList == null || resNameList.isEmpty()){
			rigthResNameListView.setVisibility(View.GONE);
			rightEmptyTip.setVisibility(View.VISIBLE);
		}else{
			rigthResNameListView.setVisibility(View.VISIBLE);
			rightEmptyTip.setVisibility(View.GONE);
		}
	}
	
	public ListView getRightListView(){
		return rigthResNameListView;
	}
	
	public TextView getRightEmptyTip(){
		return rightEmptyTip;
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.sync_upload_btn){
			resSyncListener.onUploadClick();
		}else if(v.getId() == R.id.sync_download_btn){
			resSyncListener.onDownloadClick();
		}else if(v.getId() == R.id.close_btn){
			dialog.dismiss();
		}
	}

	public void setResSyncListener(ResSyncListener resSyncListener) {
		this.resSyncListener = resSyncListener;
	}

	public boolean isShowing() {
		if(dialog != null){
			return dialog.isShowing();
		}else{
			return false;
		}
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
}
