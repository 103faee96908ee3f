/*
 * Feeds a list view one row per synced attachment, showing the attachment's title in the res_name
 * text of the sync_res_list_item layout. setDownloadedAttInfoList swaps the list whole, and
 * getCount treats a null list as zero rows.
 */
package com.midero.uclass.shareatt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midero.uclass.R;

import java.util.List;

/**
 *@ClassName: SyncResNameAdapter
 *@Description: 资源同步对话框右侧，本章节已同步资源的名称列表
 */
public class SyncResNameAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * May be null or empty when the chapter has no synced attachments.
	 */
	private List<SharedAttachment> downloadedAttInfoList;

	public SyncResNameAdapter(LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
	}

	public void setDownloadedAttInfoList(List<SharedAttachment> downloadedAttInfoList) {
		this.downloadedAttInfoList = downloadedAttInfoList;
		// Without this call the list view would keep the old row count and could ask for rows that
		// no longer exist.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return downloadedAttInfoList == null ? 0 : downloadedAttInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadedAttInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are only positions, so an id does not follow an attachment when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled view is given; a reused row just gets a new title.
			// With a null root, the layout's own root layout params are not applied.
			convertView = layoutInflater.inflate(R.layout.sync_res_list_item, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.res_name);
		title.setText(downloadedAttInfoList.get(position).getAttTitle());
		return convertView;
	}
}
