/*
 * Keeps process-wide static caches of download info and book info keyed by book id, plus a list of
 * completed ids, and offers UI helpers: low-memory WebView release, a reload broadcast, centered
 * custom toasts and a uri-to-path lookup. The cache methods are static synchronized, so they share
 * one class lock, but the collections are public, and direct access to them bypasses that lock.
 */
package com.midero.uclass.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.midero.uclass.R;
import com.midero.uclass.pdf.BookInfo;
import com.radaee.reader.PDFReaderAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UclassUtils {
    /**
     * Tag used by releaseMemory's log line.
     */
    public static String LOGTAG = "MideRoUclass";
    public static boolean IS_DEBUG = false;
    /* 正在下载的书籍信息缓存 */
    public static Map<String, DownloadInfo> downloadInfoCache = new HashMap<String, DownloadInfo>();

    /**
     * Keyed by BookInfo.getBookId; a second book with the same id replaces the first.
     */
    public static Map<String, BookInfo> allBookCache = new HashMap<String, BookInfo>();

    public static List<String> alreadyDownloadInfo = new ArrayList<String>();

    /**
     * Kept free of duplicates by addCompleteIdToCache.
     */
    public static List<String> completeIdCache = new ArrayList<String>();

    /**
     * A later entry with the same bookId replaces the earlier one.
     */
    public synchronized static void addDownloadInfoToCache (DownloadInfo downloadInfo) {
        downloadInfoCache.put(downloadInfo.bookId, downloadInfo);
    }

    public synchronized static void removeDownloadInfoFromCache (String bookId) {
        downloadInfoCache.remove(bookId);
    }

    public synchronized static void addBookToCache (BookInfo bookInfo) {
        allBookCache.put(bookInfo.getBookId(), bookInfo);
    }

    public synchronized static void removeBookInfoFromCache (String bookId) {
        allBookCache.remove(bookId);
    }

    public synchronized static BookInfo getBookById (String bookId) {
        return allBookCache.get(bookId);
    }

    public synchronized static DownloadInfo getDownloadInfo (String bookId) {
        return downloadInfoCache.get(bookId);
    }

    public synchronized static void addCompleteIdToCache (String bookId) {
        // Linear contains check keeps each id at most once in the list.
        if (!completeIdCache.contains(bookId)) {
            completeIdCache.add(bookId);
        }
    }

    public synchronized static void clearConpleteIdCache () {
        completeIdCache.clear();
    }

    /**
     * 在内存很低的时候，释放webview占用的内存
     *
     * @param act
     * @param webview
     */
    public static void releaseMemory(final Activity act, final WebView webview) {

        // Reads the system low-memory flag and acts only when it is set.
        ActivityManager am = (ActivityManager) act
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        boolean isLow = info.lowMemory;
        Log.w(LOGTAG, "Lowmemory: " + isLow);
        if (isLow) {
            // WebView methods must run on the UI thread, so freeMemory is posted there instead of
            // being called from the current thread.
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webview.freeMemory();
                }
            });

        }
    }

    /**
     * Instance method, unlike the rest of the class: receivers registered for the action get the
     * intent with reload set to true.
     */
    public void reloadWebview (Context context) {
        Intent intent = new Intent("com.midero.uclass.reload");
        intent.putExtra("reload", true);
        context.sendBroadcast(intent);
    }

    /**
     * 在屏幕中间显示自定义的toast
     *
     * @param context
     * @param msg
     */
    public static void showToastMsg (Context context, String msg) {
        // Inflates the custom toast_view layout, puts the message in toast_msg, centers it and
        // shows it for the long duration.
        Toast toastView = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.toast_view, null);
        TextView toastText = (TextView) view.findViewById(R.id.toast_msg);
        toastText.setText(msg);
        toastView.setView(view);
        toastView.setGravity(Gravity.CENTER, 0, 0);
        toastView.setDuration(Toast.LENGTH_LONG);
        toastView.show();
    }

    /**
     * 快速消息提示，会先取消上一个提示
     *
     * @param context
     * @param msg
     */
    public static void showToastMsgShort (Context context, String msg) {
        // Cancels the previous short toast stored in PDFReaderAct.mToast, so rapid calls replace
        // each other instead of queuing.
        if (PDFReaderAct.mToast != null) {
            PDFReaderAct.mToast.cancel();
        }

        Toast toastView = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.toast_view, null);
        TextView toastText = (TextView) view.findViewById(R.id.toast_msg);
        toastText.setText(msg);
        toastView.setView(view);
        toastView.setGravity(Gravity.CENTER, 0, 0);
        toastView.setDuration(Toast.LENGTH_SHORT);
        toastView.show();

        // Stored so the next call can cancel this toast.
        PDFReaderAct.mToast = toastView;
    }

    /**
     * 将uri转换为文件路径
     */
    public static String uriToFilePath (Uri uri, Context context) {
        String path = "";
        if (uri == null) {
            return path;
        }

        // Queries all columns and reads the MediaStore DATA column from the first row;
        // getColumnIndexOrThrow throws if that column is missing.
        Cursor actualimagecursor = context.getContentResolver().query(uri,
                null, null, null, null);
        if (actualimagecursor != null && actualimagecursor.moveToFirst()) {
            int actual_image_column_index = actualimagecursor
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            path = actualimagecursor.getString(actual_image_column_index);
            actualimagecursor.close();
        } else {
            if (actualimagecursor != null) {
                actualimagecursor.close();
            }
            path = uri.toString().replace("file://", "");
        }
        return path;
    }

}
