// Stands in for the native PDF SDK's Document class, handing on to Apache PDFBox. Page boxes are
// taken as starting at (0, 0) and unrotated.
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class Document {
	PDDocument pd;
	private String path, password;

	/** Returns 0 when open, -1 for a wrong password, -3 for a damaged file, -10 when there is no file. */
	public int Open(String path, String password) {
		Close();
		if (path == null || !new File(path).isFile()) return -10;
		this.password = password == null ? "" : password;
		try {
			// Read into memory, so the same file can be written back by Save.
			pd = PDDocument.load(Files.readAllBytes(new File(path).toPath()), this.password);
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
		this.path = path;
		return 0;
	}

	public void Close() {
		if (pd != null) {
			try {
				pd.close();
			} catch (IOException e) {
			}
			pd = null;
		}
	}

	/** PDFBox keeps the document in memory, so no cache file is needed. */
	public void SetCache(String path) {
	}

	public int GetPageCount() {
		return pd == null ? 0 : pd.getNumberOfPages();
	}

	/** In points. */
	public float GetPageWidth(int index) {
		return pd.getPage(index).getCropBox().getWidth();
	}

	public float GetPageHeight(int index) {
		return pd.getPage(index).getCropBox().getHeight();
	}

	/** Null when no document is open or the index is out of range. */
	public Page GetPage(int index) {
		return index < 0 || index >= GetPageCount() ? null : new Page(this, index);
	}

	/** The PDFBox document, for the PDFReader stand-in's ink annotations. */
	public PDDocument getPDDocument() {
		return pd;
	}

	/**
	 * Writes the document back to the file it was opened from and opens it again. An encrypted
	 * document is encrypted again with the same user password (the one Open was given), key length
	 * and permissions; its owner password is not known here, so a random one is set.
	 */
	public boolean Save() {
		if (pd == null) return false;
		try {
			if (pd.isEncrypted()) {
				int keyLength = pd.getEncryption().getLength();
				StandardProtectionPolicy policy = new StandardProtectionPolicy(
						UUID.randomUUID().toString(), password, pd.getCurrentAccessPermission());
				policy.setEncryptionKeyLength(keyLength == 0 ? 40 : keyLength);
				// Dropping the old dictionary makes protect() start a fresh one.
				pd.getDocument().getTrailer().removeItem(COSName.ENCRYPT);
				pd.protect(policy);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pd.save(out);
			FileOutputStream file = new FileOutputStream(path);
			try {
				file.write(out.toByteArray());
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return false;
		}
		// Saving encrypts the objects in memory, so the document is read again.
		return Open(path, password) == 0;
	}
}
