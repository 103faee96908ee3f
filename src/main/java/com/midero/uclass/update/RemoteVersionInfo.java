/*
 * Adds the server's app name, download URL, package size and a list of change notes to the
 * inherited package and version fields.
 */
package com.midero.uclass.update;

import java.util.ArrayList;

/*
 * 服务器上的版本信息（android_update.xml）
 */
public class RemoteVersionInfo extends AppVersionInfo {

    private String appName;

    private String downloadUrl;

    /**
     * Size as a long, 0 until set.
     */
    private long appSize;

    /**
     * Starts empty and grows only through addFixInfo, one note per call, in the order the notes
     * were added. getFixInfo returns this list itself, not a copy.
     */
    private ArrayList<String> fixInfo = new ArrayList<String>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public ArrayList<String> getFixInfo() {
        return fixInfo;
    }

    public void addFixInfo(String info) {
        fixInfo.add(info);
    }
}
