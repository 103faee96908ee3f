/*
 * Holds one blackboard page: a name that BlackBordActivity shows as its title and the list of
 * shapes BlackBordView draws for it, both filled in through the setters.
 */
package com.midero.uclass.blackbord;

import java.util.List;

/**
 * 
 * @ClassName: BlackBordPage 
 * @Description: 黑板一页 
 *
 */
public class BlackBordPage {
	private String blackPageName;
	private List<BlackBordShape> shape;
	
	public String getBlackPageName() {
		return blackPageName;
	}
	public void setBlackPageName(String blackPageName) {
		this.blackPageName = blackPageName;
	}
	
	public List<BlackBordShape> getShape() {
		return shape;
	}
	public void setShape(List<BlackBordShape> shape) {
		this.shape = shape;
	}
	
}
