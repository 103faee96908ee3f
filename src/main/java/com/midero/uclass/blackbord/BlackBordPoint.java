/*
 * Holds one point of a stroke as integer x and y, both 0 until set, in the coordinates of the
 * board it was recorded on.
 */
package com.midero.uclass.blackbord;

/**
 * 
 * @ClassName: BlackBordPoint 
 * @Description: 一笔中的一个点，坐标相对于记录时的画板
 *
 */
public class BlackBordPoint {
	private int x;
	private int y;
	
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	
}
