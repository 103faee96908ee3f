/*
 * Version codes from a signature block. DecryptFile picks its key differently for V2_1.
 */
package com.midero.uclass.util;

interface CryptoVersion {

	public static int v1_1 = 0;
	public static int v1_2 = 1;
	public static int v1_3 = 2;

	public static int V2_1 = 3;
	public static int V2_2 = 4;
	public static int V3_1 = 5;
	public static int V3_2 = 6;

}
