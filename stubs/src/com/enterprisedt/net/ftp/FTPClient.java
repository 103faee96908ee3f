// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.FTPClient, the command-level client; the
// FTP work is done by Apache commons-net. FileTransferClient runs on top of it.
package com.enterprisedt.net.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private String host;
	private int port = 21;
	private FTPConnectMode connectMode = FTPConnectMode.PASV;
	private int bufferSize = 8192;
	/** Kept only: no caller listens for progress. */
	private int monitorInterval;
	private volatile boolean cancelled;
	private volatile InputStream transferIn;

	public void setRemoteHost(String host) {
		this.host = host;
	}

	public void setRemotePort(int port) {
		this.port = port;
	}

	/** Connect, read and data timeout in milliseconds; 0 waits for ever. */
	public void setTimeout(int millis) throws IOException {
		ftp.setConnectTimeout(millis);
		ftp.setDefaultTimeout(millis);
		ftp.setDataTimeout(Duration.ofMillis(millis));
		if (ftp.isConnected())
			ftp.setSoTimeout(millis);
	}

	public void setConnectMode(FTPConnectMode mode) {
		connectMode = mode;
		if (mode == FTPConnectMode.PASV)
			ftp.enterLocalPassiveMode();
		else
			ftp.enterLocalActiveMode();
	}

	public void setTransferBufferSize(int size) {
		bufferSize = size;
		ftp.setBufferSize(size);
	}

	public void setMonitorInterval(int millis) {
		monitorInterval = millis;
	}

	public void connect() throws IOException, FTPException {
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FTPException e = failure();
			ftp.disconnect();
			throw e;
		}
		setConnectMode(connectMode); // commons-net falls back to active on connect
	}

	/** Logs in and switches to binary transfers. */
	public void login(String user, String password) throws IOException, FTPException {
		check(ftp.login(user, password));
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	/** Uploads a whole local file, appending it to the remote file if append is set. */
	public String put(String localPath, String remoteFile, boolean append) throws IOException, FTPException {
		return put(localPath, remoteFile, 0, append);
	}

	/** Uploads the local file from byte skip on. */
	String put(String localPath, String remoteFile, long skip, boolean append) throws IOException, FTPException {
		InputStream in = new FileInputStream(localPath);
		try {
			if (in.skip(skip) != skip)
				throw new FTPException("Local file shorter than " + skip + " bytes: " + localPath);
			check(append ? ftp.appendFile(remoteFile, in) : ftp.storeFile(remoteFile, in));
		} finally {
			in.close();
		}
		return remoteFile;
	}

	public boolean existsDirectory(String dir) throws IOException, FTPException {
		String cwd = ftp.printWorkingDirectory();
		if (cwd == null)
			throw failure();
		if (!ftp.changeWorkingDirectory(dir))
			return false;
		check(ftp.changeWorkingDirectory(cwd));
		return true;
	}

	public void mkdir(String dir) throws IOException, FTPException {
		check(ftp.makeDirectory(dir));
	}

	/** Closes the connection without saying goodbye. */
	public void quitImmediately() throws IOException, FTPException {
		ftp.disconnect();
	}

	void quit() throws IOException, FTPException {
		if (!ftp.isConnected())
			return;
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	boolean connected() {
		return ftp.isConnected();
	}

	/** A file (SIZE answers) or a directory (CWD succeeds). */
	boolean exists(String remote) throws IOException, FTPException {
		return ftp.getSize(remote) != null || existsDirectory(remote);
	}

	long size(String remote) throws IOException, FTPException {
		String size = ftp.getSize(remote);
		if (size == null)
			throw failure();
		return Long.parseLong(size);
	}

	/**
	 * Downloads remote into localPath; resume asks the server to start at the local length (REST)
	 * and appends. A cancel() from another thread ends it with an FTPException.
	 */
	void get(String localPath, String remote, boolean resume, boolean deleteOnFailure)
			throws IOException, FTPException {
		File file = new File(localPath);
		cancelled = false;
		boolean done = false;
		OutputStream out = new FileOutputStream(file, resume);
		try {
			if (resume)
				ftp.setRestartOffset(file.length());
			InputStream in = ftp.retrieveFileStream(remote);
			if (in == null)
				throw failure();
			transferIn = in;
			try {
				byte[] buf = new byte[bufferSize];
				int n;
				while (!cancelled && (n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} catch (IOException e) {
				if (!cancelled)
					throw e;
			} finally {
				transferIn = null;
				in.close();
			}
			if (cancelled)
				throw new FTPException("Transfer cancelled: " + remote);
			check(ftp.completePendingCommand());
			done = true;
		} finally {
			out.close();
			if (!done && deleteOnFailure)
				file.delete();
		}
	}

	/** Stops a running get() by closing its data stream. */
	void cancel() {
		cancelled = true;
		InputStream in = transferIn;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// the transfer ends either way
			}
		}
	}

	private void check(boolean ok) throws FTPException {
		if (!ok)
			throw failure();
	}

	private FTPException failure() {
		return new FTPException(ftp.getReplyString().trim());
	}
}
