/*
 * Binds a list of SharedAttachment records to list rows, picking one of three row layouts from the
 * currentRes type, and keeps track of which row positions are ticked. getView inflates a row or
 * reuses a recycled one, then fills in the title, media type and icon. It restores the checkbox
 * from selectedPositions and attaches click handlers. The download button checks the local
 * database, and for an item not yet stored it queries the server on a background thread; the
 * result goes into PDFReaderAct's static sharedAtt and is announced through the supplied Handler.
 * The preview area either opens a preview dialog or, on the downloaded tab, opens the saved file.
 * Per-row ticks also drive the shared ResPopWindowUtils.selectCheckBox.
 */
package com.radaee.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.blackbord.BlackBordActivity;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.shareatt.AttUtils;
import com.midero.uclass.shareatt.HttpUtils;
import com.midero.uclass.shareatt.PreViewDialog;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共享资源ListView数据适配器
 */
class ResourceAdapter extends BaseAdapter
{
	/**
	 * Holds list indexes rather than items, and getSelectedResList resolves them against whichever
	 * list mResList points at when it runs.
	 */
	private List<Integer> selectedPositions = new ArrayList<Integer>(); //存放被选中的共享资源
	private List<SharedAttachment> mResList;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Overwritten on every getView call, so it holds only the holder of the row bound most
	 * recently.
	 */
	private ViewHolder holder;
	/**
	 * Compared with ResPopWindowUtils type constants to choose the row layout, the views looked
	 * up, the checkbox visibility and which download listener is attached.
	 */
	private int currentRes;
	private HttpUtils httpUtils;
	private PrefereStore preferStore;
	private Handler handler;
	private AttUtils attUtil;
	public static boolean isReInitList = true; //标识是否重新对listview中对checkbox进行初始化
	/**
	 * The handler receives the DOWNLOAD_RES or NET_ERROR message from getServerInfoJson and is
	 * also passed to each PreViewDialog.
	 */
	public ResourceAdapter(Context context, List<SharedAttachment> resList,
			LayoutInflater layoutInflater, int currentRes, Handler handler)
	{
		this.context = context;
		mResList = resList;
		this.layoutInflater = layoutInflater;
		this.currentRes = currentRes;
		httpUtils = new HttpUtils(context);
		preferStore = new PrefereStore(context);
		this.handler = handler;
		attUtil = new AttUtils(context);
	}

	/**
	 * 获取在ListView中被选取的所有SharedAttachment对象
	 * @return List<SharedAttachment> 所有被选中的(SharedAttachment)ListView中的item
	 */
	public List<SharedAttachment> getSelectedResList()
	{
		// Items come back in the order the rows were ticked: ticking row 3 and then row 1 gives
		// items 3 and 1, in that order.
		List<SharedAttachment> selectedList = new ArrayList<SharedAttachment>();
		if (selectedPositions == null || selectedPositions.isEmpty() || mResList == null || mResList.isEmpty())
		{
			return selectedList;
		}
		for (int i = 0; i < selectedPositions.size(); i++)
		{
			selectedList.add(mResList.get(selectedPositions.get(i)));
		}
		return selectedList;
	}
	/**
	 * True as soon as at least one row is ticked.
	 */
	public boolean isDeleteAble()
	{
		return !selectedPositions.isEmpty();
	}
	/**
	 * Swaps the backing list without clearing selectedPositions and without calling
	 * notifyDataSetChanged.
	 */
	public void setmResList(List<SharedAttachment> mResList)
	{
		this.mResList = mResList;
	}

	/**
	 * Layout choice happens only when a row is first inflated, so rows recycled after this call
	 * keep the layout and holder fields of the old type.
	 */
	public void setCurrentRes(int currentRes)
	{
		this.currentRes = currentRes;
	}

	@Override
	public int getCount()
	{
		return mResList.size();
	}

	/**
	 * Returns the boxed position itself rather than the SharedAttachment; row data is read from
	 * mResList directly.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 全选列表
	 */
	public void selectAll()
	{
		if (mResList == null || mResList.isEmpty())
		{
			return;
		}
		// A fresh list replaces the old one, so earlier ticks are not duplicated: with 4 items it
		// becomes [0, 1, 2, 3]. The rows are not refreshed here.
		selectedPositions = new ArrayList<Integer>();
		for (int i = 0; i < mResList.size(); i++)
		{
			selectedPositions.add(i);
		}
	}

	/**
	 * 取消所有选中项
	 */
	public void invertSelectAll()
	{
		if (mResList == null || mResList.isEmpty())
		{
			return;
		}
		// Clears every index below the list size. remove(Integer.valueOf(i)) removes the value i,
		// not the element stored at index i.
		for (int i = 0; i < mResList.size(); i++)
		{
			if (selectedPositions.contains(i))
			{
				selectedPositions.remove(Integer.valueOf(i));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// Only a new row is inflated with a layout chosen from currentRes; a recycled row keeps
		// the views and the holder found when it was first built.
		if (convertView == null)
		{
			holder = new ViewHolder();
			if (currentRes == ResPopWindowUtils.DOWNLOADED_RES_TYPE)
			{
				convertView = layoutInflater.inflate(
						R.layout.download_list_pop_item_three, null);
			}
			else if (currentRes == ResPopWindowUtils.COMMON_RES_TYPE)
			{
				convertView = layoutInflater.inflate(
						R.layout.download_list_pop_item_two, null);
			}
			else
			{
				convertView = layoutInflater.inflate(
						R.layout.download_list_pop_item, null);
			}
			initResAdapterHolder(holder, convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs on every bind, because a recycled row may have been shown earlier under another
		// visibility.
		showItemViewByResType(holder,currentRes);
		final SharedAttachment attInfo = mResList.get(position);
		setItemContent(holder, attInfo);
		CheckBox check = holder.checkBox;
		// The tick is set from selectedPositions on each bind, since a recycled row still shows
		// the previous row's checkbox state.
		initCheckBox(holder, check, position);
		// Only the common and shared types get a download listener, each on a different view; for
		// other types initResAdapterHolder leaves those holder fields null.
		if(currentRes == ResPopWindowUtils.COMMON_RES_TYPE){
			holder.add_download_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String attId = attInfo.getAttId();
					if(attId != null){
						// The local database decides the outcome: a stored item only shows a
						// toast, and anything else starts the server query.
						if(!isAttDownloaded(attId)){
							getServerInfoJson(attInfo);
						}else{
							UclassUtils.showToastMsgShort(context, context.getString(R.string.att_downloaded));
						}
					}
				}
			});
		}else if(currentRes == ResPopWindowUtils.SHARE_RES_TYPE){
			holder.add_download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String attId = attInfo.getAttId();
					if(attId != null){
						if(!isAttDownloaded(attId)){
							getServerInfoJson(attInfo);
						}else{
							UclassUtils.showToastMsgShort(context, context.getString(R.string.att_downloaded));
						}
					}
				}
			});
		}
		holder.res_preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In any tab other than the downloaded one (DOWNLOADED_RES_TYPE), a preview dialog
				// opens, except in the "zhenjiang" edition, where the tap does nothing.
				if(ResPopWindowUtils.curResType != ResPopWindowUtils.DOWNLOADED_RES_TYPE)
				{
					//当前附件界面不是画板界面
					if(!UclassConfig.EDITION_MODE.equals("zhenjiang"))
					{
						//非镇江的版本会弹出预览对话框
						showPreViewDialog(attInfo);
					}
				}
				else
				{
					// On the downloaded tab, format "dbb" opens BlackBordActivity with the saved
					// path. A file of length 0, which File.length also reports for a missing file,
					// shows a toast instead.
					if(attInfo.getFormat_name().equals("dbb"))
					{
						//是画板
						try
						{
							File resFile = new File(attInfo.getSavedPath());
							if(resFile.length() != 0)
							{
								Intent intent = new Intent(context, BlackBordActivity.class);
								intent.putExtra("blackBordPath", attInfo.getSavedPath());
								context.startActivity(intent);
							}
							else
								UclassUtils.showToastMsgShort(context, "文件大小0KB,初始化画板失败！");
						}
						catch(Exception e)
						{
							UclassUtils.showToastMsgShort(context, "文件打开失败！");
						}
					}
					else
					{
						//不是画板
						PDFReaderAct.isGotoDownload = true;
						// Any other format is opened by AttUtils.openAttFile, after the static
						// PDFReaderAct.isGotoDownload flag has been raised.
						AttUtils attUtil = new AttUtils(context);
						attUtil.openAttFile(attInfo);
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * 根据共享资源类型显示item布局
	 * @param holder  控件的容器
	 * @param currentRes 共享资源类型
	 */
	private void showItemViewByResType(ViewHolder holder, int currentRes)
	{
		// Value 0 shows the checkbox and values 1 and 2 hide it. Any other value leaves whatever
		// visibility the recycled row already had.
		switch (currentRes)
		{
		case 0:
			holder.checkBox.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.checkBox.setVisibility(View.GONE);
			break;
		case 2:
			holder.checkBox.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	/**
	 * 得到当前资源的服务器列表信息的json串
	 * @param attInfo
	 */
	private void getServerInfoJson(final SharedAttachment attInfo){
		// The server query runs off the UI thread, and results reach the UI only through handler
		// messages: DOWNLOAD_RES after sharedAtt is filled, NET_ERROR when the reply is null or empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs first so that the static sharedAtt is set before the server reply is stored
				// on it.
				initShareAtt(attInfo);
				String serverInfoJson = httpUtils.getServerInfoJson(attInfo, preferStore);
				if(serverInfoJson != null && !serverInfoJson.isEmpty()){
					PDFReaderAct.sharedAtt.setServerInfoJson(serverInfoJson);
					PDFReaderAct.sharedAtt.setServerList(attUtil.getAttInfoFromJson(serverInfoJson));
					handler.sendEmptyMessage(PDFReaderAct.DOWNLOAD_RES);
				}else{
					handler.sendEmptyMessage(PDFReaderAct.NET_ERROR);
				}

			}
		}).start();
	}
	/**
	 * Points the static PDFReaderAct.sharedAtt at this same object, so the user id, unfinished
	 * download state and chapter id stamped here also change the item held in mResList.
	 */
	private void initShareAtt(SharedAttachment attInfo){
		PDFReaderAct.sharedAtt = attInfo;
		PDFReaderAct.sharedAtt.setAttId(attInfo.getAttId());
		PDFReaderAct.sharedAtt.setAttTitle(attInfo.getAttTitle());
		PDFReaderAct.sharedAtt.setS_creator_name(attInfo.getS_creator_name());
		PDFReaderAct.sharedAtt.setS_create_time(attInfo.getS_create_time());
		PDFReaderAct.sharedAtt.setUserId(preferStore.getUserId());
		PDFReaderAct.sharedAtt.setDownLoadState(Constant.DOWNlOAD_RES_UNFINISHED);
		PDFReaderAct.sharedAtt.setChapter_id(PDFReaderAct.currentChapterId);
	}
	private void showPreViewDialog(SharedAttachment attInfo){
		PreViewDialog preViewDialog = new PreViewDialog(context,attInfo,handler);
		preViewDialog.show();
	}
	/**
	 * 判断当前的共享资源是否已经下载过了
	 */
	private boolean isAttDownloaded(String attId){
		// A DbHelper is opened for this single lookup and closed before the result is returned.
		DbHelper db = new DbHelper(context);
		boolean downloaded = db.isAttDownloaded(attId);
		db.close();
		return downloaded;
	}
	/**
	 * Finds the views shared by all layouts, then the extra download views for the common or
	 * shared type only, judged by currentRes at inflate time.
	 */
	private void initResAdapterHolder(ViewHolder holder, View convertView)
	{
		holder.comeFromAndDownload = (LinearLayout) convertView
				.findViewById(R.id.come_from_and_download);
		holder.res_preview = (LinearLayout) convertView
				.findViewById(R.id.res_preview);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		holder.res_title = (TextView) convertView.findViewById(R.id.res_title);
		holder.res_image = (ImageView) convertView.findViewById(R.id.res_image);
		holder.res_type = (TextView) convertView.findViewById(R.id.res_type);
		if(currentRes == ResPopWindowUtils.COMMON_RES_TYPE){
			holder.add_download_layout = (LinearLayout) convertView.findViewById(R.id.add_download_layout);
		}else if(currentRes == ResPopWindowUtils.SHARE_RES_TYPE){
			holder.come_from_text = (TextView) convertView.findViewById(R.id.come_from_text);
			holder.add_download = (LinearLayout) convertView.findViewById(R.id.add_download);
		}
	}
	/**
	 * 设置当前item的资源类型
	 * @param holder
	 * @param resType
	 */
	private void setImageType(ViewHolder holder, String resType)
	{
		// The map is rebuilt on every call, which means once per row bind. A null format leaves
		// the icon from the recycled row, and an unknown format gets the "others" drawable.
		Map<String, Integer> iconsMap = getIconsMap();
		if (resType != null)
		{
			Integer iconObject = iconsMap.get(resType);
			if (iconObject != null)
			{
				holder.res_image.setImageResource(iconObject.intValue());
			}
			else
			{
				holder.res_image.setImageResource(R.drawable.others);
			}
		}
	}

	/**
	 * 返回标识文件类型所有icon
	 */
	private Map<String, Integer> getIconsMap()
	{
		Map<String, Integer> iconsMap = new HashMap<String, Integer>();
		// Names and icons are paired by index, so both arrays must keep the same length and order;
		// if icons were shorter, the loop below would throw ArrayIndexOutOfBoundsException.
		String[] iconsName =
		{ "asf", "avi", "bmp", "doc", "doc1", "docx", "exe", "f4v", "flac",
				"flv", "gif", "jpeg", "jpg", "m4a", "mid", "mkv", "mov",
				"mp3", "mp4", "mpg", "pdf", "png", "pps", "ppsx", "ppt",
				"pptx", "rtf", "swf", "tif", "txt", "voc", "vsd", "wav",
				"webm", "wma", "wmv", "xls", "xlsx", "xml", "xpt" };
		int[] icons =
		{ R.drawable.asf, R.drawable.avi, R.drawable.bmp, R.drawable.docx,
				R.drawable.doc1, R.drawable.docx, R.drawable.exe,
				R.drawable.f4v, R.drawable.flac, R.drawable.flv, R.drawable.gif,
				R.drawable.jpeg, R.drawable.jpg, R.drawable.m4a,
				R.drawable.mid, R.drawable.mkv, R.drawable.mov, R.drawable.mp3,
				R.drawable.mp4, R.drawable.mpg, R.drawable.pdf, R.drawable.png,
				R.drawable.pps, R.drawable.ppsx, R.drawable.pptx,
				R.drawable.pptx, R.drawable.rtf, R.drawable.swf,
				R.drawable.tif, R.drawable.txt, R.drawable.voc,
				R.drawable.vsd, R.drawable.wav, R.drawable.webm,
				R.drawable.wma, R.drawable.wmv, R.drawable.xlsx,
				R.drawable.xlsx, R.drawable.xml, R.drawable.xpt };

		for (int i = 0; i < iconsName.length; i++)
		{
			iconsMap.put(iconsName[i], icons[i]);
		}
		return iconsMap;

	}

	/**
	 * come_from_text is looked up only for the shared type, so the creator name is set only for
	 * that type.
	 */
	private void setItemContent(ViewHolder holder, SharedAttachment attInfo)
	{

		if (currentRes == ResPopWindowUtils.SHARE_RES_TYPE)
		{
			holder.come_from_text.setText(attInfo.getS_creator_name());
		}
		holder.res_title.setText(attInfo.getAttTitle());
		String resType = attInfo.getFormat_name();
		holder.res_type.setText(attInfo.getMediatype_name());
		setImageType(holder, resType);
	}

	private void initCheckBox(ViewHolder holder, CheckBox check, int position)
	{
		if (selectedPositions.contains(position))
		{						
			check.setChecked(true);
			
		}
		else
		{
			check.setChecked(false);
		}
		setCheckBoxList(holder, check, position);

	}

	/**
	 * Each click toggles this position in selectedPositions. Unticking raises isFromAdapter and
	 * clears the shared select-all box. Ticking the last unticked row, for example the fifth of
	 * five, ticks that box.
	 */
	private void setCheckBoxList(ViewHolder holder, final CheckBox check,
			final int position)
	{
		holder.checkBox.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (selectedPositions.contains(position))
				{					
					selectedPositions.remove(Integer.valueOf(position));					
					if(ResPopWindowUtils.selectCheckBox != null){
					    ResPopWindowUtils.isFromAdapter = true;
						ResPopWindowUtils.selectCheckBox.setChecked(false);						
					}
					check.setChecked(false);
					
				}
				else
				{
					selectedPositions.add(position);
					if (selectedPositions.size() == mResList.size()){
						if(ResPopWindowUtils.selectCheckBox != null)
							ResPopWindowUtils.selectCheckBox.setChecked(true);							
					}
					check.setChecked(true);					
				}
			}
		});
	}

	/**
	 * Caches a row's child views; the download and come-from fields stay null unless the row was
	 * inflated for the matching type.
	 */
	class ViewHolder
	{
		TextView res_title, res_type;
		ImageView res_image;
		CheckBox checkBox;
		LinearLayout comeFromAndDownload, res_preview;
		LinearLayout add_download_layout,add_download;
		TextView come_from_text;		
	}
}
