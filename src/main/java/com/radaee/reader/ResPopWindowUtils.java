/*
 * Builds and drives a popup panel that lists resources for the reader's current chapter in three
 * tabs. Downloaded items are read page by page from the local database. Common and shared items
 * are fetched from a server on a background thread. Tab clicks and paging buttons update per-tab
 * page counters, put a fresh ResourceAdapter into the ListView and choose between the list, an
 * empty tip and a network-error view. Static flags and curResType are shared with other classes,
 * and background loads report back by sending CHANGE_RES_TAB to the supplied handler.
 */
package com.radaee.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.shareatt.AttListAct;
import com.midero.uclass.shareatt.AttUtils;
import com.midero.uclass.shareatt.HttpUtils;
import com.midero.uclass.shareatt.JsonParser;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.util.CustomDialog;
import com.midero.uclass.util.CustomDialogListener;
import com.midero.uclass.util.LogUtil;
import com.midero.uclass.util.UclassUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for every tab and paging control in the panel and as the listener
 * of the delete confirmation dialog, so onClick, okCallBack and cancelCallBack all arrive here.
 */
public class ResPopWindowUtils implements View.OnClickListener,CustomDialogListener{
	
	private CustomPopWindow resourcePopWin;
	
	private View resourcePopWinView;
	/**
	 * Static and public so other code can reach it; its listener reads isFromAdapter to tell a
	 * plain uncheck from one that must keep the current selections.
	 */
	public static CheckBox selectCheckBox;
	private ListView mResourceList;// 资源列表
	private LayoutInflater layoutInflater;
	
	/**
	 * Holds one of the four type constants below and starts as COMMON_RES_TYPE. ALL_RES_TYPE is
	 * used only during a full reload, and none of the per-tab branches below match it.
	 */
	public static int curResType = 1;
	/**
	 * Page numbers are 1-based and kept per tab, so switching tabs keeps each tab's position.
	 */
	private int downloadedCurrPageNo = 1;
	private int commCurrPageNo = 1;
	private int shareCurrPageNo = 1;
	/**
	 * These are total item counts, not page counts; isNextPageEnable turns them into pages. The
	 * start value 1 gives (1+14)/15 = 1 page, so "next" starts disabled.
	 */
	private int downloadedResCount = 1;
	private int commResCount = 1;
	private int shareResCount = 1;
	/**
	 * Compared with UclassConfig.EDITION_MODE to pick alternative label texts.
	 */
	private static String ifeng = "phoenix";
	
	private LinearLayout empty_tip;
	private LinearLayout net_error_tip;

	/**
	 * isInitResList is true while a background load runs, and isInitResException is set when the
	 * last load threw. Either one makes the common and shared tabs show the network-error view
	 * instead of an empty tip or the list.
	 */
	public static boolean isInitResList = false;
	public static boolean isInitResException = false;
	private Context context;
	private Handler handler;
	
	/**
	 * The chapter id the last successful network load belonged to; it is compared with
	 * PDFReaderAct.currentChapterId to tell whether cached network lists are stale.
	 */
	public static String currentChapterId;
	private TextView common_resource_text;
	private JsonParser jsonParser;
	private DbHelper db;
	private LinearLayout goto_download_act;
	private LinearLayout downloaded_manage_layout;
	private HttpUtils httpUtils;
	private TextView downloaded_text;
	private TextView deleteRes;
	private LinearLayout downloaded_empty_tip;
	private LinearLayout comm_empty_tip;
	private TextView school_resource_text;
	private View come_from_text_title;
	private View type_title_one;
	private View type_title_two;
	
	private AttUtils attUtil;
	/**
	 * When true, unchecking the select-all box does not clear the selections. The listener sets it
	 * back to false after every change, so it covers a single change.
	 */
	public static boolean isFromAdapter = false;
	
	private LinearLayout pre_page;
	private LinearLayout next_page;
	
	private List<SharedAttachment> commResList;
	private List<SharedAttachment> downloadedResList;
	private List<SharedAttachment> shareResList;
	
	/**
	 * Type codes, also handed to ResourceAdapter so it knows which tab it renders.
	 */
	public static int DOWNLOADED_RES_TYPE = 0;
	public static int COMMON_RES_TYPE = 1;
	public static int SHARE_RES_TYPE = 2;
	public static int ALL_RES_TYPE = 3;
	private ResourceAdapter resourceAdapter;
	/**
	 * Used for both the database page queries and the server's row-size parameter, so local and
	 * remote pages have the same length.
	 */
	private static final int resPageSize = 15;
	
	private CustomDialog customDialog;
	
	/**
	 * Only creates helpers; the panel view is inflated lazily on the first initResourceWindow
	 * call.
	 */
	public ResPopWindowUtils(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
		httpUtils = new HttpUtils(context);
		jsonParser = new JsonParser();
		db = new DbHelper(context);
		attUtil = new AttUtils(context);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomPopWindow getResourcePopWin() {
		return resourcePopWin;
	}

	public View getResourcePopWinView() {
		return resourcePopWinView;
	}
	
	/**
	 * The first call inflates and wires the panel. Later calls return early while the popup is
	 * showing, so an open panel never has its tab re-chosen. In every other case the start tab is
	 * picked again from the cached lists.
	 */
	public void initResourceWindow(){
		if(resourcePopWinView == null){
			initResWindowBaseAttr();
		}else{
			if(resourcePopWin.isShowing()){
				return;
			}
		}
		initResWinStartTab();
	}

	public List<SharedAttachment> getCommResList() {
		return commResList;
	}

	public List<SharedAttachment> getDownloadedResList() {
		return downloadedResList;
	}
	
	/** 初始化资源面板基础属性 */
	private void initResWindowBaseAttr() {
		resourcePopWinView = layoutInflater.inflate(
				R.layout.resource_download_pop, null);
		mResourceList = (ListView) resourcePopWinView.findViewById(R.id.resource_list);
		// initResPopLayout assigns pre_page and the other view fields, so it must run before
		// setEditionText and before pre_page is styled.
		initResPopLayout(resourcePopWinView);
		setEditionText(resourcePopWinView);
		pre_page.setBackgroundResource(R.drawable.pre_page_bg);
		resourcePopWin = new CustomPopWindow(resourcePopWinView, 500, 420);
		resourcePopWin.setFocusable(true);
		resourcePopWin.setOutsideTouchable(true);
		resourcePopWin.setBackgroundDrawable(new BitmapDrawable());
	}
	
	private void setEditionText(View parentView) {
		common_resource_text = (TextView)parentView.findViewById(R.id.common_resource_text);
		String edition = UclassConfig.EDITION_MODE;
		TextView emptyText = (TextView) parentView.findViewById(R.id.downloaded_empty_tip_id);
		// Only the ifeng edition replaces the common tab label and the downloaded-empty text;
		// every other edition keeps the layout's texts.
		if(edition.equals(ifeng)){
			common_resource_text.setText(R.string.ifeng_resource);
			emptyText.setText(R.string.no_download_tip_two_ifeng);
		}
	}

	/** 初始化资源面板layout的点击事件 */
	private void initResPopLayout(View parentView) {
		downloaded_text = (TextView) parentView.findViewById(R.id.downloaded_text);
		common_resource_text = (TextView) parentView.findViewById(R.id.common_resource_text);
		View line2 = parentView.findViewById(R.id.line2);
		school_resource_text = (TextView) parentView.findViewById(R.id.school_resource_text);
		come_from_text_title = parentView.findViewById(R.id.come_from_text_title);
		type_title_one = parentView.findViewById(R.id.type_title_one);
		type_title_two = parentView.findViewById(R.id.type_title_two);
		selectCheckBox = (CheckBox) parentView	.findViewById(R.id.select_all_checkbox);
		downloaded_manage_layout = (LinearLayout) parentView.findViewById(R.id.downloaded_manage);
		goto_download_act = (LinearLayout) parentView.findViewById(R.id.goto_download_act);
		pre_page = (LinearLayout) parentView.findViewById(R.id.pre_page);
		next_page = (LinearLayout) parentView.findViewById(R.id.next_page);
		empty_tip = (LinearLayout) parentView.findViewById(R.id.empty_tip);
		net_error_tip = (LinearLayout) parentView.findViewById(R.id.net_error_tip);
		downloaded_empty_tip = (LinearLayout) parentView.findViewById(R.id.downloaded_empty_tip);
		comm_empty_tip = (LinearLayout) parentView.findViewById(R.id.comm_empty_tip);
		deleteRes = (TextView) parentView.findViewById(R.id.delete_res);
		//设置复选框的事件监听
		setOnCheckedChangeListener();
		//设置textview的点击事件
		downloaded_text.setOnClickListener(this);
		common_resource_text.setOnClickListener(this);
		school_resource_text.setOnClickListener(this);
		//设置按钮的点击事件
		pre_page.setOnClickListener(this);
		next_page.setOnClickListener(this);
		goto_download_act.setOnClickListener(this);
		deleteRes.setOnClickListener(this);
		//zhenjiang版本：隐藏校本资源tab
		if (UclassConfig.EDITION_MODE.equals("zhenjiang")) {
			school_resource_text.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goto_download_act:
			gotoDownloadManageAct();
			break;
		case R.id.downloaded_text:
			clickDownloadedTab();
			break;
		case R.id.common_resource_text:
			clickCommTab();
			break;
		case R.id.school_resource_text:
			clickShareTab();
			break;
		case R.id.delete_res:
			showDeleteDialog();
			break;
		case R.id.pre_page:
			clickPrePageBtn();
			break;
		case R.id.next_page:
			clickNextPageBtn();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both paging buttons use next_page_bg as their active look and pre_page_bg as their inactive
	 * look. "Previous" is active when the tab's page number is above 1. Under ALL_RES_TYPE no
	 * branch runs and the background is left unchanged. The null check covers calls made before
	 * the panel is inflated.
	 */
	public void updatePrePageBtn(){
		if(pre_page != null){
			if(curResType == DOWNLOADED_RES_TYPE){
				if(downloadedCurrPageNo > 1){
					pre_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					pre_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}else if(curResType == COMMON_RES_TYPE){
				if(commCurrPageNo > 1){
					pre_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					pre_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}else if(curResType == SHARE_RES_TYPE){
				if(shareCurrPageNo > 1){
					pre_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					pre_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}
		}
	}
	
	/**
	 * Always queries page 1 from the database again instead of reusing the cached list, and resets
	 * the page number to match. The connection is closed only after both the list query and the
	 * count query.
	 */
	public void clickDownloadedTab() {
		downloadedResList = db.getAttInfoListByChapterId(PDFReaderAct.currentChapterId, 1, resPageSize);
		downloadedResCount = db.getDownloadedResCount(PDFReaderAct.currentChapterId);
		db.close();
		downloadedCurrPageNo = 1;
		curResType = DOWNLOADED_RES_TYPE;
		updatePrePageBtn();
		updateNextPageBtn();
		downloadedTabView();
		if(downloadedResList != null && !downloadedResList.isEmpty()){
			showResListView();
			reSetAdapter(downloadedResList);
		}else{
			showDownloadedEmptyTip();
		}
	}
	
	/**
	 * Makes no request; it shows whatever the last background load stored, so the common tab's
	 * page number is kept.
	 */
	private void clickCommTab() {
		curResType = COMMON_RES_TYPE;
		updatePrePageBtn();
		updateNextPageBtn();
		commResTabView();
		if(commResList != null && !commResList.isEmpty()){
			showResListView();
			reSetAdapter(commResList);
		}else{
			showCommOrShareEmptyTip();
		}
	}
	
	private void clickShareTab() {
		curResType = SHARE_RES_TYPE;
		updatePrePageBtn();
		updateNextPageBtn();
		shareResTabView();
		if(shareResList != null && !shareResList.isEmpty()){
			showResListView();
			reSetAdapter(shareResList);
		}else{
			showCommOrShareEmptyTip();
		}
	}

	/**
	 * A new adapter is built on each call and is given curResType, so callers must set the type
	 * first.
	 */
	private void reSetAdapter(List<SharedAttachment> list) {
		resourceAdapter = new ResourceAdapter(
				context, list,layoutInflater, curResType, handler);
		mResourceList.setAdapter(resourceAdapter);
	}
	
	private void setOnCheckedChangeListener() {
		selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, every downloaded item is selected. When the user unchecks it,
				// every selection is cleared. When it is unchecked with isFromAdapter set, the
				// selections are kept.
				if(ResPopWindowUtils.selectCheckBox.isChecked()){
					selectAll();
				}else if(!isFromAdapter){
					invertSelectAll();
				}
				isFromAdapter = false;
			}
		});
	}
	
	/**
	 * Select-all always works on the downloaded list with the downloaded type: it builds a new
	 * adapter, marks every item, then swaps it into the ListView.
	 */
	private void selectAll(){
		resourceAdapter = new ResourceAdapter(
				context, downloadedResList, layoutInflater, DOWNLOADED_RES_TYPE, handler);
		resourceAdapter.selectAll();
		mResourceList.setAdapter(resourceAdapter);
	}
	
	private void invertSelectAll(){
		resourceAdapter = new ResourceAdapter(
				context, downloadedResList, layoutInflater, DOWNLOADED_RES_TYPE, handler);
		resourceAdapter.invertSelectAll();
		mResourceList.setAdapter(resourceAdapter);
	}
	
	/**
	 * Rebuilds the adapter for the active tab and refreshes both button looks. Because it touches
	 * views, it must run on the UI thread. Under ALL_RES_TYPE only the button calls run, and they
	 * leave the "previous" look unchanged.
	 */
	public void changeResTab() {
		if(mResourceList != null){
			if(curResType == DOWNLOADED_RES_TYPE){
				reSetAdapter(downloadedResList);
			}else if(curResType == COMMON_RES_TYPE){
				reSetAdapter(commResList);
			}else if(curResType == SHARE_RES_TYPE){
				reSetAdapter(shareResList);
			}
			updatePrePageBtn();
			updateNextPageBtn();
		}
	}
	
	/**
	 * Opens on the downloaded tab when the cached downloaded page has items, otherwise on the
	 * common tab.
	 */
	private void initResWinStartTab() {
		if(downloadedResList!=null && !downloadedResList.isEmpty()){
			startTabByDownloaded();
		}else{
			startTabByComm();
		}
		showContent();
	}
	
	private void startTabByDownloaded() {
		downloadedTabView();
		curResType = DOWNLOADED_RES_TYPE;
		resourceAdapter = new ResourceAdapter(
				context, downloadedResList, layoutInflater, curResType, handler);
	}

	private void startTabByComm() {
		commResTabView();
		curResType = COMMON_RES_TYPE;
		// commResList is null until a network load has stored a list. In that case the previous
		// adapter, if any, stays in resourceAdapter and showContent judges that one.
		if(commResList != null){
			resourceAdapter = new ResourceAdapter(
					context, commResList,layoutInflater, curResType, handler);
		}
	}
	
	private void showContent() {
		if(resourceAdapter != null && resourceAdapter.getCount() != 0){
			showErrorOrListView();
		}else{
			showEmptyView();
		}
	}
	
	private void showErrorOrListView() {
		// The list is shown for the downloaded tab, or when no load is running, the last load did
		// not throw and the cached data belongs to the current chapter. For example, after a
		// chapter change while a load is still running, isInitResList is true, so the common tab
		// shows the network error.
		if(((!isInitResList && !isInitResException) && PDFReaderAct.currentChapterId.equals(currentChapterId)) ||
				curResType == DOWNLOADED_RES_TYPE){
			showResListView();
			mResourceList.setAdapter(resourceAdapter);
		}else{
			showResNetErrorView();
		}
	}
	
	private void showEmptyView() {
		// An empty tip is shown only when the empty result is known to be current; a running,
		// failed or stale load shows the network error instead.
		if((!isInitResList && !isInitResException) && PDFReaderAct.currentChapterId.equals(currentChapterId)){
			showResEmptyView();
		}else{
			showResNetErrorView();
		}
	}

	/**
	 * Highlights the tab and swaps the column headers. The downloaded tab shows the first header
	 * set and the manage bar with select-all and delete.
	 */
	private void downloadedTabView() {
		downloaded_text.setTextColor(context.getResources().getColor(R.color.blue));
		common_resource_text.setTextColor(context.getResources().getColor(R.color.black));
		school_resource_text.setTextColor(context.getResources().getColor(R.color.black));
		come_from_text_title.setVisibility(View.GONE);
		type_title_one.setVisibility(View.VISIBLE);
		type_title_two.setVisibility(View.GONE);
		downloaded_manage_layout.setVisibility(View.VISIBLE);
	}

	private void commResTabView() {
		downloaded_text.setTextColor(context.getResources().getColor(R.color.black));
		common_resource_text.setTextColor(context.getResources().getColor(R.color.blue));
		school_resource_text.setTextColor(context.getResources().getColor(R.color.black));
		type_title_one.setVisibility(View.GONE);
		type_title_two.setVisibility(View.VISIBLE);
		come_from_text_title.setVisibility(View.GONE);
		downloaded_manage_layout.setVisibility(View.GONE);
		// If the box was checked, this uncheck fires its listener, which puts a downloaded-list
		// adapter into the ListView. clickCommTab therefore calls this before setting its own
		// adapter, so the right adapter ends up in place.
		selectCheckBox.setChecked(false);
	}
	
	private void shareResTabView() {
		downloaded_text.setTextColor(context.getResources().getColor(R.color.black));
		common_resource_text.setTextColor(context.getResources().getColor(R.color.black));
		school_resource_text.setTextColor(context.getResources().getColor(R.color.blue));
		type_title_one.setVisibility(View.VISIBLE);
		type_title_two.setVisibility(View.GONE);
		// The shared tab shows the first header set plus the source column.
		come_from_text_title.setVisibility(View.VISIBLE);
		downloaded_manage_layout.setVisibility(View.GONE);
		selectCheckBox.setChecked(false);
	}

	private void showResListView() {
		mResourceList.setVisibility(View.VISIBLE);
		empty_tip.setVisibility(View.GONE);
		net_error_tip.setVisibility(View.GONE);
	}
	
	private void showResEmptyView() {
		mResourceList.setVisibility(View.GONE);
		empty_tip.setVisibility(View.VISIBLE);
		net_error_tip.setVisibility(View.GONE);
		if(curResType == DOWNLOADED_RES_TYPE){
			downloaded_empty_tip.setVisibility(View.VISIBLE);
			comm_empty_tip.setVisibility(View.GONE);
		}else{
			downloaded_empty_tip.setVisibility(View.GONE);
			comm_empty_tip.setVisibility(View.VISIBLE);
		}
	}
	
	private void showResNetErrorView() {
		mResourceList.setVisibility(View.GONE);
		empty_tip.setVisibility(View.GONE);
		net_error_tip.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves net_error_tip untouched; each caller sets it afterwards.
	 */
	private void hideResListView() {
		mResourceList.setVisibility(View.GONE);
		empty_tip.setVisibility(View.VISIBLE);
	}

	private void showDownloadedEmptyTip() {
		hideResListView();
		downloaded_empty_tip.setVisibility(View.VISIBLE);
		comm_empty_tip.setVisibility(View.GONE);
		net_error_tip.setVisibility(View.GONE);
	}
	
	private void showCommOrShareEmptyTip() {
		hideResListView();
		// During a running load or after a failed one, the empty result cannot be trusted, so the
		// network error is shown instead.
		if(isInitResException || isInitResList){
			showResNetErrorView();
		}else{
			downloaded_empty_tip.setVisibility(View.GONE);
			comm_empty_tip.setVisibility(View.VISIBLE);
			net_error_tip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The downloaded tab reloads its page synchronously. The common and shared tabs start a
	 * background load and lower their page number at once, before the data arrives. The "previous"
	 * look is then set from the new page number; for example, going from page 2 to page 1 shows it
	 * inactive.
	 */
	private void clickPrePageBtn(){
		if(curResType == DOWNLOADED_RES_TYPE){
			if(downloadedCurrPageNo > 1){
				initDownloadedResList(downloadedCurrPageNo-1);
				downloadedCurrPageNo--;
			}
			if(downloadedCurrPageNo > 1){
				pre_page.setBackgroundResource(R.drawable.next_page_bg);
			}else{
				pre_page.setBackgroundResource(R.drawable.pre_page_bg);
			}
		}else if(curResType == COMMON_RES_TYPE){
			if(commCurrPageNo>1){
				initResourceList(commCurrPageNo-1,COMMON_RES_TYPE);
				commCurrPageNo--;
			}
			if(commCurrPageNo>1){
				pre_page.setBackgroundResource(R.drawable.next_page_bg);
			}else{
				pre_page.setBackgroundResource(R.drawable.pre_page_bg);
			}
		}else if(curResType == SHARE_RES_TYPE){
			if(shareCurrPageNo>1){
				initResourceList(shareCurrPageNo-1,SHARE_RES_TYPE);
				shareCurrPageNo--;
			}
			if(shareCurrPageNo>1){
				pre_page.setBackgroundResource(R.drawable.next_page_bg);
			}else{
				pre_page.setBackgroundResource(R.drawable.pre_page_bg);
			}
		}
	}
	
	/**
	 * Moves forward only when isNextPageEnable allows it. Only the downloaded branch sets the
	 * "previous" look here. The "next" look is not updated in this method.
	 */
	private void clickNextPageBtn(){
		if(curResType == DOWNLOADED_RES_TYPE){
			if(isNextPageEnable(downloadedCurrPageNo, downloadedResCount)){
				initDownloadedResList(downloadedCurrPageNo+1);
				pre_page.setBackgroundResource(R.drawable.next_page_bg);
				downloadedCurrPageNo++;
			}
		}else if(curResType == COMMON_RES_TYPE){
			if(isNextPageEnable(commCurrPageNo, commResCount)){
				initResourceList(commCurrPageNo+1,COMMON_RES_TYPE);
				commCurrPageNo++;
			}
		}else if(curResType == SHARE_RES_TYPE){
			if(isNextPageEnable(shareCurrPageNo, shareResCount)){
				initResourceList(shareCurrPageNo+1,SHARE_RES_TYPE);
				shareCurrPageNo++;
			}
		}
	}

	/**
	 * Reads the page synchronously and unchecks select-all so selections from the old page do not
	 * carry over. It then posts CHANGE_RES_TAB to redraw with the new list. The total count is not
	 * read again here.
	 */
	private void initDownloadedResList(int pageNo) {
		downloadedResList = db.getAttInfoListByChapterId(
				PDFReaderAct.currentChapterId, pageNo, resPageSize);
		if(selectCheckBox != null){
			selectCheckBox.setChecked(false);
		}
		handler.sendEmptyMessage(PDFReaderAct.CHANGE_RES_TAB);
	}
	
	/** 判断下一页是否可用 */
	public boolean isNextPageEnable(int currPageNo,int resCount){
		// resCount is a total item count; ceiling division turns it into
		// pages. For example, 31 items at 15 per page gives (31+14)/15 = 3 pages, so pages 1 and 2
		// allow "next" and page 3 does not. With 0 items there are 0 pages, so even page 1 returns
		// false.
		if(currPageNo < (resCount + resPageSize -1)/resPageSize){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Network requests run on a new thread, and the lists and counts are assigned from that
	 * thread. Under ALL_RES_TYPE the common list and the shared list are fetched one after the
	 * other.
	 */
	private void initResourceList(final int pageNo, final int currentResType) {
		new Thread(new Runnable() {
			public void run() {
				try {
					//异步加载资源列表
					LogUtil.d(LogUtil.LOG_TAG, "resList start init start");
					isInitResList = true;
					isInitResException = false;
					String json = null;
					Map<Object, Object> paramters = new HashMap<Object, Object>();
					// The same parameter map is used for both requests; initShareList overwrites
					// the res_type key that initCommList put in.
					initParamters(paramters, pageNo);
					if(currentResType == COMMON_RES_TYPE 
							|| currentResType == ALL_RES_TYPE){
						/** 获取公共资源列表信息 */
						initCommList(paramters, json);
					}
					if (currentResType == SHARE_RES_TYPE
							|| currentResType == ALL_RES_TYPE) {
						/** 获取校本信息列表 */
						initShareList(paramters, json);
					}
					LogUtil.d(LogUtil.LOG_TAG, "resList start init finished");
					//更新列表
					changeResTabInAct();
					// Recorded only after both fetches succeed; an exception skips it, so
					// showErrorOrListView treats the cached data as stale.
					currentChapterId = PDFReaderAct.currentChapterId;
				} catch (Exception e) {
					e.printStackTrace();
					isInitResException = true;
				}finally{
					isInitResList = false;
					// The box and the adapter its listener swaps belong to the UI thread.
					handler.post(new Runnable() {
						public void run() {
							if(selectCheckBox != null){
								selectCheckBox.setChecked(false);
							}
						}
					});
				}
			}
		}).start();
	}
	
	private void changeResTabInAct(){
		// curResType is read when the load finishes, not when it starts. During a full reload
		// (ALL_RES_TYPE) no CHANGE_RES_TAB message is sent.
		if(curResType != ALL_RES_TYPE){
			handler.sendEmptyMessage(PDFReaderAct.CHANGE_RES_TAB);
		}
	}
	
	/**
	 * The final else covers both SHARE_RES_TYPE and ALL_RES_TYPE, so under ALL it reflects the
	 * shared tab's counters.
	 */
	public void updateNextPageBtn(){
		if(next_page != null){
			if(curResType == DOWNLOADED_RES_TYPE){
				if(isNextPageEnable(downloadedCurrPageNo, downloadedResCount)){
					next_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					next_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}else if(curResType == COMMON_RES_TYPE){
				if(isNextPageEnable(commCurrPageNo, commResCount)){
					next_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					next_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}else{
				if(isNextPageEnable(shareCurrPageNo, shareResCount)){
					next_page.setBackgroundResource(R.drawable.next_page_bg);
				}else{
					next_page.setBackgroundResource(R.drawable.pre_page_bg);
				}
			}
		}
	}
	
	/** 初始化查询参数 */
	private void initParamters(Map<Object, Object> paramters,final int pageNo) {
		// The page number and row size are sent as strings.
		paramters.put("_APP_P_NO", String.valueOf(pageNo));
		paramters.put("_APP_P_ROW_SIZE", String.valueOf(resPageSize));
		if (PDFReaderAct.currentChapterId != null) {
			paramters.put("chapter_id", PDFReaderAct.currentChapterId);
		}
		paramters.put("clientAgent", "android");
	}
	
	/** 获取公共资源列表信息 */
	private void initCommList(Map<Object, Object> paramters,
			String json) throws Exception {
		// The parser's result count is read right after parsing this response, so the parse call
		// and the count call must stay together and in this order.
		paramters.put("res_type", "20");
		json = httpUtils.getResJsonFromServer(paramters, UclassConfig.SERCHE_RESOURCE);
		commResList = jsonParser.getDownloadInfoList(json, "3");
		commResCount = jsonParser.getResult_count();
	}

	/** 获取校本信息列表 */
	private void initShareList(Map<Object, Object> paramters,
			String json) throws Exception {
		// The parse call and the count call must stay together in this order here as well, or
		// commResCount and shareResCount could mix up responses.
		paramters.put("res_type", "30");
		json = httpUtils.getResJsonFromServer(paramters, UclassConfig.SERCHE_RESOURCE);
		shareResList = jsonParser.getDownloadInfoList(json, "4");
		shareResCount = jsonParser.getResult_count();
	}
	
	/**
	 * The confirmation dialog opens only when the adapter reports something deletable; otherwise a
	 * toast asks for a selection.
	 */
	private void showDeleteDialog(){
		if(resourceAdapter != null){
			if(resourceAdapter.isDeleteAble()){
				customDialog = new CustomDialog(context,context.getResources().getString(R.string.delete_tips));
				customDialog.setListener(this);
				customDialog.show();
			}else{
				UclassUtils.showToastMsg(context, context.getResources().getString(R.string.no_select_att));
			}
		}
	}
	
	/**
	 * Deletes the file of each selected item, then re-queries the current downloaded page. If that
	 * page is now empty, for example after deleting the last 3 items of page 2, it falls back to
	 * page 1 through clickDownloadedTab. Otherwise it rebuilds the adapter on the same page.
	 * Select-all is unchecked at the end.
	 */
	private void deleteRes(){
		if(resourceAdapter != null){
			List<SharedAttachment> deleteResList = resourceAdapter.getSelectedResList();
			for(int i=0; i<deleteResList.size(); i++){
				attUtil.deleteAttFile(deleteResList.get(i).getAttId());
			}
			//重新查询已下载资源列表
			reInitDownloadList(downloadedCurrPageNo);
			if(downloadedResList.isEmpty()){
				//重置当前页码
				downloadedCurrPageNo = 1;
				//当删除完所有资源后，重新查询已下载资源列表
				clickDownloadedTab();
			}else{
				reSetAdapter(downloadedResList);
				curResType = DOWNLOADED_RES_TYPE;
				updatePrePageBtn();
				updateNextPageBtn();
			}
			selectCheckBox.setChecked(false);
		}
	}
	
	private void gotoDownloadManageAct() {
		// The flag is set before starting the download list activity so the reader can tell this
		// exit apart from others.
		PDFReaderAct.isGotoDownload = true;
		Intent intent = new Intent(context,AttListAct.class);
		context.startActivity(intent);
	}

	/**
	 * Resets every tab to page 1 and the type to ALL_RES_TYPE, then reloads when a chapter id is
	 * set. If the chapter has downloaded items, the type becomes DOWNLOADED_RES_TYPE and the
	 * background load reports when it finishes. Otherwise it stays ALL_RES_TYPE, so
	 * changeResTabInAct sends no message.
	 */
	public void reInitResPopWinFlagsAndList() {
		//初始化资源面板tab状态和页码
		initTypeAndPageNo();
		//重新查询已下载和网络资源列表
		if(PDFReaderAct.currentChapterId != null && !TextUtils.isEmpty(PDFReaderAct.currentChapterId)){
			int defaultPageNo = 1;
			reInitDownloadList(defaultPageNo);
			reInitNetList();
		}
	}

	/**
	 * Sets the type to downloaded only when the queried page has items; an empty result keeps the
	 * current type.
	 */
	private void reInitDownloadList(int defaultPageNo) {
		downloadedResList = db.getAttInfoListByChapterId(PDFReaderAct.currentChapterId, defaultPageNo, resPageSize);
		if(downloadedResList!=null && !downloadedResList.isEmpty()){
			//设置当前资源为已下载页面
			curResType = DOWNLOADED_RES_TYPE;
		}
		//重新查询已下载资源数量
		downloadedResCount = db.getDownloadedResCount(PDFReaderAct.currentChapterId);
		db.close();
	}

	private void reInitNetList() {
		int defaultPageNo = 1;
		// Fetches both the common and the shared list in one background load.
		initResourceList(defaultPageNo,ALL_RES_TYPE);
	}

	private void initTypeAndPageNo() {
		curResType = ALL_RES_TYPE;
		downloadedCurrPageNo = 1;
		commCurrPageNo = 1;
		shareCurrPageNo = 1;
	}
	
	@Override
	public void okCallBack() {
		// Deleting is refused while SyncResUtils is preparing an upload for this same chapter.
		if(SyncResUtils.preparingUploadChapterId != null &&
				SyncResUtils.preparingUploadChapterId.equals(PDFReaderAct.currentChapterId)){
			UclassUtils.showToastMsg(context, "正在准备上传文件，不可进行删除！");
		}else{
			deleteRes();
		}
	}

	@Override
	public void cancelCallBack() {
		// Cancel only closes the dialog and leaves the selections as they are.
		customDialog.dismiss();
	}
	
}
