// Stands in for the native PDF SDK's Global class: the temp folder and the ink colour. The work is
// handed on to Apache PDFBox elsewhere in this package; there is no native library to load here.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
	public static String tmp_path;
	/** ARGB colour for ink strokes begun after it is set. */
	public static int inkColor = 0xFF000000;

	public static void Init(Context context) {
		File dir = new File(context.getCacheDir(), "pdftmp");
		dir.mkdirs();
		tmp_path = dir.getPath();
	}

	/** Deletes the files in tmp_path. */
	public static void RemoveTmp() {
		File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
		if (files == null) return;
		for (File f : files) f.delete();
	}
}
