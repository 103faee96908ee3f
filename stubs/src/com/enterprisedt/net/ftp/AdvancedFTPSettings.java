// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.AdvancedFTPSettings: the FTP-specific
// settings of a FileTransferClient, handed on to its connection.
package com.enterprisedt.net.ftp;

public class AdvancedFTPSettings {

	private final FTPClient client;

	AdvancedFTPSettings(FTPClient client) {
		this.client = client;
	}

	public void setConnectMode(FTPConnectMode mode) {
		client.setConnectMode(mode);
	}
}
