/*
 * Carries one stroke: the recorded board's frame width and height, a colour split into r, g and b
 * ints, a line width and the ordered points. The frame size lets a viewer scale the points to its
 * own size. BlackBordTest shows this: a 200x100 frame drawn on a 400x200 view turns the point (10,
 * 20) into (20, 40).
 */
package com.midero.uclass.blackbord;

import java.util.List;

/**
 * 
 * @ClassName: BlackBordShape 
 * @Description: 黑板上的一笔：记录时画板的宽高、颜色、线宽和所经过的点
 *
 */
public class BlackBordShape {
	private int frmWidth;
	private int frmHeight;
	private int r;
	private int g;
	private int b;
	private int width;
	/**
	 * Points in drawing order. The getter hands out this same list, so changes made through it
	 * reach the shape.
	 */
	private List<BlackBordPoint> point;
	
	public int getFrmWidth() {
		return frmWidth;
	}
	public void setFrmWidth(int frmWidth) {
		this.frmWidth = frmWidth;
	}
	
	public int getFrmHeight() {
		return frmHeight;
	}
	public void setFrmHeight(int frmHeight) {
		this.frmHeight = frmHeight;
	}
	
	public int getR() {
		return r;
	}
	public void setR(int r) {
		this.r = r;
	}
	
	public int getG() {
		return g;
	}
	public void setG(int g) {
		this.g = g;
	}
	
	public int getB() {
		return b;
	}
	public void setB(int b) {
		this.b = b;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public List<BlackBordPoint> getPoint() {
		return point;
	}
	public void setPoint(List<BlackBordPoint> point) {
		this.point = point;
	}
	
}
