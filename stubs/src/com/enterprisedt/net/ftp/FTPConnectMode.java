// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.FTPConnectMode: who opens the data
// connection (PASV: the client, ACTIVE: the server).
package com.enterprisedt.net.ftp;

public enum FTPConnectMode {
	PASV, ACTIVE
}
