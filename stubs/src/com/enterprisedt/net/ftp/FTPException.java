// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.FTPException: a checked exception for a
// refused FTP command, carrying the server's reply text.
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

	public FTPException(String message) {
		super(message);
	}
}
