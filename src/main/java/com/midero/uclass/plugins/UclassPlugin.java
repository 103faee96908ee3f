/*
 * Bridges a Cordova web page to native book, download, note and account features: the page calls
 * execute with an action name and JSON arguments, and execute dispatches to a private handler that
 * either answers through the CallbackContext or starts an activity. Handlers share one DbHelper,
 * read per-user settings through PrefereStore, and keep in-memory state in static caches on
 * UclassUtils and BookDownloader. The download-list and bookshelf handlers rebuild those caches
 * from the database before turning them into JSON. Sign-in through storeUserId has to come first,
 * because it stores the user id that page-data keys use, registers the reload receiver and starts
 * the background refresh threads. Logout and exit later stop those services and pause any running
 * download.
 */
package com.midero.uclass.plugins;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.midero.uclass.LoginService;
import com.midero.uclass.R;
import com.midero.uclass.UclassActivity;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.draft.DraftAct;
import com.midero.uclass.homework.HomeworkService;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.network.NetworkStatus;
import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.pdf.PdfUtils;
import com.midero.uclass.shareatt.AttUtils;
import com.midero.uclass.statistics.ActionKey;
import com.midero.uclass.statistics.StatisticUtils;
import com.midero.uclass.statistics.StatistisFileHandler;
import com.midero.uclass.topics.ErrorTopicsHandler;
import com.midero.uclass.topics.TopicsSync;
import com.midero.uclass.util.BookDownloader;
import com.midero.uclass.util.BookPageData;
import com.midero.uclass.util.ChapterList;
import com.midero.uclass.util.DownloadInfo;
import com.midero.uclass.util.DownloadStatus;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates this plugin and routes every call from the web page through execute. Fields hold
 * state that lasts across calls: the database helper, the UI handler passed to login refresh, and
 * the reload receiver.
 */
public class UclassPlugin extends CordovaPlugin {
	/**
	 * Stays null until the first execute call, which builds it from the activity. Many handlers
	 * call db.close() when they finish but then keep using this same instance on later calls.
	 */
	private DbHelper db = null;
	/**
	 * Created on the thread that constructs the plugin. storeUserId passes it to
	 * LoginService.refreshLoginStatus, so a background login check can react on this thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message code 0 does anything, and it shows a toast saying the account was
			// signed in elsewhere. In the "zhenjiang" edition it also relaunches UclassActivity
			// and finishes the current activity before showing the toast.
			if (msg.what == 0) {
				if (UclassConfig.EDITION_MODE.equals("zhenjiang")) {
					Intent intent = new Intent(cordova.getActivity(), UclassActivity.class);
					cordova.getActivity().startActivity(intent);
					cordova.getActivity().finish();
				}
				Toast.makeText(cordova.getActivity(), "帐号已在其它地方登录,现取消登录!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// Set once a sign-in registered broadcastReceiver, so exit unregisters only what was registered.
	private boolean receiverRegistered;
	/**
	 * storeUserId registers this receiver for the "com.midero.uclass.reload" action. The page
	 * reloads only when the broadcast carries reload=true; a missing extra defaults to false and
	 * leaves the page alone.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean reload = intent.getBooleanExtra("reload", false);
			if (reload) {
				webView.reload();
			}
		}
	};

	/**
	 * Returns false only for an unknown action, so Cordova can report it as invalid. Every known
	 * action returns true, even though some handlers never call the callback (storeUserId, logout,
	 * openPdfBook, savePageData) and downloads answer later from a worker thread.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		if (db == null) {
			db = new DbHelper(cordova.getActivity());
		}
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG, "PdfPlugin action == " + action);
		}
		// Arguments may carry login tickets, so only the action is logged.
		Log.e(UclassUtils.LOGTAG, String.valueOf(action));
		if ("getPageText".equals(action)) {
			getPdfPageString(action, args, callbackContext);
		} else if ("getChapterList".equals(action)) {
			getChapterList(action, args, callbackContext);
		} else if ("downloadBook".equals(action)) {
			downloadBookFile(args, callbackContext);
		} else if ("resumeDownload".equals(action)) {
			resumeDownload(args, callbackContext);
		} else if ("pauseDownload".equals(action)) {
			// The instance overload takes the callback so the downloader can answer the page.
			// Other handlers use the static onPauseDownload() with no callback.
			BookDownloader downloadPause = new BookDownloader();
			downloadPause.onPauseDownload(callbackContext);
		} else if ("getAllBookInfo".equals(action)) {
			getAllBookInfo(args, callbackContext);
		} else if ("storeUserId".equals(action)) {
			storeUserId(args);
		} else if ("setWebviewCookie".equals(action)) {
			setWebviewCookie(args, callbackContext);
		} else if ("savePageData".equals(action)) {
			savePageData(args, callbackContext);
		} else if ("loadPageData".equals(action)) {
			loadPageData(args, callbackContext);
		} else if ("copyTextString".equals(action)) {
			copyString(args, callbackContext);
		} else if ("getAllDownloadInfo".equals(action)) {
			getAllDownloadInfo(args, callbackContext);
		} else if ("getAllBookmarks".equals(action)) {
			getAllBookmarks(args, callbackContext);
		} else if ("exitApplication".equals(action)) {
			exitApp();
		} else if ("getDownloadStatus".equals(action)) {
			getDownloadStatus(args, callbackContext);
		} else if ("deleteBookOrDownloadInfo".equals(action)) {
			deleteBookOrDownloadInfo(args, callbackContext);
		} else if ("getLoginStatus".equals(action)) {
			getLoginStatus(args, callbackContext);
		} else if ("logout".equals(action)) {
			logout();
		} else if ("openPdfBook".equals(action)) {
			openPdfBook(args);
		} else if ("getBookUid".equals(action)) {
			// Answers with a JSON object holding the book's stored uid together with the device
			// SDK level, for example {"sdk_version":19,"uid":"..."}.
			String bookId = args.getString(0);
			String uid = new PrefereStore(cordova.getActivity())
					.getBookUid(bookId);
			JSONObject obj = new JSONObject();
			obj.put("sdk_version", Build.VERSION.SDK_INT);
			obj.put("uid", uid);
			callbackContext.success(obj);
		} else if ("saveActionData".equals(action)) {
			saveActionData(args);
		} else if ("openShangexuetangBook".equals(action)) {
			openShangexuetangBook(args);
		} else if ("downloadSharedAtt".equals(action)) {
			// When AttUtils reports that the shared attachment was not downloaded, the attachment
			// list screen opens instead.
			boolean isDownloaded = new AttUtils(cordova.getActivity())
					.downLoadAtt(args);
			if (!isDownloaded) {
				showAttList();
			}
		} else if ("showSharedAttList".equals(action)) {
			showAttList();
		} else if ("showSharedDownloadedAttList".equals(action)) {
			showAttDownloadedList();
		} else if("getDevicePixels".equals(action)){
			getDevicePixels(callbackContext);
		}else if("openHomeworkDraftPanel".equals(action)) {
			openHomeworkDraftPanel(args);
		}else if("openExcerciseDraftPanel".equals(action)){
			// Opens the draft screen with no extras, unlike openHomeworkDraftPanel, which passes
			// the homework type and ids.
			cordova.getActivity().startActivity(new Intent(cordova.getActivity(), DraftAct.class));
		} else if ("getVideoBaseUrl".equals(action)) {
			getVideoBaseUrl(args, callbackContext);
		} else if ("showOnlineVideo".equals(action)) {
			showOnlineVideo(args);
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * Answers with an error when the provider argument is empty, and with the configured base URL
	 * for "woxue" in any letter case.
	 */
	private void getVideoBaseUrl(CordovaArgs args, CallbackContext callbackContext) throws JSONException{
		String videoProvider = args.getString(0);
		if(TextUtils.isEmpty(videoProvider)){
			callbackContext.error("videoProvider is null");
		}else{
			if ("woxue".equalsIgnoreCase(videoProvider)) {
				callbackContext.success(UclassConfig.WOXUE_BASE_URL);
			}
		}
	}
	/**
	 * Arguments are video type, video URL and provider, in that order. flv and wmv go to an
	 * external player, swf goes to the in-app player, and any other type does nothing.
	 */
	private void showOnlineVideo(CordovaArgs args) throws JSONException {
		String videoType = args.getString(0);
		String videoUrl = args.getString(1);
		String videoProvider = args.getString(2);
		if ("flv".equalsIgnoreCase(videoType)
				|| "wmv".equalsIgnoreCase(videoType)) {
			if (TextUtils.isEmpty(videoUrl)) {
				Log.e(UclassUtils.LOGTAG, "Video url is null !");
			}
			// Woxue URLs come in relative and are prefixed here, so "a/b.flv" becomes
			// WOXUE_BASE_URL followed by "a/b.flv".
			if ("woxue".equalsIgnoreCase(videoProvider)) {
				videoUrl = UclassConfig.WOXUE_BASE_URL + videoUrl;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(videoUrl), "video/*");
			try {
				cordova.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				UclassUtils.showToastMsg(cordova.getActivity(), cordova
						.getActivity().getString(R.string.no_online_video_player));
			}
		} else if ("swf".equalsIgnoreCase(videoType)) {
			openWoxueSWFVideo(videoUrl, videoProvider);
		}

	}

	/**
	 * Builds a local asset page URL that carries the SWF path as a query value. The path is
	 * URL-encoded, then every literal dot is replaced with "dot": "v/a.swf" encodes to "v%2Fa.swf"
	 * and becomes "v%2Fadotswf". If encoding throws, url stays "" and the activity still starts.
	 */
	private void openWoxueSWFVideo(String relativeUrl, String videoProvider) {
		Intent intent = new Intent("com.midero.uclass.OnlineVideoShowAct");
		intent.putExtra("videoProvider", videoProvider);
		String url = "";
		try {
			url = "file:///android_asset/www/swf.html?swfUrl="
					+ URLEncoder.encode(relativeUrl, "utf-8").replaceAll("\\.", "dot");
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("videoUrl", url);
		cordova.getActivity().startActivity(intent);
	}

	/**
	 * Arguments are the local homework id and the topic id. DraftAct.TYPE set to HOMEWORK_TYPE
	 * tells the draft screen which mode to use.
	 */
	private void openHomeworkDraftPanel(CordovaArgs args) throws JSONException {
		String localHomeworkId = args.getString(0);
		String topicId = args.getString(1);
		Bundle bundle = new Bundle();
		bundle.putString("localHomeworkId", localHomeworkId);
		bundle.putString("topicId", topicId);
		bundle.putString(DraftAct.TYPE, DraftAct.HOMEWORK_TYPE);
		Intent intent = new Intent(cordova.getActivity(),DraftAct.class);
		intent.putExtras(bundle);
		cordova.getActivity().startActivity(intent);
	}
	/**
	 * Answers with width and height joined by "*", for example "1280*800", measured from the
	 * default display of the activity's window manager.
	 */
	private void getDevicePixels(CallbackContext callbackContext) {
		DisplayMetrics dm = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		String pixels = dm.widthPixels+"*"+dm.heightPixels;
		callbackContext.success(pixels);
	}
	/**
	 * An implicit intent matched on its action string, so whichever activity declares that action
	 * handles the list.
	 */
	private void showAttList() {
		Intent intent = new Intent("com.midero.uclass.ShowAttList");
		cordova.getActivity().startActivity(intent);
	}

	private void showAttDownloadedList() {
		Intent intent = new Intent("com.midero.uclass.ShowAttDownloadedList");
		cordova.getActivity().startActivity(intent);
	}

	/**
	 * Reuses the online video activity. The provider extra "shangxuetang" together with a bookUrl
	 * extra tells it to show a book page; a null URL is ignored.
	 */
	private void openShangexuetangBook(CordovaArgs args) throws JSONException {
		String bookUrl = args.getString(0);
		if (bookUrl != null) {
			Intent intent = new Intent("com.midero.uclass.OnlineVideoShowAct");
			intent.putExtra("videoProvider", "shangxuetang");
			intent.putExtra("bookUrl", bookUrl);
			cordova.getActivity().startActivity(intent);
		}
	}

	/**
	 * Appends to StatisticUtils' in-memory action list. logout writes the list to XML through
	 * saveActionDataToXml.
	 */
	private void saveActionData(CordovaArgs args) throws JSONException {
		String actionName = args.getString(0);
		String actionData = args.getString(1);
		StatisticUtils.addActionItem(actionName, actionData);
	}

	/**
	 * Clears the action list first, so a new session starts with its login item rather than with
	 * items left over from the previous user.
	 */
	private void addLoginActionItem(String accountName) {
		StatisticUtils.actionItemList.clear();
		JSONObject actData = new JSONObject();
		try {
			actData.put("LoginUserName", accountName);
			StatisticUtils.addActionItem(ActionKey.USER_LOGIN,
					actData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openPdfBook(CordovaArgs args) throws JSONException {
		String bookId = args.getString(0);
		Intent openBookIntent = new Intent("com.midero.uclass.OPEN_BOOK");
		openBookIntent.putExtra("bookId", bookId);
		cordova.getActivity().startActivity(openBookIntent);
	}

	/**
	 * The function used to logout PDF system.
	 */
	private void logout() {
		// The logout item is added before the save so it ends up in the XML, and the list is
		// cleared after the save. Refresh services stop and any download pauses before the
		// optional relaunch of UclassActivity.
		addLogoutActionItem(ActionKey.USER_LOGOUT);
		StatisticUtils.saveActionDataToXml(cordova.getActivity());
		StatisticUtils.actionItemList.clear();
		HomeworkService.stopRefreshData();
		LoginService.stopRefreshData();
		BookDownloader.onPauseDownload();
		if (UclassConfig.EDITION_MODE.equals("zhenjiang")) {
			Intent intent = new Intent(cordova.getActivity(),
					UclassActivity.class);
			cordova.getActivity().startActivity(intent);
			cordova.getActivity().finish();
		}
	}

	/**
	 * The function used to get the web user login status from the server.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void getLoginStatus(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Sends the "auth_logined" request with the first argument under the key "sybmol". With no
		// network it answers with an error. If the request throws or returns null, the page gets
		// no callback.
		NetworkStatus netStatus = NetworkStatus.getInstance(cordova
				.getActivity());
		if (netStatus.isNetWorkEnable()) {
			Map<Object, Object> paramMap = new HashMap<Object, Object>();
			paramMap.put("sybmol", args.getString(0));
			String result = null;
			try {
				result = new NetworkService(cordova.getActivity())
						.communicateToServer("auth_logined",
								paramMap);
			} catch (Exception e) {
				if (UclassUtils.IS_DEBUG) {
					e.printStackTrace();
				}
			}
			if (result != null) {
				callbackContext.success(result);
			}
		} else {
			callbackContext.error("network has been crashed!");
		}
	}

	/**
	 * The function used to delete book and download information.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void deleteBookOrDownloadInfo(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// A download running for this book is paused first, so its file is no longer being written
		// when it is deleted. The download and book records are read before deleteBookInfo,
		// because their stored paths are needed afterwards to delete the files, the history page
		// and both cache entries.
		String bookId = args.getString(0);
		if (BookDownloader.currentDownloadInfo != null
				&& bookId.equals(BookDownloader.currentDownloadInfo.bookId)) {
			BookDownloader.onPauseDownload();
		}
		DownloadInfo download = db.getDownloadInfoByBookId(bookId);
		BookInfo book = db.getPdfBookById(bookId);
		db.deleteBookInfo(bookId);
		new PrefereStore(cordova.getActivity()).removeHistoryPage(bookId);
		if (download != null) {
			deleteEntityFile(download.localStoragePath);
			deleteEntityFile(download.extractPath);
		}
		if (book != null) {
			deleteEntityFile(book.getEntityPath());
		}
		UclassUtils.removeDownloadInfoFromCache(bookId);
		UclassUtils.removeBookInfoFromCache(bookId);
		callbackContext.success();
		db.close();
	}

	/**
	 * Skips null or empty paths. Otherwise LocalFileUtils.deleteFiles removes the file or
	 * directory.
	 */
	private void deleteEntityFile(String entityPath) {
		if (!TextUtils.isEmpty(entityPath)) {
			File entityFile = new File(entityPath);
			LocalFileUtils.deleteFiles(entityFile);
		}
	}

	/**
	 * The function used ot get download status.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void getDownloadStatus(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// The database record takes priority. The cache is consulted when the database has no
		// record or marks it complete. downloadComplete == 0 means DOWNLOADING. Otherwise the book
		// counts as DOWNLOAD_COMPLETE only if its chapter file exists on disk; a DB book whose
		// chapter file was removed reports UNDOWNLOAD.
		String bookId = args.getString(0);
		if (TextUtils.isEmpty(bookId)) {
			callbackContext.error("Url error.");
		} else {
			DownloadInfo oldInfo = db.getDownloadInfoByBookId(bookId);
			if(oldInfo == null || oldInfo.downloadComplete != 0){
				oldInfo = UclassUtils.getDownloadInfo(bookId);
			}
			String downloadStatus;
			if (oldInfo != null && oldInfo.downloadComplete == 0) {
				downloadStatus = DownloadStatus.DOWNLOADING;
				callbackContext.success(downloadStatus);
			} else {
				BookInfo oldBook = db.getPdfBookById(bookId);
				if (oldBook != null
						&& !TextUtils.isEmpty(oldBook.getChapterPath())) {
					File chapterFile = new File(oldBook.getChapterPath());
					if (chapterFile.exists()) {
						downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE;
						callbackContext.success(downloadStatus);
						return;
					}
				}
				downloadStatus = DownloadStatus.UNDOWNLOAD;
				callbackContext.success(downloadStatus);
			}
		}

	}

	/**
	 * Records the account name stored in PrefereStore under "LogoutUserName". logout and exitApp
	 * both pass ActionKey.USER_LOGOUT.
	 */
	private void addLogoutActionItem(String actKey) {
		String userAccount = new PrefereStore(cordova.getActivity())
				.getUserAccount();
		JSONObject actionData = new JSONObject();
		try {
			actionData.put("LogoutUserName", userAccount);
			StatisticUtils.addActionItem(actKey, actionData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The function used to regular exit PDF system.
	 */
	private void exitApp() {
		// Unlike logout, this neither writes statistics to XML nor stops LoginService. The
		// receiver is unregistered only when a sign-in registered it, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		addLogoutActionItem(ActionKey.USER_LOGOUT);
		HomeworkService.stopRefreshData();
		BookDownloader.onPauseDownload();
		cordova.getActivity().finish();
		if (receiverRegistered) {
			receiverRegistered = false;
			cordova.getActivity().unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * The function used to get all bookmarks information.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void getAllBookmarks(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Each bookmark becomes {title, pageNum, addDate}, with savedTime in milliseconds
		// formatted as yyyy/MM/dd. An empty list still serializes to "[]", so any non-empty bookId
		// gets a success answer; an empty bookId gets no answer.
		String bookId = args.getString(0);
		if (!TextUtils.isEmpty(bookId)) {
			List<BookPageData> bookmarkList = db.getAllBookmarkInfo(bookId);
			SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd",
					Locale.CHINA);
			JSONArray jsArra = new JSONArray();
			for (BookPageData info : bookmarkList) {
				JSONObject jsObj = new JSONObject();
				jsObj.put("title", info.bookmarkTittle);
				jsObj.put("pageNum", info.pageNum);
				Date date = new Date(info.savedTime);
				jsObj.put("addDate", mDateFormat.format(date));
				jsArra.put(jsObj);
			}
			// JSONArray.toString escapes "/" as "\/". Replacing those restores plain slashes in
			// titles for the page.
			String bookMarkInfo = jsArra.toString().replace("\\/", "/");
			if (UclassUtils.IS_DEBUG) {
				Log.i(UclassUtils.LOGTAG, "getAllBookmarks: " + bookMarkInfo);
			}
			if (!TextUtils.isEmpty(bookMarkInfo)) {
				callbackContext.success(bookMarkInfo);
			}
		}

	}

	/**
	 * The function used to resume download.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void resumeDownload(CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		// Does nothing, and sends no callback, while another download is running. Otherwise it
		// looks for the download in the cache, then in the database. A database record is
		// re-parsed from its stored urlInfoJson to rebuild the server list, and is then cached so
		// later status calls find it.
		if (!BookDownloader.isDownloading) {
			String bookId = args.getString(0);
			DownloadInfo downloadInfo = UclassUtils.getDownloadInfo(bookId);
			if (downloadInfo == null) {
				downloadInfo = db.getDownloadInfoByBookId(bookId);
				if (downloadInfo != null) {
					getDownloadInfoFromJson(downloadInfo, downloadInfo.urlInfoJson);
					UclassUtils.addDownloadInfoToCache(downloadInfo);
				}
				db.close();
			}
			if (downloadInfo == null) {
				callbackContext.error("Download error");
			}
			final DownloadInfo info = downloadInfo;
			if (downloadInfo != null) {
				// The transfer runs on a new thread, and the callback goes to the downloader,
				// which answers when it finishes or fails.
				new Thread(new Runnable() {
					@Override
					public void run() {
						BookDownloader.downloadBook(info, callbackContext,
								cordova.getActivity());
					}
				}).start();
			}
		}
	}

	/**
	 * The function used to get download information.
	 * 
	 * @param args
	 * @param callbackContext
	 */
	private void getAllDownloadInfo(CordovaArgs args,
			CallbackContext callbackContext) {
		// Merges unfinished database downloads into the cache before serializing. An empty JSON
		// string produces no callback.
		loadDownInfoToCache();
		String downloadInfoJson = getUncompeleteInfoToJson();
		if (!TextUtils.isEmpty(downloadInfoJson)) {
			callbackContext.success(downloadInfoJson);
		}
	}

	/**
	 * The IDs of completed downloads are collected while iterating and removed afterwards, because
	 * removing them inside the loop would change the map being iterated. Each completed download
	 * is therefore reported once and then dropped from the cache.
	 */
	private String getUncompeleteInfoToJson() {
		JSONArray jsArr = new JSONArray();
		UclassUtils.alreadyDownloadInfo.clear();
		for (Map.Entry<String, DownloadInfo> mapEntry : UclassUtils.downloadInfoCache
				.entrySet()) {
			DownloadInfo info = mapEntry.getValue();
			setJsonToArray(info, jsArr);
		}
		for (String bookId : UclassUtils.alreadyDownloadInfo) {
			UclassUtils.removeDownloadInfoFromCache(bookId);
		}
		return jsArr.toString();
	}

	/**
	 * Entries with a null info or bookId are skipped. isDownloading is true only for the book
	 * BookDownloader is currently transferring.
	 */
	private void setJsonToArray(DownloadInfo info, JSONArray jsArr) {
		if (info == null || info.bookId == null) {
			return;
		} else {
			if (BookDownloader.isDownloading
					&& BookDownloader.currentDownloadInfo != null
					&& BookDownloader.currentDownloadInfo.bookId.equals(info.bookId)) {
				info.isDownloading = true;
			} else {
				info.isDownloading = false;
			}
			// Progress comes from the file's current size on disk compared with the expected
			// total: 3,500,000 of 10,000,000 bytes gives 0.35, which rounds to 35. With no total
			// size or no path, progress is 0.
			if (info.totalSize > 0 && info.localStoragePath != null) {
				File downloadFile = new File(info.localStoragePath);
				if (downloadFile != null) {
					info.downloadSize = downloadFile.length();
					double persent = (double) info.downloadSize
							/ info.totalSize;
					info.downloadPercent = (int) Math.round(persent * 100);
				}
			} else {
				info.downloadPercent = 0;
			}
			JSONObject jsObj = new JSONObject();
			// Holds the shared UclassConfig.synchronizedFlag lock while this info's fields are
			// copied into JSON. The finally block marks a completed download for removal even if
			// the JSON building fails.
			synchronized (UclassConfig.synchronizedFlag) {
				try {
					jsObj.put("bookId", info.bookId);
					jsObj.put("resourceName", info.resourceName);
					jsObj.put("downloadPercent", info.downloadPercent);
					jsObj.put("isDownloading", info.isDownloading);
					jsObj.put("downloadComplete",
							info.downloadComplete == 1 ? true : false);
					jsObj.put("isExtracting", info.isEctracting);
					jsArr.put(jsObj);
				} catch (JSONException e) {
					Log.e(UclassUtils.LOGTAG, " parser json error: " + e);
				}finally{
					if (info.downloadComplete == 1) {
						UclassUtils.alreadyDownloadInfo.add(info.bookId);
					}
				}
				
			}

		}

	}

	/**
	 * Reads every unfinished download from the database and closes it. Each record's urlInfoJson
	 * is re-parsed to restore its server list; a parse error is logged and the record is still
	 * cached. Existing cache entries are kept, so live objects the downloader updates are not
	 * replaced.
	 */
	private void loadDownInfoToCache() {
		List<DownloadInfo> downloadInfoList = db
				.getAllUncompleteDownloadInfo();
		db.close();
		for (DownloadInfo info : downloadInfoList) {
			try {
				if (!TextUtils.isEmpty(info.urlInfoJson))
					getDownloadInfoFromJson(info, info.urlInfoJson);
			} catch (JSONException e) {
				Log.e(UclassUtils.LOGTAG, "Get Json error: " + e);
			}
			if (!UclassUtils.downloadInfoCache.containsKey(info.bookId))
				UclassUtils.addDownloadInfoToCache(info);
		}
	}

	/**
	 * The function used to load note, wrote words and bookmark data.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void loadPageData(CordovaArgs args, CallbackContext callbackContext)
			throws JSONException {
		// Notes are keyed by user id, book id and page number joined with "_": user "u1", book
		// "b7", page 12 gives "u1_b7_12". The user id comes from the value storeUserId saved.
		String bookId = args.getString(0);
		if (!TextUtils.isEmpty(bookId)) {
			int pageNum = args.getInt(1);
			String userId = new PrefereStore(cordova.getActivity()).getUserId();
			String notesId = userId + "_" + bookId + "_" + pageNum;
			BookPageData info = db.loadPageDataById(notesId);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("notes", info.notes);
			jsonObj.put("paint", info.graffiti);
			jsonObj.put("bookmark", info.bookMark);
			db.close();
			callbackContext.success(jsonObj.toString());
		}
	}

	/**
	 * The function used to save the page data information, contain note, wrote
	 * words and bookmark.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void savePageData(CordovaArgs args, CallbackContext callbackContext)
			throws JSONException {
		// Uses the same "userId_bookId_page" key as loadPageData. Arguments 2 to 4 are notes,
		// graffiti and the bookmark flag. Argument 5, the bookmark title, is read only when the
		// flag is 1. No callback is sent.
		String bookId = args.getString(0);
		int pageNum = args.getInt(1);
		if (!TextUtils.isEmpty(bookId)) {
			String userId = new PrefereStore(cordova.getActivity()).getUserId();
			String notesId = userId + "_" + bookId + "_" + pageNum;
			BookPageData info = new BookPageData();
			info.notesId = notesId;
			info.bookId = bookId;
			info.pageNum = pageNum;
			info.notes = args.getString(2);
			info.graffiti = args.getString(3);
			info.bookMark = args.getInt(4);
			if (info.bookMark == 1) {
				info.bookmarkTittle = args.getString(5);
			}
			db.savePageData(info);
			db.close();
		}
	}

	/**
	 * The function used to replace the web view cookies for the given URL and
	 * store them for the current account.
	 * 
	 * @throws JSONException
	 */
	private void setWebviewCookie(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Removes every stored web view cookie before applying the new ones, so only the cookies
		// given here remain. CookieSyncManager.sync is called after the removal and again after
		// setting the cookies.
		CookieSyncManager.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		String keyUrl = args.getString(0);
		String cookieValue = args.getString(1);
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG, "keyUrl: " + keyUrl);
		}
		new PrefereStore(cordova.getActivity())
				.saveCurrentAccountCookies(cookieValue);
		// The cookie string is split on ";" and each piece is set for keyUrl on its own, so "a=1;
		// b=2" sets "a=1" and " b=2".
		String[] cookies = cookieValue.split(";");
		if (keyUrl != null && cookies != null) {
			for (String cookie : cookies) {
				cookieManager.setCookie(keyUrl, cookie);
			}
		}
		CookieSyncManager.getInstance().sync();
		callbackContext.success();
	}

	/**
	 * The function used to download e-books.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void downloadBookFile(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Makes sure the local storage directories exist before anything is saved. If the cache
		// already has a download for this bookId, nothing more happens and no callback is sent.
		LocalFileUtils.createFileDirectory(cordova.getActivity());
		final CallbackContext callback = callbackContext;
		String urlInfoJson = args.getString(0);
		if (TextUtils.isEmpty(urlInfoJson)) {
			callbackContext.error("Url error.");
		} else {
			final DownloadInfo info = new DownloadInfo();
			getDownloadInfoFromJson(info, urlInfoJson);
			DownloadInfo oldDownload = UclassUtils.getDownloadInfo(info.bookId);
			if (oldDownload == null) {
				// A new download is cached before the database check, so status queries see it
				// right away.
				UclassUtils.addDownloadInfoToCache(info);
				if (!TextUtils.isEmpty(info.bookId)) {
					BookInfo oldBook = db.getPdfBookById(info.bookId);
					// A book whose database record already holds chapter list JSON counts as
					// downloaded and gets only a toast. Otherwise the download record is saved.
					// The worker thread starts only when no other download is running; a download
					// left waiting can be started later through resumeDownload.
					if (oldBook == null
							|| TextUtils.isEmpty(oldBook.getChapterListJson())) {
						db.saveDownloadInfo(info);
						db.close();
						if (!BookDownloader.isDownloading) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									BookDownloader.downloadBook(info, callback,
											cordova.getActivity());
								}
							}).start();
						}
					} else {
						Toast.makeText(cordova.getActivity(), "已下载此书",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The keys bookID, resourceName, devices and entityPackageId are required, and a missing one
	 * throws JSONException to the caller. downloadComplete is normalized so any value other than 1
	 * becomes 0.
	 */
	private void getDownloadInfoFromJson(DownloadInfo info, String urlInfoJson)
			throws JSONException {
		JSONObject jsonObj = new JSONObject(urlInfoJson);
		info.bookId = jsonObj.getString("bookID");
		info.downloadComplete = info.downloadComplete == 1 ? 1 : 0;
		info.resourceName = jsonObj.getString("resourceName");
		String serverInfoList = jsonObj.getString("devices");
		String packageId = jsonObj.getString("entityPackageId");
		// entityType and entityTypeName are optional, and a failure here is swallowed. When both
		// are present they are stored as "packageId&type&name". getAllBookInfo later reads the
		// type and name at indexes 1 and 2 of the three-part array PrefereStore returns.
		try {
			info.entityType = jsonObj.getString("entityType");
			info.entityTypeName = jsonObj.getString("entityTypeName");
			if ((info.entityType != null) && (info.entityTypeName != null)) {
				String entityInfo = packageId + "&" + info.entityType + "&"
						+ info.entityTypeName;// 获取能力、类型和解析包的packageId
				new PrefereStore(cordova.getActivity()).saveBookEntityInfo(
						info.bookId, entityInfo);
			}
		} catch (Exception e) {
		}

		// "devices" holds a JSON array string. Each element is parsed into a ServerInfo, and all
		// seven of its keys are required.
		JSONArray jsonArr = new JSONArray(serverInfoList);
		List<ServerInfo> serverList = new ArrayList<ServerInfo>();
		for (int i = 0; i < jsonArr.length(); i++) {
			String serverInfo = jsonArr.getString(i);
			if (serverInfo != null) {
				JSONObject serverJson = new JSONObject(serverInfo);
				ServerInfo server = new ServerInfo();
				server.ftpHost = serverJson.getString("ftpHost");
				server.ftpUser = serverJson.getString("ftpUser");
				server.ftpPWD = serverJson.getString("ftpPWD");
				server.serverPort = serverJson.getInt("ftpPort");
				server.downloadUrl = serverJson.getString("relativeURL");
				server.httpUrl = serverJson.getString("httpURL");
				server.deviceType = serverJson.getInt("deviceType");
				serverList.add(server);
			}
		}
		// The raw JSON is kept on the info so saveDownloadInfo can store it, and so resumeDownload
		// and loadDownInfoToCache can re-parse it later.
		info.urlInfoJson = urlInfoJson;
		info.serverList = serverList;
	}

	/**
	 * The function used to get all e-books information.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void getAllBookInfo(CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Clears the book cache and refills it from the database while the JSON is built.
		UclassUtils.allBookCache.clear();
		List<BookInfo> bookList = db.getAllBookInfo();
		db.close();
		if (bookList.size() > 0) {
			// Sorts the newest download first. The comparator returns 1 when rhs is later: lhs 100
			// and rhs 200 give 1, so rhs comes first.
			Collections.sort(bookList, new Comparator<BookInfo>() {
				@Override
				public int compare(BookInfo lhs, BookInfo rhs) {
					long lhsTime = lhs.getDownloadDate();
					long rhsTime = rhs.getDownloadDate();
					int result = -1;
					if (rhsTime > lhsTime) {
						result = 1;
					} else if (rhsTime < lhsTime) {
						result = -1;
					} else if (rhsTime == lhsTime) {
						result = 0;
					}
					return result;
				}
			});
		}
		JSONArray jsAr = new JSONArray();
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		PrefereStore ps = new PrefereStore(cordova.getActivity());
		for (BookInfo pdfBook : bookList) {
			UclassUtils.addBookToCache(pdfBook);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("bookId", pdfBook.getBookId());
			jsonObj.put("bookName", pdfBook.getBookName());
			Date date = new Date(pdfBook.getDownloadDate());
			jsonObj.put("downloadTime", mDateFormat.format(date));
			jsonObj.put("cover", pdfBook.getCoverPath());
			jsonObj.put("category", pdfBook.getCategory());
			jsonObj.put("entityPackageId",
					ps.getBookPackageId(pdfBook.getBookId()));
			// Books whose content type is the string "805" get isVideo set to true; other books
			// have no isVideo key.
			if("805".equals(pdfBook.getContentType())){
				jsonObj.put("isVideo", true);
			}
			String[] entityInfo = ps.getBookEntityTypeAndName(pdfBook
					.getBookId());
			if (entityInfo != null && entityInfo.length == 3) {
				jsonObj.put("entityType", entityInfo[1]);
				jsonObj.put("entityTypeName", entityInfo[2]);
			}

			jsonObj.put("subjectId", pdfBook.getSubjectId());
			jsonObj.put("comType",pdfBook.getComType());
			jsonObj.put("contentType", pdfBook.getContentType());
			jsonObj.put("entityPath", "file://" + pdfBook.getEntityPath());
			jsAr.put(jsonObj);
		}
		String allBookInfoJson = jsAr.toString().replace("\\/", "/");
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG, "allBookInfoJson:" + allBookInfoJson);
		}
		if (TextUtils.isEmpty(allBookInfoJson)) {
			callbackContext.error("There is no book on your shelf!");
		} else {
			callbackContext.success(allBookInfoJson);
		}
	}

	/**
	 * Arguments are user id, account name, CAS TGC, CAS privacy, org id and an offline flag, in
	 * that order. Caches are cleared before the new user's values are stored, so no data from the
	 * previous user remains. The user id is also kept in LocalFileUtils.USER_ID before the
	 * directories are created.
	 */
	private void storeUserId(CordovaArgs args) throws JSONException {
		Log.e("storeUserId", "storeUserId");
		final CordovaWebView webview = webView;
		final CordovaArgs arg = args;
		String accountName = arg.getString(1);
		clearCache();
		PrefereStore ps = new PrefereStore(cordova.getActivity());
		LocalFileUtils.USER_ID = arg.getString(0);// 缓存了一个userId
		ps.storedUserId(arg.getString(0));
		ps.saveUserAccount(arg.getString(1));
		ps.storeCasTgc(arg.getString(2));
		ps.storeCasPrivacy(arg.getString(3));
		ps.storeOrgId(arg.getString(4));
		LocalFileUtils.createFileDirectory(cordova.getActivity());
		UclassConfig.getHostFromAssets(cordova.getActivity());
		new ErrorTopicsHandler(cordova.getActivity()).initTopicInfo();
		boolean offline = arg.getBoolean(5);
		addLoginActionItem(arg.getString(1));
		// Registers the reload receiver and sets the flag that exitApp checks before
		// unregistering.
		cordova.getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.midero.uclass.reload"));
		receiverRegistered = true;
		// In offline mode this skips the three background threads and the account-name broadcast.
		if (!offline) {
			// Homework data is refreshed only when argument 0 holds a non-empty user id. Failures
			// are logged and do not reach the page.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						String userId = arg.getString(0);
						if (!TextUtils.isEmpty(userId)) {
							HomeworkService
									.refreshHomeworkListData(cordova.getActivity());
						}
					} catch (Exception e) {
						Log.e(UclassUtils.LOGTAG, "error: " + e);
					}
				}
			}).start();
			// The handler lets the login refresh post message 0 when the account is signed in
			// elsewhere.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						LoginService.refreshLoginStatus(webview,
								cordova.getActivity(), handler);
					} catch (Exception e) {
						Log.e(UclassUtils.LOGTAG, "error: " + e);
					}
				}
			}).start();
			// The network is checked once when the thread starts. Statistics upload and then topic
			// sync run only if it is available, and either failure is just printed.
			new Thread(new Runnable() {
                
                @Override
                public void run() {
                    if(NetworkStatus.getInstance(cordova.getActivity()).isNetWorkEnable()){
                        try {
                            new StatistisFileHandler().uploadStatisticToServer();
                            new TopicsSync(cordova.getActivity()).topicsSync(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
            }).start();
			sendAccountName(accountName);
		}
	}

	/**
	 * Broadcasts the account name under the "com.midero.uclass.AccountName" action for any
	 * registered receiver.
	 */
	private void sendAccountName(String accountName) {
		Intent broadCastIntent = new Intent("com.midero.uclass.AccountName");
		broadCastIntent.putExtra("accountName", accountName);
		cordova.getActivity().sendBroadcast(broadCastIntent);
	}

	/**
	 * Empties all four static caches: downloads, books, completed-download IDs and completed IDs.
	 */
	private void clearCache() {
		UclassUtils.downloadInfoCache.clear();
		UclassUtils.allBookCache.clear();
		UclassUtils.alreadyDownloadInfo.clear();
		UclassUtils.completeIdCache.clear();
	}

	/**
	 * The function used to get chapter list.
	 * 
	 * @param action
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void getChapterList(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// Uses the cached book's chapter JSON when there is one. Otherwise it parses the chapter
		// XML from the database record's chapter and thumbnail paths. A bookId missing from the
		// database produces no callback.
		String bookId = args.getString(0);
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG, "bookId == " + bookId);
		}
		if (bookId == null) {
			callbackContext.error("No chapter list!");
		}
		BookInfo book = UclassUtils.getBookById(bookId);
		if (book != null && !TextUtils.isEmpty(book.getChapterListJson())) {
			callbackContext.success(book.getChapterListJson());
		} else {
			book = db.getPdfBookById(bookId);
			if (book != null) {
				String chapterJson = ChapterList.parserXmlToJson(
						book.getChapterPath(), cordova.getActivity(),
						book.getThumbsPath());
				if (!TextUtils.isEmpty(chapterJson)) {
					callbackContext.success(chapterJson);
				} else {
					callbackContext.error("No chapter list!");
				}
			}
			db.close();
		}
	}

	/**
	 * The function used to get page string.
	 * 
	 * @param action
	 * @param args
	 * @param callbackContext
	 */
	private void getPdfPageString(String action, CordovaArgs args,
			CallbackContext callbackContext) {
		// Expects {"bookId","pageNumber","startPoint","endPoint"}, where each point is a nested
		// JSON string whose x and y are numeric strings, for example {"x":"12.5","y":"40"}. A JSON
		// error is only logged, and the page gets no callback.
		try {
			float beginPt[] = new float[2];
			float endPt[] = new float[2];
			String json = args.getString(0);
			if (UclassUtils.IS_DEBUG) {
				Log.i(UclassUtils.LOGTAG, "getPdfPageString json: " + json);
			}
			JSONObject obj = new JSONObject(json);
			String bookId = obj.getString("bookId");
			int pageNum = obj.getInt("pageNumber");
			String startPointStr = obj.getString("startPoint");
			JSONObject startObj = new JSONObject(startPointStr);
			beginPt[0] = Float.parseFloat(startObj.getString("x"));
			beginPt[1] = Float.parseFloat(startObj.getString("y"));

			String endPointStr = obj.getString("endPoint");
			JSONObject endObj = new JSONObject(endPointStr);
			endPt[0] = Float.parseFloat(endObj.getString("x"));
			endPt[1] = Float.parseFloat(endObj.getString("y"));
			// PdfUtils returns the text between the two points on that page. Null or empty text is
			// sent back as an error.
			String pageText = PdfUtils.getPdfUtilsInstance(cordova.getActivity()).getSelectedTextByPoint(bookId, pageNum, beginPt, endPt);
			if (TextUtils.isEmpty(pageText)) {
				callbackContext.error("Get text faild!");
			} else {
				callbackContext.success(pageText);
			}
		} catch (JSONException e) {
			Log.e(UclassUtils.LOGTAG, "JSONException: " + e);
		}
	}

	/**
	 * The function used to copy text string.
	 * 
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	@SuppressWarnings("deprecation")
	private void copyString(CordovaArgs args, CallbackContext callbackContext)
			throws JSONException {
		// Uses the deprecated ClipboardManager.setText to put plain text on the clipboard. No
		// callback is sent.
		String textMsg = args.getString(0);
		ClipboardManager cmb = (ClipboardManager) cordova.getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(textMsg);
	}

}
