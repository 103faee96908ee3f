/*
 * Checks for an app update and prepares its APK. It fetches and parses an update XML from the
 * configured server and compares its package name and version code with the installed app. It then
 * makes sure a complete APK is in the app storage directory. If one already exists it posts the
 * open-dialog message at once; otherwise it clears the directory, downloads to a temp file and
 * posts the same message after renaming that file. The Handler given to the constructor is the
 * only way results leave this class.
 */
package com.midero.uclass.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionManager {

    private Context mContext;

    private Handler mHandler;

    public VersionManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Returns null if the fetch or the parse fails, including when Size or VersionCode is not
     * numeric; a document without the expected tags gives an object with those fields left unset.
     */
    public RemoteVersionInfo getRemoteAppVersion() {
        InputStream is = null;
        RemoteVersionInfo versionInfo = null;
        try {
            URL updateUrl = new URL(UclassConfig.UPDATE_INFO_URL + "android_update.xml");
            HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            is = conn.getInputStream();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            // The first event is read before the loop. nextText consumes an element's text and
            // leaves the parser on its end tag, so the next call moves past that element, and
            // unknown tags are skipped.
            int eventType = parser.next();
            versionInfo = new RemoteVersionInfo();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if ("Name".equals(nodeName)) {
                            String appName = parser.nextText();
                            versionInfo.setAppName(appName);
                            // The download URL is the same server base with the file name
                            // appended; a Name of app.apk is fetched from the base URL followed by
                            // app.apk.
                            versionInfo.setDownloadUrl(UclassConfig.UPDATE_INFO_URL + appName);
                        } else if ("Size".equals(nodeName)) {
                            versionInfo.setAppSize(Long.parseLong(parser.nextText()));
                        } else if ("VersionCode".equals(nodeName)) {
                            versionInfo.setVersionCode(Integer.parseInt(parser.nextText()));
                        } else if ("VersionName".equals(nodeName)) {
                            versionInfo.setVersionName(parser.nextText());
                        } else if ("PackageName".equals(nodeName)) {
                            versionInfo.setPackageName(parser.nextText());
                        } else if ("Item".equals(nodeName)) {
                            // Every Item element adds one fix note, kept in document order.
                            versionInfo.addFixInfo(parser.nextText());
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            versionInfo = null;
            if (UclassUtils.IS_DEBUG) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return versionInfo;
    }

    /**
     * Returns null only when the package manager cannot find this app's own package.
     */
    private AppVersionInfo getCurrentAppVersion() {
        AppVersionInfo version = null;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (UclassUtils.IS_DEBUG) {
                e.printStackTrace();
            }
        }
        if (pi != null) {
            version = new AppVersionInfo();
            version.setPackageName(mContext.getPackageName());
            version.setVersionCode(pi.versionCode);
            version.setVersionName(pi.versionName);
        }
        return version;
    }

    public void checkNewVersion() {
        RemoteVersionInfo remote = getRemoteAppVersion();
        AppVersionInfo current = getCurrentAppVersion();
        if (remote == null || current == null) {
            return;
        }
        String remotePkgName = remote.getPackageName();
        String currentPkgName = current.getPackageName();
        int remoteVersion = remote.getVersionCode();
        int currentVersion = current.getVersionCode();
        // An update is taken only for the same package and a strictly higher version code; remote
        // 12 against installed 12 stops here.
        if (!currentPkgName.equals(remotePkgName) || remoteVersion <= currentVersion) {
            return;
        }
        LocalFileUtils.createAppStoragePath(mContext);
        final DownloadTask downTask = getDownloadTask(remote);
        // Null when the remote file name would resolve outside the app directory; then nothing is
        // downloaded or shown.
        if (downTask == null) {
            return;
        }
        final File apkFile = new File(downTask.getStorageLocation());
        final Message msg = new Message();
        msg.what = UclassConfig.OPEN_UPDATE_DIALOG;
        // Carries the local absolute APK path under the apkUrl key, along with the fix notes, for
        // the handler.
        msg.getData().putString("apkUrl", apkFile.getAbsolutePath());
        msg.getData().putStringArrayList("fixInfo", remote.getFixInfo());
        // An existing APK is reused only when its length equals the advertised size; a partial or
        // stale file falls through to a fresh download.
        if (apkFile.exists() && apkFile.length() == downTask.getTotalSize()) {
            mHandler.sendMessage(msg);
        } else {
            // Clears every file directly inside the app directory, old temp files included,
            // because the downloader appends to the temp file.
            deleteTempFile(new File(LocalFileUtils.APP_DIR));
            Downloader download = new Downloader();
            download.addListener(new DownloadListener() {

                @Override
                public void downLoadComplete(DownloadTask downTask) {
                    File apkFile = new File(downTask.getStorageLocation());
                    File tempFile = new File(downTask.getStorageTemp());
                    // The message is sent only from this callback, and the downloader calls it
                    // only after reading the whole stream.
                    tempFile.renameTo(apkFile);
                    mHandler.sendMessage(msg);
                }
            });
            download.downloadFile(downTask);
        }

    }

    /**
     * Deletes only direct children. listFiles returns null when the path is missing or is not a
     * directory, and then nothing is deleted.
     */
    private void deleteTempFile(File appFile) {
        File[] files = appFile.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /*
     * 生成下载任务的Task
     */
    private DownloadTask getDownloadTask(RemoteVersionInfo remote) {
        if (!isInsideAppDir(remote.getAppName())) {
            return null;
        }
        DownloadTask task = new DownloadTask();
        task.setFileName(remote.getAppName());
        task.setDownloadUrl(remote.getDownloadUrl());
        task.setTotalSize(remote.getAppSize());
        task.setStorageLocation(LocalFileUtils.APP_DIR + "/" + remote.getAppName());
        task.setStorageTemp(task.getStorageLocation() + ".temp");
        return task;
    }

    /**
     * Compares canonical paths, so a name like ../x.apk, which resolves to the parent of APP_DIR,
     * fails the prefix test. The added separator also rejects sibling directories whose names only
     * begin with the same text.
     */
    private boolean isInsideAppDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(LocalFileUtils.APP_DIR).getCanonicalPath();
            String target = new File(LocalFileUtils.APP_DIR, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
