/*
 * Opaque ARGB ink colours: the alpha byte is 0xff, followed by the red, green and blue bytes.
 */
package com.radaee.reader;

public interface InkColor {
	static final int RED = 0xfff86e6e;
	static final int BLUE = 0xff1271a0;
	static final int GRAY = 0xff605f60;
}
