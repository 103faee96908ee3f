// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.AdvancedGeneralSettings: the general
// transfer settings of a FileTransferClient.
package com.enterprisedt.net.ftp;

public class AdvancedGeneralSettings {

	private final FTPClient client;
	/** Kept only: no caller listens for progress events. */
	int transferNotifyInterval;
	/** A failed or cancelled download deletes its local file when this is set. */
	boolean deleteOnFailure = true;

	AdvancedGeneralSettings(FTPClient client) {
		this.client = client;
	}

	public void setTransferBufferSize(int size) {
		client.setTransferBufferSize(size);
	}

	public void setTransferNotifyInterval(int millis) {
		transferNotifyInterval = millis;
	}

	public void setDeleteOnFailure(boolean delete) {
		deleteOnFailure = delete;
	}
}
