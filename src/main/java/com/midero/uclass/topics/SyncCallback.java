/*
 * Receives a version number string as the single result.
 */
package com.midero.uclass.topics;

public interface SyncCallback {
	public void syncResult(String versionNumber);
}
