/*
 * Declares two no-argument callbacks, one for download completion and one for progress-bar
 * updates.
 */
package com.midero.uclass.shareatt;

public interface AttDownloadListener {

	void downloadComplete();

	void updateProgressBar();
}
