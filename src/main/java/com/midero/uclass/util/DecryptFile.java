/*
 * Copies a protected resource file to a destination and decrypts one embedded byte range on the
 * way. A header holding a little-endian length and a JSON signature block gives the crypto
 * version, the position and length of the encrypted range, and a XOR-masked user platform id. The
 * Triple DES CBC key and IV come either from the shared key or from the user id joined with a
 * second key. A file that starts directly with a zip header has no signature and is copied
 * unchanged.
 */
package com.midero.uclass.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptFile {

	private String OneKey = com.midero.uclass.shareatt.EncryptUtil.ONE_KEY; // one key for both sides

	private String TwoKey = "KEY_TWO_PLACEHOLDER_00000";

	private String EmulateKey = "KEY_EMULATE_PLACEHOLDER_00000";

	/**
	 * Source of the four-byte XOR mask for the signature Key field.
	 */
	private int MAINO_HASHCODE = 34472872;

	/**
	 * Layout handled: a 4-byte length, the signature JSON, Position plain bytes, Length encrypted
	 * bytes, then the rest. The output drops the header and replaces the encrypted range with its
	 * plaintext. Position counts from just after the signature block.
	 */
	public void decryptFile(String srcPath, String desPath) throws Exception {
		File fis = new File(srcPath);
		if (!fis.exists()) {
			throw new FileNotFoundException("There is no file to be decrypt!");
		}
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileInputStream = new FileInputStream(fis);
			// Reading the signature consumes the header, leaving the stream at the first content
			// byte.
			SignInfo signInfo = getSignInfo(fileInputStream);
			if (signInfo.cryptLength == 0) {
				// no signature block: the file starts with the zip header and is copied from its first byte
				fileInputStream.getChannel().position(0);
			}
			File fos = new File(desPath);
			fileOutputStream = new FileOutputStream(fos);
			// write original part
			int positon = signInfo.cryptPosition;
			// Copies Position bytes as 1024-byte blocks plus a remainder. For example, Position
			// 2500 gives two full blocks and 452 leftover bytes.
			int count = positon / 1024;
			int leftByte = positon % 1024;
			System.out.println("count : " + count + "    leftByte : " + leftByte);

			byte[] byteBuffer = new byte[1024];
			byte[] leftBuffer = new byte[leftByte];
			for (; count > 0; count--) {
				fileInputStream.read(byteBuffer);
				fileOutputStream.write(byteBuffer, 0, 1024);
			}
			fileInputStream.read(leftBuffer);
			fileOutputStream.write(leftBuffer, 0, leftBuffer.length);

			// write crypto part
			byte[] bytes = new byte[signInfo.cryptLength];
			// Without a signature, Length and Position are both 0, so nothing is decrypted and the
			// tail loop copies the whole file.
			fileInputStream.read(bytes, 0, signInfo.cryptLength);
			byte[] decodedCrypt = signInfo.cryptLength == 0 ? null : decrypt(bytes, signInfo);
			if (decodedCrypt != null) {
				fileOutputStream.write(decodedCrypt, 0, decodedCrypt.length);
			}
			// write the rest part
			byte[] tmp = new byte[1024];
			int len = -1;
			// Copies everything after the encrypted range unchanged, up to end of stream.
			while ((len = fileInputStream.read(tmp)) != -1) {
				fileOutputStream.write(tmp, 0, len);
			}
			fileOutputStream.flush();
		} catch (Exception e) {
			Log.e(UclassUtils.LOGTAG, "decryptFile failed: " + e);
			// Rethrown after logging so callers see the failure, even though the destination may
			// already be partly written.
			throw e;
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

	private byte[] decrypt(byte[] bytes, SignInfo signInfo) throws UnsupportedEncodingException, GeneralSecurityException {
		// DESede takes a 24-byte key, and CBC needs an 8-byte IV.
		byte[] keyBytes = new byte[24];
		byte[] IVBytes = new byte[8];
		getKeyAndIV(keyBytes, IVBytes, signInfo);
		SecretKeySpec securekey = new SecretKeySpec(keyBytes, "DESede");
		IvParameterSpec mIV = new IvParameterSpec(IVBytes);
		byte[] decodeByte = null;
		Cipher desCipher;
		try {
			// With PKCS7Padding, doFinal strips the padding, so the plaintext written can be
			// shorter than Length.
			desCipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
			desCipher.init(Cipher.DECRYPT_MODE, securekey, mIV);
			decodeByte = desCipher.doFinal(bytes);
		} catch (Exception e) {
			Log.e(UclassUtils.LOGTAG, "decrypt file failed! " + e);
			throw e;
		}
		return decodeByte;
	}

	private void getKeyAndIV(byte[] keyBytes, byte[] IVBytes, SignInfo signInfo) throws UnsupportedEncodingException {
		byte[] bytes = null;
		// V2_1 uses the shared OneKey. Every other version uses the decoded user platform id
		// followed by TwoKey.
		if (signInfo.cryptoVersion == CryptoVersion.V2_1) {
			bytes = OneKey.getBytes("UTF-8");
		} else {
			bytes = new StringBuilder(String.valueOf(signInfo.userPlatformID)).append(TwoKey).toString().getBytes(
					"UTF-8");
		}
		// The key is the first 24 source bytes and the IV is the last 8 reversed: for bytes b0 to
		// b39, the IV is b39 down to b32. A source shorter than 24 bytes makes arraycopy throw.
		System.arraycopy(bytes, 0, keyBytes, 0, 24);
		int length = bytes.length - 1;
		for (int i = 0; i < 8; i++, length--) {
			IVBytes[i] = bytes[length];
		}
	}

	private SignInfo getSignInfo(InputStream in) throws IOException, JSONException {
		SignInfo signInfo = new SignInfo();
		try {
			byte[] signLengthBytes = new byte[4];
			in.read(signLengthBytes, 0, signLengthBytes.length); // byte[]形式表示的数字
			// Values at or above the zip marker leave signInfo as freshly constructed, and
			// decryptFile treats that as unprotected when cryptLength is 0.
			int signLength = converByteToInt(signLengthBytes);
			if (signLength < 67324752) { // 小于 ZIP 文件头标记 (0x04034B50) 才视为签名信息长度
				byte[] infoBytes = new byte[signLength];
				in.read(infoBytes, 0, infoBytes.length);
				Log.e("getSignInfo", String.valueOf(infoBytes.length));
				String signInfoStr = new String(infoBytes, "UTF-8");
				// All five fields are required: getInt or getString throws JSONException when one
				// is missing, and the exception propagates to decryptFile.
				JSONObject obj = new JSONObject(signInfoStr);
				signInfo.cryptoVersion = obj.getInt("CryptoVersion");
				signInfo.cryptLength = obj.getInt("Length");
				signInfo.cryptPosition = obj.getInt("Position");
				signInfo.resPlatformID = obj.getString("ResPlatformID");
				String key = obj.getString("Key");
				signInfo.userPlatformID = getUserPlatformId(key);
				Log.e("getSignInfo", new StringBuilder(String.valueOf(signInfo.cryptoVersion)).append("--").append(
				        signInfo.cryptLength).append("--").append(signInfo.cryptPosition).append("--").append(
				        signInfo.resPlatformID).append("--").append(signInfo.userPlatformID).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return signInfo;
	}

	/**
	 * Base64-decodes the Key, XORs byte i with mask byte i % 4, and reads the result as UTF-8. A
	 * null key gives null.
	 */
	private String getUserPlatformId(String key) throws UnsupportedEncodingException {
		String strUserPlatformId = null;
		if (key != null) {
			// base64 编码 的明文
			byte[] keys = Base64Coder.decode(key);

			// HASHCODE 转成字节后逆序，作为异或掩码
			byte[] MAINO_HASHCODE_BYTES = reverseByte(convertIntToByteArray(MAINO_HASHCODE));
			int userId;
			byte[] arrayUserId = new byte[keys.length];
			for (int i = 0; i < keys.length; i++) {
				userId = (keys[i] & 0xff) ^ (MAINO_HASHCODE_BYTES[i % 4] & 0xff);
				userId = 0xFF & userId; // exclude twos complement 去除补码
				arrayUserId[i] = (byte) (userId);
			}
			strUserPlatformId = new String(arrayUserId, "utf-8");
		}
		return strUserPlatformId;
	}

	/** int to byte[], 高字节在前，低字节在后，跟著網路格式轉換 */
	private byte[] convertIntToByteArray(int iSource) {
		byte[] arrayDestination = new byte[4];
		arrayDestination[0] = (byte) ((iSource >> 24) & 0xFF);
		arrayDestination[1] = (byte) ((iSource >> 16) & 0xFF);
		arrayDestination[2] = (byte) ((iSource >> 8) & 0xFF);
		arrayDestination[3] = (byte) (iSource & 0xFF);
		return arrayDestination;
	}

	private byte[] reverseByte(byte[] bb) {
		// Returns a reversed copy and leaves the input array unchanged.
		byte[] temp = new byte[bb.length];
		for (int i = 0; i < bb.length; i++) {
			temp[i] = bb[bb.length - 1 - i];
		}
		return temp;
	}

	/** byte[] to int,低字節在前，高字節在後 */
	private int converByteToInt(byte[] arrayToBeConverted) {
		int MASK = 0xFF;
		int result = 0;
		// Assembles bytes 0 to 3 from least to most significant: bytes 0x50, 0x4B, 0x03, 0x04 give
		// 0x04034B50.
		result = arrayToBeConverted[0] & MASK;
		result += (arrayToBeConverted[1] & MASK) << 8;
		result += (arrayToBeConverted[2] & MASK) << 16;
		result += (arrayToBeConverted[3] & MASK) << 24;

		return result;
	}
}
