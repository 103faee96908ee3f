// Stands in for the native PDF SDK's PDFReader view, handing the PDF work on to Apache PDFBox
// (through com.radaee.pdf): it shows one page fitted to the view, turns pages on a sideways drag,
// selects text with a drag, and draws ink kept as Ink annotations in the PDF.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midero.uclass.db.PrefereStore;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFReader extends View {
	public interface PDFReaderListener {
		void OnPageChanged(int pageno);

		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

		void OnOpenURI(String uri);

		void OnOpenMovie(String path);

		void OnOpenSound(int[] paras, String path);

		void OnOpenAttachment(String path);

		void OnOpen3D(String path);

		void OnSelectEnd(String text);
	}

	private static final int NONE = 0, SELECT = 1, INK = 2, ERASE = 3;
	private static final float INK_WIDTH = 3; // points
	private Document doc;
	private PDFReaderListener listener;
	private int pageNo = -1, mode = NONE, inkColor;
	private boolean dirty, selecting;
	private Bitmap pageBmp;
	private float scale, offX, offY, pageH; // the page's place in the view
	private float downX, downY, curX, curY;
	private final List<List<float[]>> strokes = new ArrayList<List<float[]>>(); // PDF space
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the page saved for the book (PrefereStore's history page) and reports it through
	 * OnPageChanged. That is done once the caller's current work on the main thread is over, as
	 * the reader screen sets up its page views after this call. The opening is reported as three
	 * page changes, as many as the reader counts as its opening.
	 */
	public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener, final Context context,
			final String bookId) {
		this.doc = doc;
		this.listener = listener;
		pageNo = -1;
		pageBmp = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (PDFReader.this.doc == null) return;
				int page = new PrefereStore(context).getHistoryPage(bookId);
				for (int i = 0; i < 3; i++) PDFGotoPage(Math.max(0, Math.min(page, PDFReader.this.doc.GetPageCount() - 1)));
			}
		});
	}

	public void PDFGotoPage(int pageno) {
		if (doc == null || pageno < 0 || pageno >= doc.GetPageCount()) return;
		commitInk();
		pageNo = pageno;
		pageBmp = null;
		invalidate();
		listener.OnPageChanged(pageno);
	}

	public Document PDFGetDoc() {
		return doc;
	}

	/** Writes ink changes back to the PDF file. */
	public void PDFSave() {
		if (doc != null && dirty) {
			doc.Save();
			dirty = false;
		}
	}

	/** Lets go of the document; its owner closes it. */
	public void PDFClose() {
		doc = null;
		listener = null;
		pageBmp = null;
		strokes.clear();
		mode = NONE;
	}

	public void PDFSetSelect() {
		mode = SELECT;
		selecting = false;
	}

	public void PDFEndSelect() {
		mode = NONE;
		selecting = false;
	}

	/** Touches draw strokes in Global.inkColor from now on. */
	public void beginInk() {
		mode = INK;
		inkColor = Global.inkColor;
		strokes.clear();
	}

	/** Keeps the strokes drawn as an ink annotation on the page and leaves ink mode. */
	public void saveInk() {
		commitInk();
		if (mode == INK) mode = NONE;
	}

	public void cancelInk() {
		strokes.clear();
		if (mode == INK) mode = NONE;
		invalidate();
	}

	public void removeAllInk(int page) {
		removeInk(page, null);
	}

	/** A touch removes the ink annotation under it. */
	public void eraseSingleInk() {
		mode = ERASE;
	}

	public void exitEraseInk() {
		if (mode == ERASE) mode = NONE;
	}

	// Called only by the reader screen's unused annotation tools.
	public void PDFSetInk(int code) {
	}

	public void PDFSetRect(int code) {
	}

	public void PDFSetEllipse(int code) {
	}

	public void PDFSetNote() {
	}

	public void PDFSetLine(int code) {
	}

	public void PDFCancel() {
	}

	public void PDFEndAnnot() {
	}

	public void PDFPerformAnnot() {
	}

	public void PDFRemoveAnnot() {
	}

	/** Adds each stroke drawn as an ink annotation of its own, so the eraser takes one at a time. */
	private void commitInk() {
		if (doc == null || pageNo < 0 || strokes.isEmpty()) {
			strokes.clear();
			return;
		}
		PDDocument pd = doc.getPDDocument();
		PDPage page = pd.getPage(pageNo);
		try {
			List<PDAnnotation> annots = page.getAnnotations();
			for (List<float[]> stroke : strokes) {
				float[] ink = new float[stroke.size() * 2];
				float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
				for (int j = 0; j < stroke.size(); j++) {
					float[] pt = stroke.get(j);
					ink[2 * j] = pt[0];
					ink[2 * j + 1] = pt[1];
					minX = Math.min(minX, pt[0]);
					maxX = Math.max(maxX, pt[0]);
					minY = Math.min(minY, pt[1]);
					maxY = Math.max(maxY, pt[1]);
				}
				PDAnnotationMarkup annot = new PDAnnotationMarkup();
				annot.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_INK);
				annot.setInkList(new float[][] { ink });
				annot.setColor(new PDColor(new float[] { Color.red(inkColor) / 255f, Color.green(inkColor) / 255f,
						Color.blue(inkColor) / 255f }, PDDeviceRGB.INSTANCE));
				PDBorderStyleDictionary border = new PDBorderStyleDictionary();
				border.setWidth(INK_WIDTH);
				annot.setBorderStyle(border);
				annot.setRectangle(new PDRectangle(minX - INK_WIDTH, minY - INK_WIDTH, maxX - minX + 2 * INK_WIDTH,
						maxY - minY + 2 * INK_WIDTH));
				annot.constructAppearances(pd);
				annots.add(annot);
			}
			page.setAnnotations(annots);
			dirty = true;
		} catch (IOException e) {
		}
		strokes.clear();
		pageBmp = null;
		invalidate();
	}

	/** Removes all ink annotations of the page, or only the first one with a point near at. */
	private void removeInk(int page, float[] at) {
		if (doc == null || page < 0 || page >= doc.GetPageCount()) return;
		PDPage p = doc.getPDDocument().getPage(page);
		try {
			List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
			boolean removed = false;
			for (PDAnnotation a : p.getAnnotations()) {
				if (PDAnnotationMarkup.SUB_TYPE_INK.equals(a.getSubtype()) && (at == null || !removed && near(a, at))) {
					removed = true;
				} else {
					kept.add(a);
				}
			}
			if (!removed) return;
			p.setAnnotations(kept);
		} catch (IOException e) {
			return;
		}
		dirty = true;
		pageBmp = null;
		invalidate();
	}

	private boolean near(PDAnnotation a, float[] at) {
		float[][] ink = new PDAnnotationMarkup(a.getCOSObject()).getInkList();
		float tol = 20 / scale; // 20 pixels
		for (float[] path : ink) {
			for (int i = 0; i + 1 < path.length; i += 2) {
				float dx = path[i] - at[0], dy = path[i + 1] - at[1];
				if (dx * dx + dy * dy <= tol * tol) return true;
			}
		}
		return false;
	}

	/** Fits the current page into the view; false when there is nothing to show yet. */
	private boolean layoutPage() {
		if (doc == null || pageNo < 0 || getWidth() == 0 || getHeight() == 0) return false;
		float pageW = doc.GetPageWidth(pageNo);
		pageH = doc.GetPageHeight(pageNo);
		scale = Math.min(getWidth() / pageW, getHeight() / pageH);
		offX = (getWidth() - pageW * scale) / 2;
		offY = (getHeight() - pageH * scale) / 2;
		return true;
	}

	private float[] toPdf(float x, float y) {
		return new float[] { (x - offX) / scale, pageH - (y - offY) / scale };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!layoutPage()) return;
		int bw = Math.round(doc.GetPageWidth(pageNo) * scale), bh = Math.round(pageH * scale);
		if (pageBmp == null || pageBmp.getWidth() != bw || pageBmp.getHeight() != bh) {
			pageBmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			pageBmp.eraseColor(Color.WHITE);
			Page page = doc.GetPage(pageNo);
			Matrix mat = new Matrix(scale, -scale, 0, bh);
			page.RenderToBmp(pageBmp, mat);
			mat.Destroy();
			page.Close();
		}
		canvas.drawBitmap(pageBmp, offX, offY, null);
		paint.setColor(inkColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(INK_WIDTH * scale);
		for (List<float[]> stroke : strokes) {
			Path path = new Path();
			for (float[] pt : stroke) {
				float x = offX + pt[0] * scale, y = offY + (pageH - pt[1]) * scale;
				if (path.isEmpty()) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			canvas.drawPath(path, paint);
		}
		if (mode == SELECT && selecting) {
			paint.setColor(0x400000FF);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(Math.min(downX, curX), Math.min(downY, curY), Math.max(downX, curX),
					Math.max(downY, curY), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!layoutPage()) return false;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			if (mode == SELECT) selecting = true;
			else if (mode == INK) strokes.add(new ArrayList<float[]>());
			else if (mode == ERASE) removeInk(pageNo, toPdf(x, y));
			break;
		case MotionEvent.ACTION_UP:
			if (mode == SELECT) {
				Page page = doc.GetPage(pageNo);
				page.ObjsStart();
				String text = page.ObjsGetString(page.ObjsGetCharIndex(toPdf(downX, downY)),
						page.ObjsGetCharIndex(toPdf(x, y)));
				page.Close();
				listener.OnSelectEnd(text);
			} else if (mode == NONE && Math.abs(x - downX) > getWidth() / 5) {
				PDFGotoPage(x < downX ? pageNo + 1 : pageNo - 1);
			}
			break;
		}
		curX = x;
		curY = y;
		if (mode == INK && !strokes.isEmpty()) strokes.get(strokes.size() - 1).add(toPdf(x, y));
		invalidate();
		return true;
	}
}
