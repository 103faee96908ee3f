/*
 * Turns a JSON array of chapter entries into a tree and returns its top-level chapters. Entries
 * are first parsed into nodeQueue, then creatNodeTree repeatedly tries to attach the queue head
 * beneath a synthetic root whose pid is "-1", searching the tree depth-first by parentId. Because
 * entries may come before their parents, unplaced nodes are requeued until a full pass places
 * none.
 */
package com.midero.uclass.chapter;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {
	private Queue<ChapterTreeNode> nodeQueue = new LinkedList<ChapterTreeNode>();

	private void getNodeListFromJson(String chapterList) {
		try {
			// A missing key or wrong value type throws JSONException, which ends parsing at that
			// entry; entries read before it stay queued and still form the tree.
			JSONArray jsonArray = new JSONArray(chapterList);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				ChapterTreeNode node = new ChapterTreeNode();
				node.setParentId(obj.getString("parentId"));
				node.setPid(obj.getString("pid"));
				node.setPageNum(obj.getInt("pageNumber"));
				node.setEndIndex(obj.getInt("endIndex"));
				node.setLable(obj.getString("label"));
				node.setLevel(obj.getInt("level"));
				node.setOrderNum(obj.getInt("ordernum"));
				node.setStartIndex(obj.getInt("startIndex"));
				nodeQueue.add(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private ChapterTreeNode creatNodeTree() {
		ChapterTreeNode rootNode = new ChapterTreeNode();
		rootNode.setPid("-1");
		rootNode.setLevel(0);
		// Nodes whose parent is not in the tree yet go back to the end of the queue
		int misses = 0;
		while (!nodeQueue.isEmpty()) {
			ChapterTreeNode treeNode = nodeQueue.element();
			boolean addResult = addChildrenToNode(rootNode, treeNode);
			if (addResult) {
				nodeQueue.remove();
				misses = 0;
			} else if (++misses >= nodeQueue.size()) {
				// Every node left was tried since the last one was placed: their parentIds name
				// neither "-1" nor a node of the tree, so they are dropped.
				nodeQueue.clear();
			} else {
				nodeQueue.remove();
				nodeQueue.add(treeNode);
			}
		}

		return rootNode;
	}

	private boolean addChildrenToNode(ChapterTreeNode root, ChapterTreeNode node) {
		// Compares the node's parentId with this node's pid first, then searches each child
		// subtree in order; the first match wins, so with duplicate pids the node goes under the
		// earliest one found.
		if (root.getPid().equals(node.getParentId())) {
			root.addChildNode(node);
			return true;
		} else {
			List<ChapterTreeNode> list = root.getChildrenNodes();
			for (ChapterTreeNode chapterTreeNode : list) {
				if (addChildrenToNode(chapterTreeNode, node)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * The result is the synthetic root's children, i.e. entries whose parentId is "-1", each
	 * carrying its subtree.
	 */
	public List<ChapterTreeNode> getNodeTreeList(String chapterJson) {
		getNodeListFromJson(chapterJson);
		ChapterTreeNode tree = creatNodeTree();
		return tree.getChildrenNodes();
	}
	
	
}
