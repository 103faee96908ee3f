/*
 * Streams a task's download URL into its temp file and, only when the whole body has been read
 * without error, hands that same task to the one registered listener.
 */
package com.midero.uclass.update;

import com.midero.uclass.util.UclassUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    /**
     * Only one listener is kept, so a later addListener call replaces the earlier one.
     */
    private DownloadListener listener = null;

    public void addListener(DownloadListener listen) {
        listener = listen;
    }

    public void downloadFile(final DownloadTask downTask) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(downTask.getDownloadUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            is = conn.getInputStream();
            // Opens the temp file in append mode, so any bytes already there stay in front of the
            // new ones; VersionManager clears the directory before it starts a download.
            fos = new FileOutputStream(downTask.getStorageTemp(), true);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readLen);
            }
            if (listener != null) {
                listener.downLoadComplete(downTask);
            }
        } catch (Exception e) {
            if (UclassUtils.IS_DEBUG) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
