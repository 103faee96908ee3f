/*
 * Shows the shared attachments that the database records as downloaded, with an open and a delete
 * button on each row, and shows a tip instead when the list is empty. The list is read at creation
 * and again after each confirmed delete. A row's delete button stores the attachment id and opens
 * a confirmation dialog. The dialog's OK callback deletes the file through AttUtils, reloads the
 * list, and refreshes both the view visibility and the adapter.
 */
package com.midero.uclass.shareatt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.util.CustomDialog;
import com.midero.uclass.util.CustomDialogListener;

import java.util.List;

public class AttDownloadedListAct extends Activity implements OnClickListener,
		CustomDialogListener {

	/**
	 * Caches a row's four child views in the row's tag, so recycled rows skip repeated
	 * findViewById lookups.
	 */
	static class AttViewHolder {
		private TextView fileName;
		private TextView fileSize;
		private ImageButton open;
		private ImageButton delete;
	}

	private ListView mListView;
	private ImageButton mBackBtn;
	private List<SharedAttachment> attList;
	private LinearLayout attContent;
	private LayoutInflater layoutInflater;
	private AttAdapter attAdapter;
	private CustomDialog customDialog;
	/**
	 * Set by a row's delete button and read by okCallBack. Only the most recently clicked row is
	 * kept.
	 */
	private String currentDeleteAttId;
	private FrameLayout noAttTips;
	/**
	 * Binary unit thresholds (2^30, 2^20, 2^10 bytes) used by convertSizeToText.
	 */
	private long GB_SIZE = 1073741824, MB_SIZE = 1048576, KB_SIZE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.att_downloaded);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must run before initView, because the adapter and updateView both read attList.
		initAttList();
		initView();
	}

	private void initView() {
		initListView();
		initBackBtn();
		initAttContentView();
	}

	private void initAttContentView() {
		attContent = (LinearLayout) findViewById(R.id.att_content);
		noAttTips = (FrameLayout) findViewById(R.id.no_att_tips);
		initAttNoTipsStyle();
		updateView();
	}

	// Places the empty-list tip at 30% of the screen height.
	private void initAttNoTipsStyle() {
		TextView noAttText = (TextView) findViewById(R.id.no_att_tips_text);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) noAttText
				.getLayoutParams();
		// For example, a display 1920 px high gets a 576 px top margin.
		params.setMargins(0, (int) (height * 0.3), 0, 0);
		noAttText.setLayoutParams(params);

	}

	private void initAttList() {
		DbHelper db = new DbHelper(this);
		attList = db.getShareDownloadedAttInfo();
		// The database is closed as soon as the list is read; the activity keeps only the returned
		// list.
		db.close();
	}

	private void initListView() {
		attAdapter = new AttAdapter();
		mListView = (ListView) findViewById(R.id.att_list);
		mListView.setAdapter(attAdapter);
		mListView.setDivider(getResources().getDrawable(
				R.drawable.listview_divider));
		mListView.setDividerHeight(2);
	}

	public void updateView() {
		// An empty list hides the content area and shows the tip, and any other size does the
		// reverse.
		if (attList.size() < 1) {
			noAttTips.setVisibility(View.VISIBLE);
			attContent.setVisibility(View.GONE);
		} else {
			noAttTips.setVisibility(View.GONE);
			attContent.setVisibility(View.VISIBLE);
		}
	}

	private void initBackBtn() {
		mBackBtn = (ImageButton) findViewById(R.id.att_back_btn);
		mBackBtn.setOnClickListener(this);
	}

	class AttAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return attList.size();
		}

		@Override
		public Object getItem(int position) {
			return attList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final SharedAttachment attInfo = attList.get(position);
			AttViewHolder viewHolder;
			// A null convertView means a fresh row, so it is inflated and given a new holder;
			// otherwise the holder stored in its tag is reused. Both click listeners are replaced
			// on every bind, so a recycled row acts on its current position.
			if (convertView == null) {
				convertView = layoutInflater
						.inflate(R.layout.att_list_item, null);
				viewHolder = initViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AttViewHolder) convertView.getTag();
			}
			viewHolder.fileName.setText(attInfo.getAttTitle());
			viewHolder.fileSize
					.setText(convertSizeToText(attInfo.getAttSize()));
			viewHolder.open.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AttUtils attUtils = new AttUtils(
							AttDownloadedListAct.this);
					attUtils.openAttFile(attInfo);
				}
			});
			viewHolder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the id from attList when the button is clicked, using the bound
					// position.
					currentDeleteAttId = attList.get(position).getAttId();
					showDeleteDialog();
				}
			});
			return convertView;
		}

	}

	private AttViewHolder initViewHolder(View convertView) {
		AttViewHolder viewHolder = new AttViewHolder();
		viewHolder.fileName = (TextView) convertView
				.findViewById(R.id.file_name);
		viewHolder.fileSize = (TextView) convertView
				.findViewById(R.id.file_size);
		viewHolder.open = (ImageButton) convertView.findViewById(R.id.oprator);
		viewHolder.delete = (ImageButton) convertView
				.findViewById(R.id.delete);
		return viewHolder;
	}

	private void showDeleteDialog() {
		customDialog = new CustomDialog(this, getResources().getString(
				R.string.delete_tips));
		customDialog.setListener(this);
		customDialog.show();
	}

	/**
	 * Picks the largest unit the size reaches and rounds to two decimals. For example, 1572864
	 * bytes gives 1.5 and "1.5MB", 512 bytes gives "0.5KB", and exactly 1048576 gives "1.0MB".
	 */
	public String convertSizeToText(long fileSize) {
		double size = 0;
		String extension = "";
		if (fileSize >= GB_SIZE) {
			size = 1.0 * fileSize / GB_SIZE;
			extension = "GB";
		} else if (fileSize < GB_SIZE && fileSize >= MB_SIZE) {
			size = 1.0 * fileSize / MB_SIZE;
			extension = "MB";
		} else if (fileSize < MB_SIZE) {
			size = 1.0 * fileSize / KB_SIZE;
			extension = "KB";
		}
		// Multiplying by 100, rounding, then dividing by 100.0 keeps at most two decimal places,
		// and any trailing zero beyond the first is dropped by the double-to-text conversion.
		return Math.round(size * 100) / 100.0 + extension;
	}

	@Override
	public void okCallBack() {
		AttUtils attUtils = new AttUtils(this);
		attUtils.deleteAttFile(currentDeleteAttId);
		// Reloads from the database so the list no longer contains the deleted entry, then updates
		// visibility and redraws the rows.
		initAttList();
		updateView();
		attAdapter.notifyDataSetChanged();
	}

	@Override
	public void cancelCallBack() {
		customDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The back button closes the activity.
		if (v.getId() == R.id.att_back_btn) {
			finish();
		}
	}

}
