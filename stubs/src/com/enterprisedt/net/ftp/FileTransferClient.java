// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.FileTransferClient, the file-level client:
// it keeps the account and settings and runs the transfers through the FTPClient stand-in, which
// hands them on to Apache commons-net.
package com.enterprisedt.net.ftp;

import java.io.IOException;

public class FileTransferClient {

	private final FTPClient client = new FTPClient();
	private final AdvancedGeneralSettings advancedSettings = new AdvancedGeneralSettings(client);
	private final AdvancedFTPSettings advancedFTPSettings = new AdvancedFTPSettings(client);
	private String userName;
	private String password;

	public void setRemoteHost(String host) {
		client.setRemoteHost(host);
	}

	public void setRemotePort(int port) {
		client.setRemotePort(port);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeout(int millis) throws IOException {
		client.setTimeout(millis);
	}

	public AdvancedGeneralSettings getAdvancedSettings() {
		return advancedSettings;
	}

	public AdvancedFTPSettings getAdvancedFTPSettings() {
		return advancedFTPSettings;
	}

	/** Connects and logs in with the user name and password set; transfers are binary. */
	public void connect() throws FTPException, IOException {
		client.connect();
		client.login(userName, password);
	}

	public boolean isConnected() {
		return client.connected();
	}

	public void disconnect() throws FTPException, IOException {
		client.quit();
	}

	/** immediate closes the connection without sending QUIT. */
	public void disconnect(boolean immediate) throws FTPException, IOException {
		if (immediate)
			client.quitImmediately();
		else
			client.quit();
	}

	/** Stops a download running in another thread; that download throws an FTPException. */
	public void cancelAllTransfers() {
		client.cancel();
	}

	public boolean exists(String remoteFile) throws FTPException, IOException {
		return client.exists(remoteFile);
	}

	public long getSize(String remoteFile) throws FTPException, IOException {
		return client.size(remoteFile);
	}

	public void createDirectory(String dir) throws FTPException, IOException {
		client.mkdir(dir);
	}

	public void downloadFile(String localPath, String remoteFile) throws FTPException, IOException {
		downloadFile(localPath, remoteFile, WriteMode.OVERWRITE);
	}

	public void downloadFile(String localPath, String remoteFile, WriteMode mode)
			throws FTPException, IOException {
		client.get(localPath, remoteFile, mode == WriteMode.RESUME, advancedSettings.deleteOnFailure);
	}

	/** RESUME sends only the bytes the server does not hold yet and appends them. */
	public String uploadFile(String localPath, String remoteFile, WriteMode mode)
			throws FTPException, IOException {
		if (mode == WriteMode.RESUME)
			return client.put(localPath, remoteFile,
					client.exists(remoteFile) ? client.size(remoteFile) : 0, true);
		return client.put(localPath, remoteFile, false);
	}
}
