/*
 * Shows a resource preview dialog for one SharedAttachment and starts its download from there. The
 * constructor inflates the layout and fills every view, so show() only has to display the prepared
 * dialog. The download button first checks DbHelper for an earlier download. If there is none, a
 * background thread copies the attachment into the static PDFReaderAct.sharedAtt, fetches and
 * parses its server list, and reports to the caller's Handler as DOWNLOAD_RES or NET_ERROR. The
 * close button only dismisses.
 */
package com.midero.uclass.shareatt;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.UclassUtils;
import com.radaee.reader.PDFReaderAct;
import com.radaee.reader.ResCustomDialog;

import java.util.HashMap;
import java.util.Map;

public class PreViewDialog implements View.OnClickListener{

	private Context context;
	private SharedAttachment attInfo;
	private View view;
	private ResCustomDialog dialog;
	private ImageView resTypeIcon;
	private TextView resName;
	private TextView resType;
	private TextView resCreator;
	private TextView resCreateTime;
	private TextView resDownloadNum;
	private Button btnDownload;
	private Button btnClose;
	private DbHelper db;
	private PrefereStore preferStore;
	private HttpUtils httpUtils;
	private AttUtils attUtil;
	private Handler handler;
	
	public PreViewDialog(Context context,SharedAttachment attInfo,Handler handler) {
		this.context=context;
		this.attInfo=attInfo;
		this.handler=handler;
		db=new DbHelper(context);
		httpUtils=new HttpUtils(context);
		preferStore=new PrefereStore(context);
		attUtil=new AttUtils(context);
		// Views are built during construction, so the dialog is ready whenever show() is called.
		initDialogContent();
	}

	// 显示对话框
	public void show() {
		if(dialog != null)
			dialog.show();
	}

	private void initDialogContent() {
		initView();
		initViewContent();
	}

	// 初始化控件
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.res_custom_dialog, null);
		dialog = new ResCustomDialog(context, view, R.style.Theme_dialog);

		resTypeIcon = (ImageView) view.findViewById(R.id.res_type_image);
		resName = (TextView) view.findViewById(R.id.res_name);
		resType = (TextView) view.findViewById(R.id.res_type);
		resCreator = (TextView) view.findViewById(R.id.res_creator);
		resCreateTime = (TextView) view.findViewById(R.id.res_creat_time);
		resDownloadNum = (TextView) view.findViewById(R.id.download_num);
		btnDownload = (Button) view.findViewById(R.id.btn_download);
		// Both buttons route to onClick on this object, which dispatches by view id.
		btnDownload.setOnClickListener(this);
		btnClose = (Button) view.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
	}

	// 设置控件属性值
	private void initViewContent() {
		setImageType(attInfo.getFormat_name());
		resName.setText(attInfo.getAttTitle());
		resType.setText("【"+attInfo.getType_content()+"】");
		resCreator.setText(attInfo.getS_creator_name());
		resCreateTime.setText(getResCreateTime());
		resDownloadNum.setText(attInfo.getDown_numb());
	}

	/**
	 * Looks up the exact format name, so case must match: "pdf" gets R.drawable.pdf, while "PDF"
	 * or an unknown "zip" gets R.drawable.others. A null format leaves the icon set by the layout.
	 */
	private void setImageType(String resType) {
		Map<String, Integer> iconsMap = getIconsMap();
		if (resType != null) {
			Integer iconObject = iconsMap.get(resType);
			if (iconObject != null) {
				resTypeIcon.setImageResource(iconObject.intValue());
			} else {
				resTypeIcon.setImageResource(R.drawable.others);
			}
		}
	}
	/**
	 * Parallel arrays: the name at index i maps to the icon at index i, so both must keep the same
	 * order and length. The loop runs over iconsName and would throw if icons were shorter. The
	 * map is rebuilt on every call.
	 */
	private Map<String, Integer> getIconsMap() {
		Map<String, Integer> iconsMap = new HashMap<String, Integer>();
		String[] iconsName = { "asf", "avi", "bmp", "doc", "doc1", "docx",
				"exe", "f4v", "flac", "flv", "gif", "jpeg", "jpg", "m4a",
				"mid", "mkv", "mov", "mp3", "mp4", "mpg", "pdf", "png", "pps",
				"ppsx", "ppt", "pptx", "rtf", "swf", "tif", "txt", "voc",
				"vsd", "wav", "webm", "wma", "wmv", "xls", "xlsx", "xml",
				"xpt" };
		int[] icons = { R.drawable.asf, R.drawable.avi, R.drawable.bmp,
				R.drawable.docx, R.drawable.doc1, R.drawable.docx,
				R.drawable.exe, R.drawable.f4v, R.drawable.flac,
				R.drawable.flv, R.drawable.gif, R.drawable.jpeg,
				R.drawable.jpg, R.drawable.m4a, R.drawable.mid, R.drawable.mkv,
				R.drawable.mov, R.drawable.mp3, R.drawable.mp4,
				R.drawable.mpg, R.drawable.pdf, R.drawable.png, R.drawable.pps,
				R.drawable.ppsx, R.drawable.pptx, R.drawable.pptx,
				R.drawable.rtf, R.drawable.swf, R.drawable.tif,
				R.drawable.txt, R.drawable.voc, R.drawable.vsd,
				R.drawable.wav, R.drawable.webm, R.drawable.wma,
				R.drawable.wmv, R.drawable.xlsx, R.drawable.xlsx,
				R.drawable.xml, R.drawable.xpt };
		for (int i = 0; i < iconsName.length; i++) {
			iconsMap.put(iconsName[i], icons[i]);
		}
		return iconsMap;
	}
	
	private String getResCreateTime(){
		String resCreateTimeStr=attInfo.getS_create_time();
		// Keeps only the text before the first space, so "A B" becomes "A".
		int spaceIndex=resCreateTimeStr.indexOf(' ');
		// 没有时间部分时直接返回整个字符串
		if(spaceIndex<0){
			return resCreateTimeStr;
		}
		return resCreateTimeStr.substring(0,spaceIndex);
	}

	private void onClickDownloadBtn(){
		String attId=attInfo.getAttId();
		// A null id makes the button do nothing. An id already recorded in the database only shows
		// a toast, so the same attachment is not fetched twice.
		if(attId!=null){
			//已下载过则只提示，不重复下载
			if(!db.isAttDownloaded(attId)){
				getServerInfoJson(attInfo);
			}else{
				UclassUtils.showToastMsg(context,context.getResources().getString(R.string.res_downloaded_tip));
			}
		}
	}
	private void getServerInfoJson(final SharedAttachment attInfo){
		// The request runs off the calling thread and the Handler carries the outcome back. Every
		// path, including exceptions, sends exactly one message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// sharedAtt must be set first, because the lines below store the response on
					// it.
					initShareAtt(attInfo);
					String serverInfoJson=httpUtils.getServerInfoJson(attInfo,preferStore);
					if(serverInfoJson!=null){
						PDFReaderAct.sharedAtt.setServerInfoJson(serverInfoJson);
						PDFReaderAct.sharedAtt.setServerList(attUtil.getAttInfoFromJson(serverInfoJson));  //获取资源列表
						// Sent only when a response arrived. A null or failed request sends NET_ERROR.
						handler.sendEmptyMessage(PDFReaderAct.DOWNLOAD_RES);
					}else{
						handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
				}
			}
		}).start();
	}
	private void initShareAtt(SharedAttachment attInfo){
		// sharedAtt becomes the same object as attInfo, so the next four setters write each value
		// back onto itself. Only userId, the unfinished download state and
		// PDFReaderAct.currentChapterId actually change, and they change the caller's attachment
		// too.
		PDFReaderAct.sharedAtt=attInfo;
		PDFReaderAct.sharedAtt.setAttId(attInfo.getAttId());
		PDFReaderAct.sharedAtt.setAttTitle(attInfo.getAttTitle());
		PDFReaderAct.sharedAtt.setS_creator_name(attInfo.getS_creator_name());
		PDFReaderAct.sharedAtt.setS_create_time(attInfo.getS_create_time());
		PDFReaderAct.sharedAtt.setUserId(preferStore.getUserId());
		PDFReaderAct.sharedAtt.setDownLoadState(Constant.DOWNlOAD_RES_UNFINISHED);
		PDFReaderAct.sharedAtt.setChapter_id(PDFReaderAct.currentChapterId);
	}
	private void onClickCloseBtn(){
		if(dialog!=null){
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons are ignored.
		switch(v.getId()){
		case R.id.btn_download:
			onClickDownloadBtn();
			break;
		case R.id.btn_close:
			onClickCloseBtn();
			break;
		}
		
	}
}
