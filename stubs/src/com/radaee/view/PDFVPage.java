// Stands in for the native PDF SDK's PDFVPage class (a page as laid out in the reader view); the
// PDF work is handed on to Apache PDFBox in com.radaee.pdf. Only the reader's unused note editor
// asks it for its page, and the PDFReader stand-in reports no annotation clicks, so it holds none.
package com.radaee.view;

import com.radaee.pdf.Page;

public class PDFVPage {
	public Page GetPage() {
		return null;
	}
}
