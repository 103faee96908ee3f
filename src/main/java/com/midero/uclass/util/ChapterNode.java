/*
 * Plain holder for one parsed chapter node. ChapterList fills label through videoType and never
 * sets childNode or fatherNode.
 */
package com.midero.uclass.util;

import java.util.List;

class ChapterNode {
	public String label;
	public String name;
	public int level;
	public int pageNumber;
	public int startIndex;
	public int endIndex;
	public String pid;
	public int ordernum;
	public String parentId;
	public List<ChapterNode> childNode;
	public ChapterNode fatherNode;
	public String thumbPath;
	public String times;

	public String videoUrl;
	public String videoType;
}
