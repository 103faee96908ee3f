/*
 * Models one node of the chapter tree, holding its id, its parent's id, a label, a depth level,
 * index and page numbers, and an expanded flag. Children live in a list that starts empty and
 * grows only through addChildNode, so hasChildren stays false until the first add.
 */
package com.midero.uclass.chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节树的节点。DataProvider 根据章节 JSON 建树：parentId 为 "-1" 的节点挂在根下，
 * 子节点按加入的顺序排列，节点初始为折叠状态。
 */
public class ChapterTreeNode {

	private String pid;
	private String parentId;
	private String lable;
	private int level;
	private int startIndex;
	private int endIndex;
	private int pageNum;
	private int orderNum;
	/**
	 * Every node starts collapsed, whatever its children, until something calls setExpanded(true).
	 */
	private boolean expanded = false;
	/**
	 * Created with the node, so getChildrenNodes never returns null. It returns the node's own
	 * list, so a caller that adds to it changes the tree.
	 */
	private List<ChapterTreeNode> childrenNodes = new ArrayList<ChapterTreeNode>();

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public List<ChapterTreeNode> getChildrenNodes() {
		return childrenNodes;
	}

	public void addChildNode(ChapterTreeNode node) {
		childrenNodes.add(node);
	}

	/**
	 * True once any child was added. Nothing here removes children except edits made through the
	 * list from getChildrenNodes.
	 */
	public boolean hasChildren() {
		return !childrenNodes.isEmpty();
	}
}
