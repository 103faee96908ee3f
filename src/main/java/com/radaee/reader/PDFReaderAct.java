/*
 * Shows one book as a PDF in an embedded reader view and adds study tools on top of it: a chapter
 * and bookmark popup, per-page bookmarks and notes stored in a database, ink drawing with three
 * pens and an eraser, text selection, and a resource popup with download and sync. onCreate parses
 * the chapter list, opens the document and then runs init to wire the toolbars, adapters and
 * popups. The reader reports each page turn through OnPageChanged, which saves the previous page,
 * caches the new page in allPageInfo and refreshes the chapter id and resource lists. Download and
 * sync components post message codes to the handler, which updates lists and shows toasts on the
 * UI thread. The public static fields are shared across instances and visible to other classes.
 */
package com.radaee.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.chapter.ChapterTreeNode;
import com.midero.uclass.chapter.DataProvider;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.shareatt.AttDownloader;
import com.midero.uclass.shareatt.AttUtils;
import com.midero.uclass.shareatt.ResSyncListener;
import com.midero.uclass.shareatt.ResSyncTreeAdapter;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.shareatt.SyncResNameAdapter;
import com.midero.uclass.statistics.ActionKey;
import com.midero.uclass.statistics.StatisticUtils;
import com.midero.uclass.util.BookPageData;
import com.midero.uclass.util.ChapterList;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.LogUtil;
import com.midero.uclass.util.UclassUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as listener for toolbar clicks, reader callbacks (page changes, annotation taps, text
 * selection), the selected-text dialog and the resource sync dialog.
 */
public class PDFReaderAct extends Activity implements View.OnClickListener,PDFReader.PDFReaderListener,SelectTextDialog.HandlerSeletedTextListener,ResSyncListener{
	/**
	 * These are the message codes the handler dispatches on; the timer and the components given
	 * this handler post them.
	 */
	public static final int HIDE_PAGE_NUM = 0;
	public final static int CHANGE_RES_TAB = 1;
	public final static int DOWNLOAD_RES = 2;
	public final static int SYNC_RES_ADAPTER = 4;
	public final static int SYNC_RES_UPLOAD_FINISHED = 5;
	public final static int SYNC_RES_DOWNLOAD_FINISHED = 6;
	public static final int NO_SYNC_RES = 7;
	public static final int SYNC_RES_DOWNLOAD_START =8;
	public static final int FILE_NO_EXIST =9;
	public static final int RES_DOWNLOAD_FINISHED = 10;
	public static final int NET_ERROR = 11;
	public static final int CONNECT_SERVER_EXCEPTION = 12;
	public static final int CONNECT_SERVER_FAILE = 13;
	public static final int FILE_ANALISIS_FAILE = 14;
	private PDFReader m_reader = null;
	/**
	 * Created eagerly so openPdfFile and onDestroy can always call Close on it, even before a file
	 * has been opened.
	 */
	private Document m_doc = new Document();
	/**
	 * Each annotation-mode method flips this flag and passes 0 to the reader when it becomes true
	 * and 1 when it becomes false; cancel, perform and remove reset it to false.
	 */
	private boolean m_set = false;
	private PDFVPage m_annot_vpage;
	private Page.Annotation m_annot = null;
	private BookInfo bookInfo ;
	private String bookId;
	private List<ChapterTreeNode> allTreeNodes;
	private View chapterWindowView;
	/**
	 * Starts as red, is replaced by the stored color in init and is written back in onStop.
	 */
	private int pen_color = InkColor.RED;
	private ImageButton mGoBack,mChapterMenu,mGraffi,mSelectText,mAddBookmark,mAddNotes,mResource,mExitGraffi,mRedPen,mBluePen,mGrayPen,mDiscardGraffi,mEraserBtn;
	private LayoutInflater layoutInflater;
	/**
	 * currentPageNo is a 0-based index and stays -1 until the reader first reports a page;
	 * totalPage comes from the page count in openPdfFile.
	 */
	private int currentPageNo= -1, totalPage = -1;
	private RelativeLayout tools_bar,graffi_bar;
	private Button mChapter,mBookMark;
	private ListView mChapterList;
	private View mChapterBtnFlag; // indicate selected chapter button.
	private View mBookmarkFlag; // indicate selected bookmark button.
	private FrameLayout  mBookmarkAddedFlag; // show current page added to bookmark.
	private TextView syncRes;
	private ListView rigthResNameListView;// 下载资源名称列表
	private TextView rightEmptyTip;// 空资源提示
	private SyncResNameAdapter syncResNameAdapter ;//资源的Adapter
	private AttDownloader attDownloader = AttDownloader.getInstance();
	private ResSyncTreeAdapter resSyncTreeAdapter;//资源树的Adapter
	private AttUtils attUtil ;
	private DbHelper db = null;
	private PrefereStore preferStore = null;
	private RelativeLayout m_layout;
	private BookmarkListAdapter bookmarkAdapter;
	private TreeListAdapter chapterAdapter;
	/**
	 * 当前书籍的页信息<页码，页信息>
	 */
	private static Map<Integer,BookPageData> allPageInfo = new HashMap<Integer, BookPageData>();
	/**
	 * The bookmark adapter reads this field on every call, so replacing the list in
	 * getAllBookmarkFromDB followed by notifyDataSetChanged is enough to refresh it.
	 */
	private List<BookPageData> bookmarkList = new ArrayList<BookPageData>();
	/**
	 * While true, page changes are counted instead of recomputing the chapter id; OnPageChanged
	 * clears it on the third change.
	 */
	public static boolean isOpenBook = true;
	/**
	 * When set, onPause leaves the resource popup open and onResume resets the resource tabs;
	 * onResume clears it every time.
	 */
	public static boolean isGotoDownload = false;
	private boolean isOnSelect = false,isShowInkTools = false,isFirstShowWordMode = true,isErasingInk = false;
	private FrameLayout pageNumShow;//显示翻页，页码
	private TextView pageNum;//显示页码
	private Timer pageNumTimer;//隐藏页码的计时器
	/**
	 * Written by getChapterId; while it is null the resource button does nothing.
	 */
	public static String currentChapterId;
	private EditText notesEdit;
	private View notesWindowView;
	private CustomPopWindow notesEditPopWin,resourcePopWin,chapterWindow;
	private String bookmarkTitle,str_find;
	public static Toast mToast;
	private SelectTextDialog mSelectDialog;
	private ResSyncDialog resSyncDialog;
	/**
	 * Counts OnPageChanged calls made while isOpenBook is true.
	 */
	private int changePageNum=0;//打开书籍后的翻页次数
	private ResPopWindowUtils resPopWindowUtils;
	/**
	 * Runs on the thread that created the activity, so the timer thread and the download and sync
	 * components reach the views only by posting codes here.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==HIDE_PAGE_NUM){
				pageNumShow.setVisibility(View.GONE);
			}else if(msg.what==CHANGE_RES_TAB){
				//把按钮设成当前的当前页选中资源
				resPopWindowUtils.changeResTab();
			}else if(msg.what==DOWNLOAD_RES){
				// The attachment's state is stored before it is queued, so the record exists when
				// the downloader picks the task up.
				saveDownloadAttInfo();
				// 提示资源加入下载列表
				clickDownloadBtn(PDFReaderAct.this);
			}else if(msg.what == SYNC_RES_ADAPTER){
				upadateSyncAdpater();
			}else if(msg.what == SYNC_RES_UPLOAD_FINISHED){
				UclassUtils.showToastMsg(PDFReaderAct.this, getResources().getString(R.string.sync_upload_finished));
			}else if(msg.what == SYNC_RES_DOWNLOAD_FINISHED){
				//如果是同步下载的资源，则和下载Adapter的内容一起展示出来
				if(resPopWindowUtils != null && ResPopWindowUtils.curResType == ResPopWindowUtils.DOWNLOADED_RES_TYPE){
					resPopWindowUtils.clickDownloadedTab();
				}
				UclassUtils.showToastMsg(PDFReaderAct.this, getResources().getString(R.string.sync_download_finished));
			}else if(msg.what == NO_SYNC_RES){
				UclassUtils.showToastMsgShort(PDFReaderAct.this, "本章节没有同步资源！");
			}else if(msg.what == SYNC_RES_DOWNLOAD_START){
				UclassUtils.showToastMsgShort(PDFReaderAct.this, getResources().getString(R.string.sync_download_start));
				// 将选中状态去除
				if (ResPopWindowUtils.selectCheckBox != null) {
					ResPopWindowUtils.selectCheckBox.setChecked(false);
				}
			}else if(msg.what== RES_DOWNLOAD_FINISHED){
				if(resPopWindowUtils != null && ResPopWindowUtils.curResType == ResPopWindowUtils.DOWNLOADED_RES_TYPE){
					resPopWindowUtils.clickDownloadedTab();
				}
			}else if(msg.what == FILE_NO_EXIST){
				UclassUtils.showToastMsgShort(PDFReaderAct.this, getResources().getString(R.string.file_no_exist));
			}else if(msg.what==NET_ERROR){
                UclassUtils.showToastMsgShort(PDFReaderAct.this,"网络异常，请检查网络！");
            }else if(msg.what==CONNECT_SERVER_EXCEPTION){
            	UclassUtils.showToastMsgShort(PDFReaderAct.this,"服务器连接异常！");
            }else if(msg.what==CONNECT_SERVER_FAILE){
            	UclassUtils.showToastMsgShort(PDFReaderAct.this,"服务器连接失败！");
            }else if(msg.what == FILE_ANALISIS_FAILE){
            	UclassUtils.showToastMsgShort(PDFReaderAct.this, "文件解析失败，请重试！");
            }
		}
		
	};
	//保存下载资源信息
	private void saveDownloadAttInfo() {
		// If the downloader already has a queued task, the new attachment is marked as waiting;
		// otherwise it is marked unfinished.
		if(attDownloader.getFirstDownloadTask() != null){
			sharedAtt.setDownLoadState(Constant.DOWNLOADED_RES_WAIT);
		}else{
			sharedAtt.setDownLoadState(Constant.DOWNlOAD_RES_UNFINISHED);
		}
		// 保存下载资源信息，管理下载状态
		db.saveAttInfo(sharedAtt);
		db.close();
	}

	// 添加一个任务到任务列表
	private boolean addTaskToDownload() {
		// A task is queued only when the attachment carries non-empty server JSON; null or empty
		// JSON returns false, and then no toast is shown and no download starts.
		boolean isAddSuccess = false;
		String attJson = sharedAtt.getServerInfoJson();
		if(attJson != null && !attJson.isEmpty()){
			// The server list parsed from the JSON is set on the attachment before it is queued,
			// so the task holds it when it runs.
			sharedAtt.setServerList(attUtil.getAttInfoFromJson(attJson));
			//将文件加入下载列表,执行下载		
			attDownloader = AttDownloader.getInstance();
			attDownloader.addDownloadTask(sharedAtt);
			isAddSuccess = true;
		}
		return isAddSuccess;
	}
	/** 
	 * 点击下载资源
	 */
	public void clickDownloadBtn(Context context){
		// 向任务列表中添加任务
		boolean isAddTaskSuccess = addTaskToDownload();		
		if(isAddTaskSuccess){
			UclassUtils.showToastMsgShort(PDFReaderAct.this,sharedAtt.getAttTitle()+getResources().getString(R.string.added_into_download_list));
			// Handler and context are set before any start so the downloader's progress codes
			// reach this activity.
			attDownloader.setHandler(handler);
			attDownloader.setmContext(context);
			// A new download starts only when the downloader is not connecting, downloading or
			// closing and has no live check thread; otherwise the task stays queued.
			if(!AttDownloader.isConnectting && !AttDownloader.isDownloading && !AttDownloader.isServerClosing && !attDownloader.isCheckThreadAlive()){
				startDownload(context);		
			}	
		}
	}	
	private void startDownload(Context context)
	{
		//从任务列表中获取第一个任务，开始下载
		attDownloader.startDownload(context);	
	}
	/**
	 * Must hold the attachment to queue before DOWNLOAD_RES is handled, since saveDownloadAttInfo
	 * and addTaskToDownload both dereference it.
	 */
	public static SharedAttachment sharedAtt;
	/**
	 * 更新同步资源的列表
	 */
	private void upadateSyncAdpater() {
		// rightEmptyTip and rigthResNameListView are set only in showResSyncDialog, so this needs
		// the sync dialog to have been shown first.
		List<SharedAttachment> attResNameList = resSyncTreeAdapter.getDownloadedAttInfoList();
		if(attResNameList != null && !attResNameList.isEmpty()){
			rightEmptyTip.setVisibility(View.GONE);
			rigthResNameListView.setVisibility(View.VISIBLE);
		}else{
			rightEmptyTip.setText("本章节没有已下载的资源");
			rightEmptyTip.setVisibility(View.VISIBLE);
			rigthResNameListView.setVisibility(View.GONE);
		}
		syncResNameAdapter.setDownloadedAttInfoList(attResNameList);
		rigthResNameListView.setAdapter(syncResNameAdapter);
	}
	//定时器，在翻页后的5秒中后隐藏页码
	private void startPageNumTimer(){
		// The task runs on the Timer's own thread, so it posts HIDE_PAGE_NUM rather than touching
		// the label directly.
		pageNumTimer = new Timer();
		pageNumTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(HIDE_PAGE_NUM);	
			}
		}, 5000);
	}
	//结束计时器
	private void cancelPageNumTimer(){
		if(pageNumTimer!=null){
			pageNumTimer.cancel();
			pageNumTimer = null;
		}
	}
	
	/**
	 * Cancelling first means only the last turn's timer survives, so the label hides 5 seconds
	 * after the most recent turn; for example index 0 of 120 pages shows "1/120".
	 */
	private void updatePageNum(){
		cancelPageNumTimer();
		pageNum.setText(String.valueOf(currentPageNo+1)+"/"+String.valueOf(totalPage));
		pageNumShow.setVisibility(View.VISIBLE);
		startPageNumTimer();
	}
	
	
	/**
	 * Order matters: views must exist before adapters and popups use them, the chapter tree must
	 * be parsed before the default history page is set, and the chapter id must be set before the
	 * resource lists load.
	 */
	private void init() {
		pen_color = preferStore.getPenColor();
		initeToolsBarAndGraffiBar();
		initDataAndAdapter();
		setDefaultHistoryPage();
		// This local variable is not the field; the field stays -1 until the reader reports a
		// page, and only the stored history page is used here to find the first chapter.
		int currentPageNo = preferStore.getHistoryPage(bookId);
		// Reset so the first page changes after opening skip chapter and resource recomputation.
		isOpenBook = true;
		getChapterId(allTreeNodes,currentPageNo);
		resPopWindowUtils.reInitResPopWinFlagsAndList(); // 在currentChapterId取到值后才加载资源
		createDialog();
        initNotesEditWindow();
	}

	private void createDialog() {
		mSelectDialog = SelectTextDialog.createDialog(this);
		mSelectDialog.bindAction();
		mSelectDialog.setListener(this);
	}
	
	//切换当前页的书签状态, 并保存当前页的信息.
	private void updateBookmarkFlag(){
		// This needs an entry for the current page in allPageInfo. Entries are put there only by
		// OnPageChanged, so before the first page is shown nothing is done.
		BookPageData pageData = allPageInfo.get(currentPageNo);
		if(pageData==null){
			return;
		}
		// A value of 0 becomes 1 and any other value becomes 0.
		if(pageData.bookMark==0){//判断当前页是否存在于书签中
			pageData.bookMark = 1;
		}else{
			pageData.bookMark = 0;
		}
		// The page is saved before the view is refreshed, so the database and the toolbar icon
		// agree.
		saveLastPageInfo();//将添加的信息存入数据库中
		updateReadPageView();// 通过改变页面某些部位的状态, 展示当前页的某些信息. 
	}
	
	//通过改变页面某些部位的状态, 展示当前页的某些信息
	private void updateReadPageView(){
		// A missing entry is treated as not bookmarked.
		BookPageData data = allPageInfo.get(currentPageNo);
		if(data!=null&&data.bookMark==1){//根据书签状态，切换界面
			mBookmarkAddedFlag.setVisibility(View.VISIBLE);
			mAddBookmark.setBackgroundResource(R.drawable.mark_selected);
		}else{
			mBookmarkAddedFlag.setVisibility(View.GONE);
			mAddBookmark.setBackgroundResource(R.drawable.mark);
		}
		//显示批注
		if(data!=null&&!TextUtils.isEmpty(data.notes)){
			notesEdit.setText(data.notes);
		}
	}
	
	//将当前页的信息存入数据库中 
	private void saveLastPageInfo(){
		// Notes are read from notesEdit, so this must run before the field is cleared on a page
		// turn, which is why OnPageChanged calls it first.
		BookPageData pageData = allPageInfo.get(currentPageNo);
		if(pageData!=null){
			// The id uses the same user_book_page pattern as getPageInfo, for example user "u1",
			// book "b9", index 4 gives "u1_b9_4", so a saved record is found again by page.
			pageData.notesId = preferStore.getUserId()+"_"+bookId+"_"+currentPageNo;
			pageData.pageNum = currentPageNo;
			pageData.bookmarkTittle = getBookPageTitle(allTreeNodes);
			pageData.bookId =  bookId;
			pageData.notes = notesEdit.getText().toString();
			db.savePageData(pageData);
			db.close();
		}
	}
	
	// 根据当前页码查找所在章节的标题
	private String getBookPageTitle(List<ChapterTreeNode> allTreeNodes){	
		// Chapter ranges are 1-based, so the 0-based index is shifted by one. A matching node sets
		// the title and the search continues into its children, with the nested result coming back
		// through the bookmarkTitle field. A node ending before the page keeps its title as a
		// fallback. Example: chapters 1-10 and 11-20 with index 14 give page 15; the first node is
		// passed, setting its title, and the second matches and, having no children, ends the loop
		// with its title.
		for(ChapterTreeNode node : allTreeNodes){
			if(node ==null){
				continue;
			}
			int beginNum = node.getStartIndex();
			int endNum = node.getEndIndex();
			int realPageNum = currentPageNo + 1;
			if(realPageNum >=beginNum && realPageNum <= endNum){
				bookmarkTitle = node.getLable();
				if(node.hasChildren()){//如果能够分层
					getBookPageTitle(node.getChildrenNodes());
				}else{
					break;
				}
			}else if(currentPageNo>endNum){//连续翻页
				bookmarkTitle = node.getLable();
			}
		}
		// An empty list returns whatever title was found by an earlier call.
		return bookmarkTitle;
	}

	/**
	 * Same walk as getBookPageTitle, but it uses the given page index and stores the node's pid in
	 * the static currentChapterId.
	 */
	private String getChapterId(List<ChapterTreeNode> allTreeNodes,int currentPageNo) {
		for(ChapterTreeNode node : allTreeNodes){
			if(node ==null)continue;
			int beginNum = node.getStartIndex();
			int endNum = node.getEndIndex();
			int realPageNum = currentPageNo + 1;
			if(realPageNum >=beginNum && realPageNum <= endNum){
				currentChapterId = node.getPid();
				if(node.hasChildren()){
					getChapterId(node.getChildrenNodes(),currentPageNo);
				}else{
					break;
				}
			}else if(currentPageNo>endNum){
				currentChapterId = node.getPid();
			}
		}
		return currentChapterId;
	}
	
	private BookPageData getPageInfo(int pageNo){
		// Built with the same key as saveLastPageInfo, so it loads the record that was saved for
		// this page.
		String infoId = preferStore.getUserId()+"_"+bookId+"_"+pageNo;
		BookPageData pageData = db.loadPageDataById(infoId);
		db.close();
		return pageData;
	}
	
	private void setDefaultHistoryPage() {
		int historyPage = preferStore.getHistoryPage(bookId);
		// A history of -1 marks a book never opened. The first chapter's 1-based start is turned
		// into a 0-based index, so a start of 3 saves index 2. With an empty tree the value stays
		// -1.
		if (historyPage == -1 && allTreeNodes.size() > 0) {
			// 如果第一次打开书籍， 设置第一章节的前一页为默认历史页面
			historyPage = allTreeNodes.get(0).getStartIndex() - 1;
			preferStore.saveHistoryPage(bookId, historyPage);
		}
	}

	private void initDataAndAdapter() {
		DataProvider dataProvider = new DataProvider();
		// The chapter JSON was set on bookInfo in onCreate before init runs.
		allTreeNodes = dataProvider.getNodeTreeList(bookInfo.getChapterListJson());
		chapterAdapter = new TreeListAdapter(this,allTreeNodes,m_reader);
		resSyncTreeAdapter = new ResSyncTreeAdapter(this,bookInfo,layoutInflater,handler);
		syncResNameAdapter = new SyncResNameAdapter(layoutInflater);
		getAllBookmarkFromDB();//通过数据库来构建书签
		bookmarkAdapter = new BookmarkListAdapter();
		resPopWindowUtils = new ResPopWindowUtils(this,this.handler);
	}
	/**
	 * 初始化pop
	 * @param popView
	 */
	private void initResPopLayout(View popView) {
		syncRes = (TextView) popView.findViewById(R.id.sync_res);
		syncRes.setOnClickListener(this);
		// The sync entry is hidden in one edition mode.
		if(UclassConfig.EDITION_MODE.equals("zhenjiang")){
			syncRes.setVisibility(View.GONE);
		}
	}
	
	private void initResWindowBaseAttr() {
		initResPopLayout(resPopWindowUtils.getResourcePopWinView());
		// Dismissing the popup restores the resource button's normal icon.
		resourcePopWin.setListener(new PopWinListener() {
			
			@Override
			public void dismissListen() {
				mResource.setBackgroundResource(R.drawable.resource_list_btn);
			}
		});
	}
	
	private void initResourceWindow(){
		resPopWindowUtils.initResourceWindow();
		resourcePopWin = resPopWindowUtils.getResourcePopWin();
		initResWindowBaseAttr();
		// Any previous checkbox selection is cleared each time the window opens.
		ResPopWindowUtils.selectCheckBox.setChecked(false);
		if(!ResPopWindowUtils.isInitResList){
			resPopWindowUtils.reInitResPopWinFlagsAndList();
		}
		// 本章节对应的下载资源列表   为空，则默认选中“本章节”资源
		if(resPopWindowUtils.getDownloadedResList() == null || resPopWindowUtils.getDownloadedResList().isEmpty()){
			if(resPopWindowUtils.getCommResList() != null && !resPopWindowUtils.getCommResList().isEmpty()){
				ResPopWindowUtils.curResType = ResPopWindowUtils.COMMON_RES_TYPE;
				handler.sendEmptyMessage(CHANGE_RES_TAB);
			}
		}
		resPopWindowUtils.updatePrePageBtn();
		resPopWindowUtils.updateNextPageBtn();
		showResWindow();
	}

	//显示资源列表Pop
	private void showResWindow() {
		mResource.setBackgroundResource(R.drawable.res_list_select_btn);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		int location[] = new int[2];
		mResource.getLocationOnScreen(location);/*获取按钮的位置信息*/
		// showAsDropDown offsets from the anchor's bottom-left corner, so xPos targets the
		// screen's right edge. yPos places the top at tools_bar height minus 4. Example: bar 80,
		// button 60 at y 10 gives 80-60-10-4 = 6, so the top is at 10+60+6 = 76.
		int xPos = width - location[0] ;
		int yPos = tools_bar.getHeight() - mResource.getHeight() - location[1] - 4;
		// The height of the screen minus the bar plus 4 matches that top offset, so the popup
		// reaches the bottom of the screen.
		resourcePopWin.setHeight(height-tools_bar.getHeight()+4);
		resourcePopWin.setWidth((int)(width * 0.55));
		resourcePopWin.showAsDropDown(mResource, xPos, yPos);
	}
	
	private void getAllBookmarkFromDB() {
		// The list is then replaced by the database result rather than refilled.
		bookmarkList.clear();
		bookmarkList = db.getAllBookmarkInfo(bookId);	
	}

	private void showSelectedDialog() {
		mSelectDialog.show();
	}

	private void initNotesEditWindow() {
		// The window is built only once; later calls keep the existing popup and text field.
		if (notesEditPopWin == null) {
			notesWindowView = layoutInflater.inflate(R.layout.notes_window, null);
			notesEdit = (NotesEditText) notesWindowView.findViewById(R.id.notes_edit_text);
			// The 400 by 420 size is only the starting size; showNotesWindow sets width and height
			// from the screen each time.
			notesEditPopWin = new CustomPopWindow(notesWindowView, 400, 420);
			notesEditPopWin.setListener(new PopWinListener() {
				
				@Override
				public void dismissListen() {
					mAddNotes.setBackgroundResource(R.drawable.note);
				}
			});
			// Focusable lets the edit text take keyboard input; the background drawable is set so
			// touches outside can dismiss the popup.
			notesEditPopWin.setFocusable(true);
			notesEditPopWin.setOutsideTouchable(true);
			notesEditPopWin.setBackgroundDrawable(new BitmapDrawable());
		}

	
	}
	/**
	 * 在notesEdit中增加内容，同时展示该界面
	 */
	@Override
	public void showNotesPopWindow(String notesText){
		// Appends rather than replaces, so selected text adds to any notes already on the page.
		notesEdit.append(notesText);//批注的内容追加
		showNotesWindow();
	}
	
	private void showNotesWindow(){
		mAddNotes.setBackgroundResource(R.drawable.note_selected);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		int location[] = new int[2];
		mAddNotes.getLocationOnScreen(location);
		// Same placement as the resource popup, but 40% of the screen wide.
		int xPos = width - location[0];
		int yPos = tools_bar.getHeight() - mAddNotes.getHeight() - location[1] - 4;
		notesEditPopWin.setHeight(height-tools_bar.getHeight()+4);
		notesEditPopWin.setWidth((int)(width * 0.4));
		notesEditPopWin.showAsDropDown(mAddNotes, xPos, yPos);
		
	}
	
	
	private void showChapterWindow(View view){
		mChapterMenu.setBackgroundResource(R.drawable.menu_selected);
		// Built on first use; if the window is already showing the call returns and nothing is
		// re-positioned.
		if (chapterWindow == null) {
			chapterWindowView = layoutInflater.inflate(R.layout.chapter_window, null);
			mChapterList = (ListView)chapterWindowView.findViewById(R.id.chapter_list);
			initPopView(chapterWindowView);
			chapterWindow = new CustomPopWindow(chapterWindowView, 400, 420);
			chapterWindow.setListener(new PopWinListener() {
				
				@Override
				public void dismissListen() {
					mChapterMenu.setBackgroundResource(R.drawable.menu);
				}
			});
			chapterWindow.setFocusable(true);
			chapterWindow.setOutsideTouchable(true);
			chapterWindow.setBackgroundDrawable(new BitmapDrawable());
			mChapterList.setDivider(getResources().getDrawable(R.drawable.divider_list));
			mChapterList.setDividerHeight(2);
			mChapterList.setAdapter(chapterAdapter);
		}else if(chapterWindow.isShowing()){
			return;
		}
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		// An offset of minus the anchor's x puts the popup's left edge at the screen's left edge.
		int xPos = -location[0];
		int yPos = tools_bar.getHeight() - view.getHeight() - location[1] - 4;
		chapterWindow.setHeight(height-tools_bar.getHeight()+4);
		chapterWindow.setWidth((int)(width * 0.4));
		chapterWindow.showAsDropDown(view, xPos, yPos);
		// Bookmarks are reloaded on every show so pages toggled since the last show appear.
		getAllBookmarkFromDB();//刷新书签
		bookmarkAdapter.notifyDataSetChanged();
	}
	
	
	private void initPopView(View popView) {
		mChapter = (Button)popView.findViewById(R.id.chapter_btn);
		mBookMark = (Button)popView.findViewById(R.id.bookmark_btn);
		mChapter.setOnClickListener(this);
		mBookMark.setOnClickListener(this);
		mChapterBtnFlag = popView.findViewById(R.id.chapter_btn_flag);
		mBookmarkFlag = popView.findViewById(R.id.bookmark_btn_flag);
	}
	// change content in chapter popwindow. 
	// two group of contents, which are controlled by two buttons.
	private void changeChapterPopWinContent(int btnID){
		// Any id other than chapter_btn shows the bookmark list.
		if(btnID==R.id.chapter_btn){
			mChapterBtnFlag.setVisibility(View.VISIBLE);
			mBookmarkFlag.setVisibility(View.INVISIBLE);
			mChapterList.setAdapter(chapterAdapter);
		}else{
			mChapterBtnFlag.setVisibility(View.INVISIBLE);
			mBookmarkFlag.setVisibility(View.VISIBLE);
			mChapterList.setAdapter(bookmarkAdapter);
		}
	}
	
	private void removeAllInk(){
		// Leaves erase mode, drops the stroke in progress, clears all ink on the current page and
		// then restarts drawing with the current pen, so the user stays in graffiti mode.
		exitEraseBar();
		m_reader.cancelInk();
		m_reader.removeAllInk(currentPageNo);
		doInk();
	}
	
	private void hideGraffiBars(){
		isShowInkTools = false;
		// Ink is committed and the document saved before the normal toolbar returns.
		m_reader.saveInk();
		m_reader.PDFSave();
		tools_bar.setVisibility(View.VISIBLE);
		graffi_bar.setVisibility(View.GONE);
		exitEraseBar();
	}
	// 退出橡皮擦模式
	private void exitEraseBar(){
		m_reader.exitEraseInk();
		isErasingInk = false;
		mEraserBtn.setBackgroundResource(R.drawable.rubber_up);
	}

	private void doInk() {
		// The global ink color is set before beginInk so new strokes use the selected pen, and
		// pending strokes are saved first.
		Global.inkColor = pen_color;
		m_reader.saveInk();
		m_reader.beginInk();
	}
	// Hides the last selected pen button.
	private void hidePenBtn(){
		// -10461088 is the value refreshPenBtnBg assigns for the gray pen; any other color leaves
		// every pen button unchanged.
		switch (pen_color) {
		case InkColor.BLUE:
			mBluePen.setBackgroundResource(R.drawable.blue_up);
			break;
		case -10461088:
			mGrayPen.setBackgroundResource(R.drawable.gray_up);
			break;
		case InkColor.RED:
			mRedPen.setBackgroundResource(R.drawable.red_up);
			break;
		default:
			break;
		}
	}
	/**
	 *  Erases single mark that has been drawn on the screen.
	 */
	private void eraseSingleInk(){
		// Leaving erase mode goes through showGraffiBars, which reselects the pen button for
		// pen_color and restarts drawing. Entering it unhighlights the pen and saves pending ink
		// before the reader switches to erasing.
		if(isErasingInk){
			isErasingInk = false;
			mEraserBtn.setBackgroundResource(R.drawable.rubber_up);
			m_reader.exitEraseInk();
			showGraffiBars();
			doInk();
		}else{
			hidePenBtn();
			isErasingInk = true;
			m_reader.saveInk();
			m_reader.eraseSingleInk();
			mEraserBtn.setBackgroundResource(R.drawable.rubber_selected);
		}
	}

	private void showGraffiBars(){
		isShowInkTools = true;
		tools_bar.setVisibility(View.GONE);
		graffi_bar.setVisibility(View.VISIBLE);
		// Each matching case goes through refreshPenBtnBg, which also starts drawing; a pen_color
		// that matches none of the three leaves drawing off.
		switch (pen_color) {
		case InkColor.BLUE:
			refreshPenBtnBg(R.id.blue_pen);
			break;
		case -10461088:
			refreshPenBtnBg(R.id.gray_pen);
			break;
		case InkColor.RED:
			refreshPenBtnBg(R.id.red_pen);
			break;
		default:
			break;
		}
		
	}
	// 当选中笔按钮改变时，刷新对应按钮的背景
	private void refreshPenBtnBg(int penBtnId) {
		// Leaves erase mode first so that picking a pen always returns to drawing.
		exitEraseBar();
		switch (penBtnId) {
		case R.id.red_pen:
			pen_color = InkColor.RED;
			mRedPen.setBackgroundResource(R.drawable.red_selected);
			mBluePen.setBackgroundResource(R.drawable.blue_up);
			mGrayPen.setBackgroundResource(R.drawable.gray_up);
			break;
		case R.id.blue_pen:
			pen_color = InkColor.BLUE;
			mRedPen.setBackgroundResource(R.drawable.red_up);
			mBluePen.setBackgroundResource(R.drawable.blue_selected);
			mGrayPen.setBackgroundResource(R.drawable.gray_up);
			break;
		case R.id.gray_pen:
			pen_color = -10461088;
			mRedPen.setBackgroundResource(R.drawable.red_up);
			mBluePen.setBackgroundResource(R.drawable.blue_up);
			mGrayPen.setBackgroundResource(R.drawable.gray_selected);
			break;
		default:
			break;
		}
		doInk();
	}
	
	
	private void initeToolsBarAndGraffiBar(){
		tools_bar = (RelativeLayout)m_layout.findViewById(R.id.tools_bar);
		graffi_bar = (RelativeLayout)m_layout.findViewById(R.id.graffi_bar);
		mGoBack = (ImageButton)m_layout.findViewById(R.id.go_back);
		mGoBack.setOnClickListener(this);
		mChapterMenu = (ImageButton)m_layout.findViewById(R.id.show_chapter);
		mChapterMenu.setOnClickListener(this);
		mGraffi = (ImageButton)m_layout.findViewById(R.id.graffiti);
		mGraffi.setOnClickListener(this);
		mSelectText = (ImageButton)m_layout.findViewById(R.id.select_text);
		mSelectText.setOnClickListener(this);
		mAddBookmark = (ImageButton)m_layout.findViewById(R.id.add_bookmark);
		mAddBookmark.setOnClickListener(this);
		mAddNotes = (ImageButton)m_layout.findViewById(R.id.notes_edit);
		mAddNotes.setOnClickListener(this);
		// Looked up through the activity's content view, which is m_layout after setContentView.
		mResource = (ImageButton)this.findViewById(R.id.resource_list_btn);
		mResource.setOnClickListener(this);
		mExitGraffi = (ImageButton)m_layout.findViewById(R.id.exit_graffi);
		mExitGraffi.setOnClickListener(this);
		mRedPen = (ImageButton)m_layout.findViewById(R.id.red_pen);
		mRedPen.setOnClickListener(this);
		mBluePen = (ImageButton)m_layout.findViewById(R.id.blue_pen);
		mBluePen.setOnClickListener(this);
		mGrayPen = (ImageButton)m_layout.findViewById(R.id.gray_pen);
		mGrayPen.setOnClickListener(this);
		mDiscardGraffi = (ImageButton)m_layout.findViewById(R.id.graffi_discard);
		mDiscardGraffi.setOnClickListener(this);
		mEraserBtn = (ImageButton)m_layout.findViewById(R.id.eraser_btn);
		mEraserBtn.setOnClickListener(this);
		mBookmarkAddedFlag = (FrameLayout)m_layout.findViewById(R.id.bookmark_added_flag);
		pageNumShow = (FrameLayout)m_layout.findViewById(R.id.page_num_frame);
		pageNum = (TextView)m_layout.findViewById(R.id.page_num_show);
	}
	
	private void openPdfFile(){
		// The document is closed before reopening so a repeat call releases the previous file. The
		// content view is set only when the book is found; a book that fails to open closes the reader.
		m_doc.Close();
		BookInfo book = UclassUtils.getBookById(bookId);
		if (book != null) {
			// A nonzero result from Open means failure; the activity then shows a toast and
			// finishes.
			if (m_doc.Open(book.getFilePath(), bookId) != 0) {
				UclassUtils.showToastMsg(this, getString(R.string.open_book_failed));
				finish();
				return;
			}
			// The page cache is placed under the temp path set up by Global.Init in onCreate.
			m_doc.SetCache(Global.tmp_path+"/temp.dat");
			m_reader.PDFOpen(m_doc, false, this, this,bookId);
			totalPage = m_doc.GetPageCount();
			setContentView(m_layout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In graffiti mode, back only leaves drawing, saving the ink; any other key reloads the
		// web view before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isShowInkTools) {
			hideGraffiBars();
			return true;
		}else{
			new UclassUtils().reloadWebview(this);
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any document call, since openPdfFile uses the temp path it sets.
		Global.Init(this);//是对tmp_path,和tmpfile_path这两个变量的值进行初始化
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.reader, null);
		setContentView(m_layout);
		m_reader = (PDFReader)m_layout.findViewById(R.id.view);
		bookId = getIntent().getStringExtra("bookId");
		bookInfo = UclassUtils.getBookById(bookId);
		// A null chapter JSON means the book cannot be shown, so the activity finishes without
		// opening the document.
		String chapterListJson = ChapterList.parserXmlToJson(bookInfo.getChapterPath(),null,bookInfo.getThumbsPath());
		if(chapterListJson==null){
			UclassUtils.showToastMsg(this, getString(R.string.open_book_failed));
			this.finish();
		}else{
			bookInfo.setChapterListJson(chapterListJson);
			db = new DbHelper(this);
			// allPageInfo is static, so it is cleared to drop cached pages from a book opened
			// before.
			allPageInfo.clear();//清空缓存页面信息的allPageInfo
			attUtil = new AttUtils(this);
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			preferStore = new PrefereStore(this);
			// The document is opened before init, so totalPage is already set when the first page
			// label is drawn.
			openPdfFile();
			init();
			pageNumTimer = new Timer();
		}
	}
	
	@Override
	protected void onResume() {
		// 如果是从后台资源列表界面 返回之后，需要将资源tabs设为初始状态；
		if(!isOpenBook && isGotoDownload && resPopWindowUtils != null){
			resPopWindowUtils.reInitResPopWinFlagsAndList();
			if(ResPopWindowUtils.curResType == ResPopWindowUtils.DOWNLOADED_RES_TYPE){
				resPopWindowUtils.clickDownloadedTab();
			}
		}
		isGotoDownload = false;
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// The initial -1 (no page shown yet, or a book that failed to open) saves nothing; index 0 is saved.
		if(currentPageNo>=0){
			saveLastPageInfo();//保存当前页面的信息
			preferStore.saveHistoryPage(bookId,currentPageNo);//保存当前书的位置
			preferStore.savePenColor(pen_color);//保存当前的pen_color，以便读取上次的记录
		}
		super.onStop();
	}
	
	
	@Override
	protected void onPause() {
		// The resource popup is kept open while the user is going to the download screen.
		if(!isGotoDownload && resourcePopWin != null && resourcePopWin.isShowing()){
			resourcePopWin.dismiss();
		}
		if(resSyncDialog != null && resSyncDialog.isShowing() ){
			resSyncDialog.dismiss();
		}
		LogUtil.d(LogUtil.LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Ink and the document are saved only if the reader actually holds a document.
		if( m_reader != null && m_reader.PDFGetDoc() != null )
		{
			m_reader.saveInk();
			m_reader.PDFSave();
			m_reader.PDFClose();
		}
		
		if( m_doc != null ) m_doc.Close();
		// Temp files are removed after the document is closed.
		Global.RemoveTmp();
		if (mSelectDialog != null) {
			mSelectDialog.dismiss();
			mSelectDialog = null;
		}
		cancelPageNumTimer();
		
		super.onDestroy();
	}

	/**
	 * 选择文字
	 */
	private void onSelect()
	{
		// A page with no text characters cannot be selected, so a toast is shown instead.
		int pageChars = getCurrentPageCharCounts();
		if(pageChars<1){
			UclassUtils.showToastMsg(this, getString(R.string.not_support_select_text));
		}else{
			// The word-mode hint is shown only on the first selection in this activity instance.
			if(isFirstShowWordMode){
				UclassUtils.showToastMsg(this, getString(R.string.get_world_mode));
				isFirstShowWordMode = false;
			}
			if(!isOnSelect){
				isOnSelect = true;
				m_reader.PDFSetSelect();
				mSelectText.setBackgroundResource(R.drawable.area_selected);
			}else{
				isOnSelect = false;
				m_reader.PDFEndSelect();
				mSelectText.setBackgroundResource(R.drawable.area);
				m_reader.invalidate();
			}
		}
	}
	
	//获取当前页文字数量
	private int getCurrentPageCharCounts(){
		// ObjsStart must be called before the character count can be read; the page is closed
		// right after.
		Page vPage = m_doc.GetPage(currentPageNo);
		vPage.ObjsStart();
		int charsCount = vPage.ObjsGetCharCount();
		vPage.Close();
		return charsCount;
	}
	
	/**
	 *  Updates the status of each button.
	 * @param clickViewId
	 */
	private void updateButtonStatus(int clickViewId){
		// Sets cancelling select text function.
		if(clickViewId!=R.id.select_text&&isOnSelect){
			onSelect();
		}
	}

	private void onInk()
	{
		// Flip before the call, so the first press passes 0 and the next passes 1.
		m_set = !m_set;
		if( m_set )
			m_reader.PDFSetInk( 0 );
		else
			m_reader.PDFSetInk( 1 );
	}
	
	private void onRect()
	{
		m_set = !m_set;
		if( m_set )
			m_reader.PDFSetRect( 0 );
		else
			m_reader.PDFSetRect( 1 );
	}
	
	private void onOval()
	{
		m_set = !m_set;
		if( m_set )
			m_reader.PDFSetEllipse( 0 );
		else
			m_reader.PDFSetEllipse( 1 );
		
	}
	
	private void onNote()
	{
		// Unlike the other modes, the reader call comes first and the flag is flipped afterwards.
		m_reader.PDFSetNote();
		m_set = !m_set;
	}
	
	private void onLine()
	{
		m_set = !m_set;
		if( m_set )
			m_reader.PDFSetLine( 0 );
		else
			m_reader.PDFSetLine( 1 );
	}
	private void onCancel()
	{
		m_reader.PDFCancel();
		m_set = false;
	}
	private void onEdit()
	{
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dlg_note, null);
		final EditText subj = (EditText)layout.findViewById(R.id.txt_subj);	
		final EditText content = (EditText)layout.findViewById(R.id.txt_content);
		int annotState = 0;
		if( m_annot_vpage != null )
			m_annot_vpage.GetPage();
		if( annotState != 0 )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				    public void onClick(DialogInterface dialog, int which) {
			        	String str_subj = subj.getText().toString();
			        	String str_content = content.getText().toString();
						m_annot.SetPopupSubject(str_subj);
						m_annot.SetPopupText(str_content);
						dialog.dismiss();
						m_reader.PDFEndAnnot();
						m_set = false;
			       }
			    });
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_reader.PDFEndAnnot();
					m_set = false;
			       }
			    });
			builder.setTitle("Note Content");
			builder.setCancelable(false);
			builder.setView(layout);
			subj.setText(m_annot.GetPopupSubject());
			content.setText(m_annot.GetPopupText());
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
	
	private void onAct()
	{	
		m_reader.PDFPerformAnnot();
		m_set = false;
	}
	
	private void onRemove()
	{	
		m_reader.PDFRemoveAnnot();
		m_set = false;
	}

	@Override
	public void onClick(View v) {
		// Selection is ended and the click is logged before the button's own action runs.
		updateButtonStatus(v.getId());
		addButtonClickAction(v.getId());
		switch (v.getId()) {
		case R.id.chapter_btn:
		case R.id.bookmark_btn:
			changeChapterPopWinContent(v.getId());
			break;
		case R.id.go_back:
			// The page is saved here as well as in onStop so notes typed on it are stored before
			// the activity finishes.
			saveLastPageInfo();//保存当前的页面信息
			new UclassUtils().reloadWebview(this);
			finish();
			break;
		case R.id.show_chapter:
			showChapterWindow(v);
			break;
		case R.id.graffiti:
			showGraffiBars();
			break;
		case R.id.select_text:
			onSelect();
			break;
		case R.id.add_bookmark:
			updateBookmarkFlag();
			break;
		case R.id.notes_edit:
			showNotesWindow();
			break;
		case R.id.resource_list_btn:
			// The popup needs the chapter id to load its lists, so the button does nothing until a
			// chapter has been found.
			if(currentChapterId != null){
				initResourceWindow();
			}
			break;
		case R.id.exit_graffi:
			hideGraffiBars();
			break;
		case R.id.red_pen:
		case R.id.blue_pen:
		case R.id.gray_pen:
			refreshPenBtnBg(v.getId());
			break;
		case R.id.eraser_btn:
			eraseSingleInk();
			break;
		case R.id.graffi_discard:
			removeAllInk();
			break;
		case R.id.sync_res:
			showResSyncDialog();
			break;
		default:
			break;
		}
	}

	private void showResSyncDialog() {
		// A new dialog is built on each open, and the list and tip fields are rebound to it so
		// upadateSyncAdpater updates the visible dialog.
		resSyncDialog = new ResSyncDialog(this,resSyncTreeAdapter,syncResNameAdapter);
		resSyncDialog.setResSyncListener(this);
		rigthResNameListView = resSyncDialog.getRightListView();
		rightEmptyTip = resSyncDialog.getRightEmptyTip();
		resSyncDialog.show();
	}
	// add user click action.
	private void addButtonClickAction(int viewId){
		String actionKey = null;
		switch (viewId) {
		case R.id.show_chapter:
			actionKey = ActionKey.CHAPTER_MENU;
			break;
		case R.id.graffiti:
			actionKey = ActionKey.GRAFFITI_BUTTON;
			break;
		case R.id.select_text:
			actionKey = ActionKey.SELECT_TEXT_BUTTON;
			break;
		case R.id.add_bookmark:
			actionKey = ActionKey.ADD_BOOKMARK_BUTTON;
			break;
		case R.id.notes_edit:
			actionKey = ActionKey.NOTES_BUTTON;
			break;
		case R.id.resource_list_btn:
			actionKey = ActionKey.RESOURCE_BUTTON;
			break;

		default:
			break;
		}
		// Only the six toolbar buttons listed above are recorded, each with an empty JSON payload.
		if(actionKey!=null){
			StatisticUtils.addActionItem(actionKey, "{}");
		}
	}

	public void OnPageClicked(int pageno)
	{
		m_reader.PDFGotoPage(pageno);
	}

	@Override
	public void OnPageChanged(int pageno) {
		// The previous page is saved before notesEdit is cleared, since the save reads the notes
		// from that field.
		if(currentPageNo>=0){
			saveLastPageInfo();
		}
		notesEdit.setText(null);//翻页时清空批注的内容
		currentPageNo = pageno;
		// getPageInfo never returns null: a page never saved gets an empty BookPageData.
		allPageInfo.put(currentPageNo, getPageInfo(currentPageNo));
		if(isOpenBook){//图书正在打开
			changePageNum++;
			// The first three page changes only count; the third clears isOpenBook, so the chapter
			// and resource refresh starts with the fourth change.
			if(changePageNum==3){
				isOpenBook = false;
			}
		}else{
			getChapterId(allTreeNodes,currentPageNo);
			resPopWindowUtils.reInitResPopWinFlagsAndList();
		}
		updateReadPageView();
		updatePageNum();
	}
	
	@Override
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot)
	{
		// Kept so later annotation actions know which page and annotation were tapped.
		m_annot_vpage = vpage;
		m_annot = annot;
	}
	
	@Override
	public void OnOpenURI(String uri)
	{		
	}

	@Override
	public void OnOpenMovie(String path)
	{
	}
	
	@Override
	public void OnOpenSound(int[] paras, String path) {
		
	}
	@Override
	public void OnOpenAttachment(String path)
	{
	}

	@Override
	public void OnOpen3D(String path)
	{
	}

	/**
	 * Caches the row's text views so recycled rows skip the findViewById lookups.
	 */
	static class BookmarkItemViewHolder{
		private TextView title;
		private TextView pageNum;
		private TextView date;
	}
	
	class BookmarkListAdapter extends BaseAdapter {
		private SimpleDateFormat mDateFormat;

		public BookmarkListAdapter() {
			// Dates are shown at day resolution with Chinese locale settings.
			mDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
		}

		@Override
		public int getCount() {
			return bookmarkList.size();
		}

		@Override
		public Object getItem(int position) {
			return bookmarkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BookPageData pageInfo = bookmarkList.get(position);
			BookmarkItemViewHolder holder ;
			if (convertView == null) {
				holder = new BookmarkItemViewHolder();
				convertView = layoutInflater.inflate(R.layout.bookmark_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.bookmark_title);
				holder.pageNum = (TextView) convertView.findViewById(R.id.page_num);
				holder.date = (TextView) convertView.findViewById(R.id.saved_date);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkItemViewHolder) convertView.getTag();
			}
			holder.title.setText(pageInfo.bookmarkTittle);
			// pageNum is stored 0-based, so index 4 shows "第 5 页".
			holder.pageNum.setText("第 "+String.valueOf((pageInfo.pageNum+1))+" 页");
			// savedTime is taken as milliseconds since the epoch, as Date(long) expects.
			Date date = new Date(pageInfo.savedTime);
			holder.date.setText(mDateFormat.format(date));
			// The listener is set on every bind because recycled rows may have shown another
			// bookmark.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_reader.PDFGotoPage(pageInfo.pageNum);//跳转到对应页
				}
			});
			return convertView;
		}
	}
	//展示选择文字对话框
	@Override
	public void OnSelectEnd(String text) {
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dlg_text, null);
		RadioGroup group = (RadioGroup)layout.findViewById(R.id.rad_group);
		// An empty selection opens nothing.
		if( !TextUtils.isEmpty(text))
		{
			mSelectDialog.setSelectedText(text);
			mSelectDialog.show();
		}	
	}

	@Override
	public void onUploadClick() {
		// Each click builds a new helper that reports progress and results through the handler
		// codes.
		new SyncResUtils(PDFReaderAct.this,resSyncTreeAdapter,bookInfo,handler).syncResUpload();	
	}
	/**
	 * 执行资源的下载
	 */
	@Override
	public void onDownloadClick() {
		new SyncResUtils(PDFReaderAct.this,resSyncTreeAdapter,bookInfo,handler).syncResDownload();
	}

	
}
