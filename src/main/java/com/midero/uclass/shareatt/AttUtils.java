/*
 * Helpers for shared attachments. They parse server JSON into ServerInfo lists, register a new
 * download from Cordova arguments, build save paths, resolve MIME types, delete or open downloaded
 * files and format byte counts. downLoadAtt wraps the bare server array in a body/content/result
 * envelope so getAttInfoFromJson can read it in the same shape as stored JSON. The record is saved
 * to the database before the task is handed to the AttDownloader singleton. Each method that
 * touches the database opens its own DbHelper and closes it before returning.
 */
package com.midero.uclass.shareatt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.util.Constant;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttUtils {

    private Context mContext;

    /**
     * 1024 * 1024 * 1024 = 1073741824 still fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    private long GB_SIZE = 1024 * 1024 * 1024;
    /**
     * Unit thresholds in bytes for convertSizeToText.
     */
    private long MB_SIZE = 1024 * 1024;
    private long KB_SIZE = 1024;


    public AttUtils(Context context) {
        mContext = context;
    }

    /**
     * Reads body, then content, then the result array. body and content may be nested objects or
     * JSON strings, since getString returns either as text that is parsed again. Each array
     * element yields one ServerInfo. A missing key or a wrong type stops parsing and returns the
     * servers read so far, which may be an empty list.
     */
    public List<ServerInfo> getAttInfoFromJson(String serverJson) {
        List<ServerInfo> serverList = new ArrayList<ServerInfo>();
        try {
            JSONObject jsonObj = new JSONObject(serverJson);
            JSONObject body = new JSONObject(jsonObj.getString("body"));
            JSONObject content = new JSONObject(body.getString("content"));
            JSONArray jsonInfo = content.getJSONArray("result");
            for (int i = 0; i < jsonInfo.length(); i++) {
                String serverInfo = jsonInfo.getString(i);
                if (serverInfo != null) {
                    JSONObject obj = new JSONObject(serverInfo);
                    ServerInfo server = new ServerInfo();
                    server.downloadUrl = obj.getString("relativeURL");
                    server.ftpHost = obj.getString("ftpHost");
                    server.ftpPWD = obj.getString("ftpPWD");
                    server.ftpUser = obj.getString("ftpUser");
                    server.serverPort = obj.getInt("ftpPort");
                    server.httpUrl = obj.getString("httpURL");
                    server.deviceType = obj.getInt("deviceType");
                    serverList.add(server);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverList;
    }

    /**
     * Turns a bare result array into the shape getAttInfoFromJson reads; for example, [x] becomes
     * {"body":{"content":{"result":[x]}}}.
     */
    private final String SERVERJSON_START = "{\"body\":{\"content\":{\"result\":";
    private final String SERVERJSON_END = "}}}";

    /**
     * Argument order: 0 id, 1 title, 2 size, 3 creator name, 4 create time, 5 server array JSON.
     * Returns true when nothing was queued (a null id, or the attachment is already finished).
     * Returns false once the task has been saved and queued.
     */
    public boolean downLoadAtt(CordovaArgs args) throws JSONException {
        String attId = args.getString(0);
        if (attId != null) {
            DbHelper db = new DbHelper(mContext);
            SharedAttachment oldAtt = db.getAttInfoById(attId);
            if (oldAtt != null
                    && oldAtt.getDownLoadState() == Constant.CLASS_SHARE_DOWNLOADED_FINISHED) {// 若为下载完成状态，则直接提示用户当前附件已经存在
                UclassUtils.showToastMsgShort(mContext,
                        mContext.getString(R.string.att_downloaded));
                db.close();
                return true;
            }
            SharedAttachment sharedAtt = new SharedAttachment();
            sharedAtt.setAttId(attId);
            sharedAtt.setAttTitle(args
                    .getString(1));
            sharedAtt
                    .setAttSize(args.getInt(2));
            sharedAtt
                    .setS_creator_name(args
                            .getString(3));
            sharedAtt
                    .setS_create_time(args
                            .getString(4));
            String serverJson = args
                    .getString(5);
            serverJson = SERVERJSON_START
                    + serverJson
                    + SERVERJSON_END;
            sharedAtt.setServerInfoJson(serverJson);
            sharedAtt.setDownLoadState(Constant.DOWNLOADING_RES);// 下载状态
            sharedAtt.setServerList(getAttInfoFromJson(serverJson));
            // 标记为来自课堂分享
            sharedAtt.setFromClassShare("true");
            AttDownloader attDownloader = AttDownloader.getInstance();
            // Any queued task counts as busy. The new task is then saved as waiting, but it is
            // still appended to the queue.
            if (attDownloader.getFirstDownloadTask() != null) {// 有附件正在下载
                UclassUtils.showToastMsgShort(mContext, mContext.getString(R.string.download_busy));
                sharedAtt.setDownLoadState(AttListAct.WAIT_DOWNLOAD_STATE);
            }
            // Saved before addDownloadTask, so the record exists by the time the downloader sees
            // the task.
            db.saveAttInfo(sharedAtt);
            db.close();
            attDownloader.setmContext(mContext);
            attDownloader.addDownloadTask(sharedAtt);
            return false;
        }
        return true;
    }


    /* 获取保存路径 */
    public String getSavedPath(SharedAttachment attInfo) {
        //通过 URL 获取本地文件名称
        String fileName = LocalFileUtils.getFileNameByUrl(attInfo.remoteUrl);
        // 镇江版本：文件名追加附件标题的扩展名
        if(UclassConfig.EDITION_MODE.equals("zhenjiang")){
            // Appends the title's extension, dot included; for example, title report.pdf with file
            // name abc gives abc.pdf. A title without a dot adds nothing.
            int dotIndex = attInfo.getAttTitle().lastIndexOf(".");
            if (dotIndex != -1) {
                fileName = fileName + attInfo.getAttTitle().substring(dotIndex);
            }
        }
        return LocalFileUtils.SHARED_ATT + "/" + fileName;
    }

    /**
     * 根据文件扩展名获取mimeType.
     * @param filename the file name
     * @return mimeType
     */
    public String getMimeTypeByExtension(String filename) {
        String returnedType = null;
        // Uses the text after the last dot, lower-cased with a fixed locale, so Notes.PDF looks up
        // pdf. A null name, a name without a dot, or an extension MimeTypeMap does not know all
        // give null.
        if (filename != null && filename.lastIndexOf('.') != -1) {
            String extension = filename.
                    substring(filename.lastIndexOf('.') + 1).
                    toLowerCase(Locale.US);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            returnedType = mimeTypeMap.getMimeTypeFromExtension(extension);
        }
        return returnedType;
    }

    /**
     * Deletes the file on disk, then the database record; an unknown id leaves both untouched.
     */
    public void deleteAttFile(String attId) {
        DbHelper db = new DbHelper(mContext);
        SharedAttachment attInfo = db.getAttInfoById(attId);
        if (attInfo != null) {
            if (attInfo.getSavedPath() != null) {
                File attFile = new File(attInfo.getSavedPath());
                if (attFile.exists()) {
                    attFile.delete();
                }
            }
            db.deleteAttInfo(attId);
        }
        db.close();
    }

    /**
     * Like deleteAttFile, but keeps the database record and only removes the file on disk.
     */
    public void deleteAttFilePause(String attId) {
        DbHelper db = new DbHelper(mContext);
        SharedAttachment attInfo = db.getAttInfoById(attId);
        if (attInfo != null) {
            if (attInfo.getSavedPath() != null) {
                File attFile = new File(attInfo.getSavedPath());
                if (attFile.exists()) {
                    attFile.delete();
                }
            }
        }
        db.close();
    }

    public String convertSizeToText(long fileSize) {
        double size = 0;
        String extension = "";
        // Picks GB, MB or KB and rounds to two decimals with no space before the unit. For
        // example, 1572864 bytes gives 1.5MB and 1536 gives 1.5KB. Anything below 1 MB, including
        // 0, uses KB, so 100 bytes gives 0.1KB.
        if (fileSize >= GB_SIZE) {
            size = fileSize / ((double) GB_SIZE);
            extension = "GB";
        } else if (fileSize < GB_SIZE && fileSize >= MB_SIZE) {
            size = fileSize / ((double) MB_SIZE);
            extension = "MB";
        } else if (fileSize < MB_SIZE) {
            size = fileSize / ((double) KB_SIZE);
            extension = "KB";
        }
        return Math.round(size * 100) / 100.0 + extension;
    }

    public long getAttFileSize(String filePath) {
        // Returns 0 for a null path or a missing file, which the list shows as 0% progress.
        long size = 0;
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                size = file.length();
            }
        }
        return size;
    }

    public void openAttFile(SharedAttachment attInfo) {
        String savePath = attInfo.getSavedPath();
        // A null saved path does nothing and shows no toast.
        if (savePath != null) {
            File attFile = new File(savePath);
            if (attFile.exists()) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Falls back to AttXmlUtils when the record holds no MIME type.
                    String mimeType = attInfo.getMimeType();
                    if (mimeType == null || mimeType.isEmpty()) {
                        mimeType = AttXmlUtils.getMimeType(mContext,attInfo);
                    }
                    intent.setDataAndType(Uri.fromFile(attFile), mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);
                }catch (Exception e){
                    UclassUtils.showToastMsg(mContext,
                            mContext.getString(R.string.att_open_failed));
                }
            }else{
                UclassUtils.showToastMsg(mContext,
                        "文件不存在！");
            }
        }
    }
}
