/*
 * Offers a static decode from Base64 text to raw bytes through Android's Base64 class with the
 * DEFAULT flags.
 */
package com.midero.uclass.util;

import android.util.Base64;

/**
 * Base64 解码
 */
public class Base64Coder {

	/**
	 * 解码 Base64 文本（书籍密钥、章节视频地址）
	 */
	public static byte[] decode(String s) {
		// DEFAULT accepts padded text and skips line breaks. Bad padding makes android.util.Base64
		// throw IllegalArgumentException.
		return Base64.decode(s, Base64.DEFAULT);
	}

	/**
	 * Hands the text back as it stands; the times argument is not used to decode it.
	 */
	public static String converToString(String s, int times) {
		return s;
	}
}
