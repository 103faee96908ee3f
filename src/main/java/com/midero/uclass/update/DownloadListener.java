/*
 * Callback that receives the finished task once a download fully completes.
 */
package com.midero.uclass.update;

public interface DownloadListener {

    public void downLoadComplete(DownloadTask downTask);
}
