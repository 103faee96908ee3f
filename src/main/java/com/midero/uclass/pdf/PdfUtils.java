/*
 * Renders PDF pages to bitmaps, extracts selected text and counts pages through one shared radaee
 * Document held by a lazily created instance. CURRENT_BOOK_ID records which book that document
 * holds, so repeated page requests for the same id skip reopening, while getTotalPage replaces the
 * document and clears the id. Text selection reads whatever document is currently open, so a page
 * render or page count must have opened the right file first. Rendered bitmaps can be turned into
 * JPEG streams for callers.
 */
package com.midero.uclass.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.api.LOG;

public class PdfUtils {
	private static PdfUtils mPdfUtilInstance = null;
	private Document mPdfDoc;
	/**
	 * Id of the book open in mPdfDoc, or null when none is known to be open; it is static and
	 * shared by every caller.
	 */
	public static String CURRENT_BOOK_ID=null;
	Matrix mat = null;
	private float xRatio = 0;
	private float yRatio = 0;
	private PdfUtils(Context context) {
		mPdfDoc = new Document();
	}

	public static synchronized PdfUtils getPdfUtilsInstance(Context context) {
		if (mPdfUtilInstance == null) {
			mPdfUtilInstance = new PdfUtils(context);
		}
		return mPdfUtilInstance;
	}
	
	/**
	 * bitmapHeight, xRatio, yRatio and mat hold the values from the latest render and are
	 * overwritten by each call.
	 */
	private float bitmapHeight = 0;
	
	/**
	 * pageNo is passed to GetPage unchanged, so it is zero-based here.
	 */
	public Bitmap getPageBitmap(String bookId, String bookPath,
			int pageNo, String password) {
		if (TextUtils.isEmpty(bookId)) {
			return null;
		}
		// Stays -1 when the open document is reused, so the debug log shows -1 in that case.
		int openResult = -1;
		if (!bookId.equals(CURRENT_BOOK_ID)) {
			if(mPdfDoc==null){
				mPdfDoc=new Document();
			}else{
				mPdfDoc.Close();
			}
			
			// The id is recorded only when Open succeeds, so a failed open is retried on the next
			// call with the same id.
			openResult = mPdfDoc.Open(bookPath, password);
			CURRENT_BOOK_ID = openResult == 0 ? bookId : null;
		}
		if (UclassUtils.IS_DEBUG) {
			Log.i(UclassUtils.LOGTAG, "open the file: " + bookPath);
			Log.i(UclassUtils.LOGTAG, "open result is: " + openResult);
		}
		
		Page page = mPdfDoc.GetPage(pageNo);
		
		if(page==null){
			return null;
		}
		
		float w = mPdfDoc.GetPageWidth(pageNo);
		float h = mPdfDoc.GetPageHeight(pageNo);
		// The bitmap is 1280 pixels wide and keeps the page's aspect ratio: a 612 by 792 page
		// gives a ratio of about 1.294, a height of 1656.47 truncated to 1656, and both scale
		// factors of about 2.09.
		float ratio = h/w;
		
		int width =1280;
		bitmapHeight = width*ratio;
		Bitmap bmp = Bitmap.createBitmap(width, (int)bitmapHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        xRatio = width/w;
        yRatio = bitmapHeight/h;
		// The y scale is negated and offset by bitmapHeight, mirroring the page vertically onto
		// the bitmap.
		mat = new Matrix(xRatio, -yRatio, 0, bitmapHeight);
		page.RenderToBmp(bmp, mat);
		// Matrix and page are released after each render; only the bitmap is returned to the
		// caller.
		mat.Destroy();
		page.Close();
		return bmp;
	}
	
	/**
	 * Compresses to JPEG at quality 50 in memory and returns a stream over those bytes, or null
	 * for a null bitmap.
	 */
	public InputStream convertBitmapToInputstream(Bitmap bitmap){
		if(bitmap==null){
			return null;
		}
		Long beginTime = System.currentTimeMillis();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		byte[] bitmapdata = bos.toByteArray();
		ByteArrayInputStream ins = new ByteArrayInputStream(bitmapdata);
		// The input bitmap is recycled here, so the caller must not draw or reuse it afterwards.
		bitmap.recycle();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(UclassUtils.IS_DEBUG){
			LOG.i(UclassUtils.LOGTAG, "convertBitmapToInputstream time: "+(System.currentTimeMillis()-beginTime));
		}
		return ins;
	}

	/**
	 * The book id is passed both as the id and as the password.
	 */
	public Bitmap getPageBitmap(BookInfo pdfBook, int pagePosition) {
		if (TextUtils.isEmpty(pdfBook.getFilePath())) {
			return null;
		}
		return getPageBitmap(pdfBook.getBookId(), pdfBook.getFilePath(),
				pagePosition, pdfBook.getBookId());
	}

	/**
	 * 根据pdf的文件名，文档的页码和触屏的开始坐标，结束坐标，获取选中的文字。
	 */
	public String getSelectedTextByPoint(String pdfBookName, int pageNo,
			float[] beginPt, float[] endPt) {
		// The name is only checked for emptiness; it does not choose which document is read.
		if (TextUtils.isEmpty(pdfBookName)) {
			if (UclassUtils.IS_DEBUG) {
				Log.e(UclassUtils.LOGTAG,
						"There is no pdf book named pdfBookName!");
			}
			return null;
		}
		
		// pageNo is one-based here, unlike getPageBitmap, and the page comes from whichever
		// document is currently open.
		Page page = mPdfDoc.GetPage(pageNo - 1);
		if(page==null){
			return null;
		}
		
		page.ObjsStart();

		float pageHeight = mPdfDoc.GetPageHeight(pageNo - 1);
		float pageWidth = mPdfDoc.GetPageWidth(pageNo - 1);

		// 出现不同方向的点击坐标顺序，所以先进行校对重新赋值;
		getRightPoint(beginPt, endPt, pageWidth, pageHeight);
		beginPt[0] = beginPt[0];
		// Both y values are measured from the opposite page edge: on an 800-high page, y 160
		// becomes 640. The caller's arrays are changed in place.
		beginPt[1] = pageHeight - beginPt[1];
		endPt[0] = endPt[0];
		endPt[1] = pageHeight - endPt[1];

		int charFrom = page.ObjsGetCharIndex(beginPt);
		int charTo = page.ObjsGetCharIndex(endPt);
		String text = page.ObjsGetString(charFrom, charTo);
		page.Close();

		return text;

	}

	/**
	 * 根据路径，得到这本书的总页数。
	 */
	public int getTotalPage(String filePath) {
		// Returns -1 for an empty path or a file that does not exist.
		if (TextUtils.isEmpty(filePath)) {
			return -1;
		}
		if (!LocalFileUtils.testFileExist(filePath)) {
			return -1;
		}
		// Any open document is closed and replaced by this file, opened with an empty password;
		// no book counts as open after that.
		if(mPdfDoc==null){
			mPdfDoc=new Document();
		}else{
			mPdfDoc.Close();
		}
		CURRENT_BOOK_ID=null;
		mPdfDoc.Open(filePath, "");
		return mPdfDoc.GetPageCount();
	}

	/**
	 * Scales both points, given as fractions of the page, to page units, then reorders them so
	 * point1 holds the smaller x and y and point2 the larger. Example on a 600 by 800 page: (0.8,
	 * 0.2) and (0.1, 0.6) scale to (480, 160) and (60, 480) and become (60, 160) and (480, 480).
	 */
	private void getRightPoint(float[] point1, float[] point2, float width,
			float height) {

		point1[0] = point1[0] * width;
		point1[1] = point1[1] * height;
		point2[0] = point2[0] * width;
		point2[1] = point2[1] * height;

		float x1 = 0;
		float y1 = 0;
		float x2 = 0;
		float y2 = 0;
		if (point2[0] > point1[0] && point2[1] < point1[1]) {
			x1 = point1[0];
			y1 = point2[1];
			x2 = point2[0];
			y2 = point1[1];
		} else if (point2[0] < point1[0] && point2[1] < point1[1]) {
			x1 = point2[0];
			y1 = point2[1];
			x2 = point1[0];
			y2 = point1[1];
		} else if (point2[0] < point1[0] && point2[1] > point1[1]) {
			x1 = point2[0];
			y1 = point1[1];
			x2 = point1[0];
			y2 = point2[1];
		} else {
			return;
		}

		point1[0] = x1;
		point1[1] = y1;
		point2[0] = x2;
		point2[1] = y2;

	}
}
