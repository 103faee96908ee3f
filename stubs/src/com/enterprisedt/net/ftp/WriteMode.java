// Stands in for edtFTPj 2.x's com.enterprisedt.net.ftp.WriteMode: OVERWRITE replaces the target,
// RESUME continues a partial target from where it ends.
package com.enterprisedt.net.ftp;

public enum WriteMode {
	OVERWRITE, RESUME
}
