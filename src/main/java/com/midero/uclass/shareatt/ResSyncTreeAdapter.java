/*
 * Shows a book's chapter tree as a flat list. Tapping a row records that chapter, loads its synced
 * attachments from the database and sends a message to the reader's handler, then expands or
 * collapses the row in place. treeNodes is the visible list: expanding inserts direct children
 * after the parent, and collapsing removes the deeper-level rows that follow it.
 * expandToCurrentNode opens the path from the root to the reader's current chapter and highlights
 * it. The recursive searches write their results into the shared fields tempNode and currentNode
 * instead of returning them.
 */
package com.midero.uclass.shareatt;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.chapter.ChapterTreeNode;
import com.midero.uclass.chapter.DataProvider;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.pdf.BookInfo;
import com.radaee.reader.PDFReaderAct;

import java.util.ArrayList;
import java.util.List;

/**
 *@ClassName: ResSyncTreeAdapter
 *@Description: 资源同步adapter
 */
public class ResSyncTreeAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Visible rows in display order; its size is the row count and each row's indent comes from
	 * its level.
	 */
	private List<ChapterTreeNode> treeNodes;
	/**
	 * Highlighted row index, -1 for none; it is a position, so after rows are inserted or removed
	 * the highlight stays on whatever row now sits at that index.
	 */
	private int selectedItem = -1; 
	private LayoutInflater layoutInflater;
	private BookInfo bookInfo;
	private DbHelper dbHelper;
	private List<SharedAttachment> downloadedAttInfoList;
	private Handler handler;
	private String syncResDownloadChapterId;
	private String syncResDownloadChapterName;
	private List<ChapterTreeNode> parentNodesList;
	
	/**
	 * Output slots for the recursive searches getNode and getCurrentNode; each keeps its previous
	 * value when no pid matches.
	 */
	ChapterTreeNode tempNode;
	ChapterTreeNode currentNode;

	public ResSyncTreeAdapter(Context context,BookInfo book_info,LayoutInflater layoutInflater,Handler  handler) {
		this.context = context;
		this.bookInfo = book_info;
		DataProvider dataProvider=new DataProvider();
		this.treeNodes=dataProvider.getNodeTreeList(book_info.getChapterListJson());
		this.layoutInflater=layoutInflater;
		this.dbHelper=new DbHelper(context);
		this.handler=handler;
		parentNodesList=new  ArrayList<ChapterTreeNode>();
	}
	
	
	
	public void reInitTreeNodes(){
		DataProvider dataProvider=new DataProvider();
		this.treeNodes=dataProvider.getNodeTreeList(bookInfo.getChapterListJson());
	}

	public void setDownloadedAttInfoList(List<SharedAttachment> downloadedAttInfoList) {
		this.downloadedAttInfoList = downloadedAttInfoList;
	}



	public List<SharedAttachment> getDownloadedAttInfoList() {
		return downloadedAttInfoList;
	}
	


	public String getSyncResDownloadChapterId() {
		return syncResDownloadChapterId;
	}



	public String getSyncResDownloadChapterName() {
		return syncResDownloadChapterName;
	}



	@Override
	public int getCount() {
		return treeNodes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the node at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	private void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so the holder only
		// groups this call's two view lookups.
		ViewHolder holder=new ViewHolder();
		View view=layoutInflater.inflate(R.layout.res_sync_tree_list_item, null);
		holder.text=(TextView) view.findViewById(R.id.chapter_lablle);
		holder.icon=(ImageView) view.findViewById(R.id.more_icon);
		final ChapterTreeNode node =treeNodes.get(position);
		
		// Indent grows 20 px per level, e.g. a level-2 node gets 40 px of left padding.
		view.setPadding(node.getLevel()*20, 5, 5, 5);
		holder.text.setPadding(15, 5, 5, 5);
		holder.text.setText(node.getLable());
		  
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				setSelectedItem(position);
				syncResDownloadChapterId=node.getPid();
				syncResDownloadChapterName=node.getLable();
				// The list is refreshed before SYNC_RES_ADAPTER is sent, so the handler reads this
				// chapter's attachments. This happens on every click, leaf or not.
				downloadedAttInfoList=dbHelper.getSyncAttInfoListByChapterId(syncResDownloadChapterId); 
				dbHelper.close();
				handler.sendEmptyMessage(PDFReaderAct.SYNC_RES_ADAPTER);
				  
				
				if(node.hasChildren()){
					
					if(node.isExpanded()){
						node.setExpanded(false);
						ArrayList<ChapterTreeNode> temp=new ArrayList<ChapterTreeNode>();
					    // Removes every following row whose level is deeper than this node's and
					    // stops at the first row at the same or a shallower level; e.g. a level-1
					    // node at 3, with rows 4 and 5 at levels 2 and 3 and row 6 at level 1,
					    // loses rows 4 and 5. Clearing their expanded flag makes a later expand
					    // show only direct children.
					    for(int i=position+1;i<treeNodes.size()&&node.getLevel()<treeNodes.get(i).getLevel();i++){
					    	treeNodes.get(i).setExpanded(false); 
					    	temp.add(treeNodes.get(i));
					    	
					    }
					    treeNodes.removeAll(temp);
					}else{
						node.setExpanded(true);
						// Only direct children are inserted, child i at position+i+1, so they keep
						// their order directly under the parent.
						for(int i=0;i<node.getChildrenNodes().size();i++){
							ChapterTreeNode childNode=node.getChildrenNodes().get(i);
							childNode.setExpanded(false);   
							treeNodes.add(position+i+1,childNode);  
						}
					}
					
				}
				ResSyncTreeAdapter.this.notifyDataSetChanged();
						
			}
		});
		
		if(position == selectedItem){
			view.setBackgroundColor(context.getResources().getColor(R.color.green));
		}else{
			view.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		// Leaves get an invisible icon rather than a gone one, so the icon still takes its space
		// and labels stay aligned.
		if(node.hasChildren()){
			holder.icon.setBackgroundResource(R.drawable.expand_normal_icon);
		}else{
			holder.icon.setVisibility(View.INVISIBLE);
		}

		return view;
	}
	
	
	/**
	 * 获取当前节点  
	 * @param allTreeNodes
	 * @param pid
	 */
	private void getCurrentNode(List<ChapterTreeNode> allTreeNodes,String pid){
		
		for (ChapterTreeNode node : allTreeNodes) {
			if (node==null) {
				continue;
			}
		
			if (node.getPid().equals(pid)) {
				currentNode = node;
				break;
			}
			
		  getCurrentNode(node.getChildrenNodes(), pid);
		  
		}
		
	}
	
	
	/**
	 * 根据pid获取节点
	 * @param allTreeNodes
	 * @param pid
	 */
	private void getNode(List<ChapterTreeNode> allTreeNodes,String pid){
		
		for (ChapterTreeNode node : allTreeNodes) {
			if (node==null) {
				continue;
			}
		
			if (node.getPid().equals(pid)) {
				tempNode = node;
				break;
			}
			
			getNode(node.getChildrenNodes(), pid);
		}
		
	}
	
	/**
	 * 递归获取所有父母节点
	 * @param node
	 */
	private void getParentNodesList(ChapterTreeNode node){
	
		if (!node.getParentId().equals("-1")) {	
			parentNodesList.add(node);
			getNode(treeNodes,node.getParentId());
			getParentNodesList(tempNode);
			
		}else {
			
			parentNodesList.add(node);
			
		}
	}
	
	/**
	 * 展开树
	 */
	private int  expandTree(ChapterTreeNode currentNode){
	
		int position = -1;
		
		for (int p=0;p<treeNodes.size();p++) {
			ChapterTreeNode node =treeNodes.get(p);
			if (node.getPid().equals(currentNode.getPid())) {	  
				
				if(node.hasChildren()){
					
					node.setExpanded(true);
					for(int i=0;i<node.getChildrenNodes().size();i++){
						ChapterTreeNode childNode=node.getChildrenNodes().get(i);
						childNode.setExpanded(false); 
						treeNodes.add(p+i+1,childNode);  
					}
				}
				position = p;
				break;
			}
			
		}
		
		return position;
		
	}
	
	
	
	/**
	 * 展开到当前章节
	 */
	public int expandToCurrentNode(){
		
		// currentNode is set here; if no node has the current chapter id it keeps an earlier
		// value, or stays null on first use.
		getCurrentNode(treeNodes, PDFReaderAct.currentChapterId);
		parentNodesList=new ArrayList<ChapterTreeNode>();
		getParentNodesList(currentNode);
		syncResDownloadChapterId= currentNode.getPid();
		syncResDownloadChapterName= currentNode.getLable();
		int selectedPosition = -1;
		if(parentNodesList==null||parentNodesList.isEmpty()){
			return selectedPosition;
		}
		
		// Expands from the root end of the list down to the current node, so each level's rows
		// exist before the next search; the last call handles the current node itself, so its row
		// becomes the selection.
		for (int i = parentNodesList.size()-1; i>=0; i--) {
			selectedPosition = expandTree(parentNodesList.get(i));
		}
		
		setSelectedItem(selectedPosition);
		notifyDataSetChanged();
	    
		return selectedPosition; 
	
	}
	
	
	
	
	class ViewHolder{
		TextView text;
		ImageView icon;
	}
	
	


}
