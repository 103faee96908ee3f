// Stands in for the native PDF SDK's Matrix class: maps a PDF point (x, y) to the bitmap pixel
// (sx * x + x0, sy * y + y0). Page.RenderToBmp hands it on to Apache PDFBox's renderer.
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, x0, y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * This does nothing, as there is no native matrix; Radaee's Destroy frees one.
	 */
	public void Destroy() {
	}
}
