/*
 * Callbacks for a download click and an upload click.
 */
package com.midero.uclass.shareatt;

public interface ResSyncListener{
	public void onDownloadClick();
	public void onUploadClick();
}
