/*
 * Carries the plain values a downloader needs for one file: its name, source URL, expected total
 * size, final path and temporary path. Each value is set separately, and nothing here checks that
 * the URL or the paths are present.
 */
package com.midero.uclass.update;

/*
 * 一个文件的下载任务：先写入临时文件，完成后改名为存储位置
 */
public class DownloadTask {

    private String fileName;

    private String downloadUrl;

    /**
     * Size in bytes as a long, so files past 2 GB fit. It is 0 until set.
     */
    private long totalSize;

    private String storageLocation;

    private String storageTemp;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public String getStorageTemp() {
        return storageTemp;
    }

    public void setStorageTemp(String storageTemp) {
        this.storageTemp = storageTemp;
    }
}
