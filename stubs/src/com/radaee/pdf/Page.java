// Stands in for the native PDF SDK's Page class, handing on to Apache PDFBox: text with the
// position of each character (PDFTextStripper) and rendering (PDFRenderer). "PDF space" has its
// origin at the bottom left of the page, in points.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Page {
	private final Document doc;
	private final int index;
	// One entry per character, plus the word and line breaks the stripper finds (these take the
	// box of the character before them).
	private final List<String> texts = new ArrayList<String>();
	private final List<TextPosition> boxes = new ArrayList<TextPosition>();

	Page(Document doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	/** Collects the page's characters with their positions, in content order. */
	public void ObjsStart() {
		texts.clear();
		boxes.clear();
		PDFTextStripper stripper;
		try {
			stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					for (TextPosition t : positions) collect(t.getUnicode(), t);
				}

				@Override
				protected void writeWordSeparator() {
					collect(" ", null);
				}

				@Override
				protected void writeLineSeparator() {
					collect("\n", null);
				}
			};
			stripper.setStartPage(index + 1);
			stripper.setEndPage(index + 1);
			stripper.getText(doc.pd);
		} catch (IOException e) {
		}
	}

	private void collect(String text, TextPosition box) {
		if (box == null && boxes.isEmpty()) return;
		texts.add(text);
		boxes.add(box != null ? box : boxes.get(boxes.size() - 1));
	}

	public int ObjsGetCharCount() {
		return texts.size();
	}

	/** The character at, or else nearest to, the point {x, y} in PDF space; -1 when there is none. */
	public int ObjsGetCharIndex(float[] pt) {
		float x = pt[0];
		float y = doc.GetPageHeight(index) - pt[1]; // top-down, as the stripper measures
		int best = -1;
		float bestDist = Float.MAX_VALUE;
		for (int i = 0; i < boxes.size(); i++) {
			TextPosition t = boxes.get(i);
			float dx = Math.max(0, Math.max(t.getXDirAdj() - x, x - t.getXDirAdj() - t.getWidthDirAdj()));
			float dy = Math.max(0, Math.max(t.getYDirAdj() - t.getHeightDir() - y, y - t.getYDirAdj()));
			float dist = dx * dx + dy * dy;
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	/** The text of characters from..to, both included, in either order; null when either is -1. */
	public String ObjsGetString(int from, int to) {
		if (from < 0 || to < 0 || texts.isEmpty()) return null;
		int a = Math.min(Math.min(from, to), texts.size() - 1);
		int b = Math.min(Math.max(from, to), texts.size() - 1);
		StringBuilder sb = new StringBuilder();
		for (int i = a; i <= b; i++) sb.append(texts.get(i));
		return sb.toString();
	}

	/** Draws the page over the bitmap's pixels through the matrix, on a white page background. */
	public void RenderToBmp(Bitmap bmp, Matrix mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		Graphics2D g = img.createGraphics();
		g.setBackground(Color.WHITE);
		// PDFRenderer draws (x, y) at (x, pageHeight - y); this turns that into the matrix's mapping.
		g.transform(new AffineTransform(mat.sx, 0, 0, -mat.sy, mat.x0,
				mat.sy * doc.GetPageHeight(index) + mat.y0));
		try {
			new PDFRenderer(doc.pd).renderPageToGraphics(index, g);
		} catch (IOException e) {
		} finally {
			g.dispose();
		}
		img.getRGB(0, 0, w, h, px, 0, w);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	/**
	 * Only the collected text is dropped here; Radaee's Page.Close frees the native page.
	 */
	public void Close() {
		texts.clear();
		boxes.clear();
	}

	/** An annotation's popup; only the reader's unused note editor touches it. */
	public static class Annotation {
		private String subject, text;

		public String GetPopupSubject() {
			return subject;
		}

		public String GetPopupText() {
			return text;
		}

		public void SetPopupSubject(String subject) {
			this.subject = subject;
		}

		public void SetPopupText(String text) {
			this.text = text;
		}
	}
}
