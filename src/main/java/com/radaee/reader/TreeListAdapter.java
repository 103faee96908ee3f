/*
 * Shows a chapter tree as a flat list that holds only the visible nodes, changing the list passed
 * in. Clicking a row marks it selected and moves the reader to that chapter's page. If the node
 * has children, the click then either inserts its direct children after it or removes the deeper
 * rows that follow it, and redraws the list.
 */
package com.radaee.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.chapter.ChapterTreeNode;

import java.util.ArrayList;
import java.util.List;

public class TreeListAdapter extends BaseAdapter {

	/*定义变量*/
	private Context context;
	private List<ChapterTreeNode> treeNodes;
	private LayoutInflater layoutInflater;
	private PDFReader m_reader;

	// 当前选中项的位置，-1 表示未选中
	private int selectedItem = -1;


	public TreeListAdapter(Context context, List<ChapterTreeNode> nodes, PDFReader reader) {
		this.context = context;
		treeNodes = nodes;
		m_reader = reader;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	@Override
	public int getCount() {
		return treeNodes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the node.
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
	public View getView(final int position, View convertview, ViewGroup parent) {
		// A new row is inflated on every call and convertview is ignored, so no state carries over
		// from a recycled row.
		ViewHolder holder = new ViewHolder();
		convertview = layoutInflater.inflate(R.layout.chapter_list_item, null);

		holder.text = (TextView) convertview.findViewById(R.id.chapter_lablle);
		holder.icon = (ImageView) convertview.findViewById(R.id.more_icon);
		
		final ChapterTreeNode childNode = treeNodes.get(position);
		// Indents 10 pixels per tree level.
		convertview.setPadding(childNode.getLevel() * 10, 5, 5, 5);
		holder.text.setPadding(15, 5, 5, 5);
		holder.text.setText(childNode.getLable());
		convertview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			   	// selectedItem is a position, so when rows are inserted or removed above it the
			   	// highlight stays on that position.
			   	if(selectedItem != position){
			   		setSelectedItem(position);
			   	}
				
				// The reader is given startIndex minus one.
				int pageNum = childNode.getStartIndex();
				//跳转到指定页面
				m_reader.PDFGotoPage(pageNum - 1);
				
				
				if (childNode.hasChildren()) {
					if (childNode.isExpanded()) {
						//折叠
						childNode.setExpanded(false);
						ArrayList<ChapterTreeNode> temp = new ArrayList<ChapterTreeNode>();
						// Removes every following row deeper than the clicked node and stops at
						// the first row of the same or a shallower level; e.g. a level-1 row
						// followed by levels 2, 3, 2, 1 loses the next three. Each removed row is
						// collapsed, so reopening it shows direct children only.
						for (int j = position + 1; j < treeNodes.size() && childNode.getLevel() < treeNodes.get(j).getLevel(); j++) {
							treeNodes.get(j).setExpanded(false);
							temp.add(treeNodes.get(j));
						}
						treeNodes.removeAll(temp);
					}else {
						//展开
						childNode.setExpanded(true);
						// Inserts only direct children, each collapsed, right after the clicked
						// row in their own order.
						for (int i = 0; i < childNode.getChildrenNodes().size(); i++) {
							ChapterTreeNode sub = childNode.getChildrenNodes().get(i);
							sub.setExpanded(false);
							treeNodes.add(position + i + 1, sub);
						}
					}
				}
				notifyDataSetChanged();
			}
		});
		
		/*只改变item颜色 */
		if ( position ==  selectedItem ) {
				convertview.setBackgroundColor(context.getResources().getColor(R.color.green));
		}else {
			convertview.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		
		if (childNode.hasChildren()) {
			holder.icon.setBackgroundResource(R.drawable.triangle_b);
		}else {
			// Rows without children hide the icon instead of showing the triangle.
			holder.icon.setVisibility(View.INVISIBLE);
		}
		return convertview; 
	}
	class ViewHolder{
		TextView text;
		ImageView icon;
	}
}
