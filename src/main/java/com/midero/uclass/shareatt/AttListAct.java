/*
 * Shows the attachment download list and lets the user start, queue, pause or delete each
 * download. Rows come from the database through getAttInfoByState. Each row button moves an
 * attachment between the not-downloaded, waiting, downloading and paused states, writes the new
 * state back to the database and refreshes the adapter. Downloads go through the shared
 * AttDownloader singleton, whose first queued task is taken as the one now downloading. While the
 * activity is in front, a timer polls the downloader's static flags and posts to the main-thread
 * handler, which redraws progress or reloads the list. Deleting goes through a confirmation dialog
 * whose OK callback pauses the task, removes the record and reloads.
 */
package com.midero.uclass.shareatt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.util.CustomDialog;
import com.midero.uclass.util.CustomDialogListener;
import com.midero.uclass.util.LogUtil;
import com.midero.uclass.util.UclassUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 下载时，点击“暂停”为图标变化，并更改下载状态，存到数据库，若刚好是正在下载的任务，则停止下载任务；
 * */
public class AttListAct extends Activity implements View.OnClickListener,
        CustomDialogListener {

    private ListView mListView;

    private List<SharedAttachment> attList;

    private DbHelper db;

    private AttDownloader attDownloader;

    /**
     * Download states stored in the downloadState column. The row button handler and the icon
     * switch both branch on these values, and 0 and 2 share the same start icon.
     */
    public static final int UNDOWNLOAD_STATE = 0;
    public static final int DOWNLOADING_STATE = 1;
    public static final int PAUSE_DOWNLOAD_STATE = 2;
    public static final int WAIT_DOWNLOAD_STATE = 3;
    public static final int FINISHED_DOWNLOAD_STATE = 4;

    /**
     * Codes the handler turns into short toasts. They sit apart from UPDATE_PROGRESS and
     * UPDATE_DATA (1 and 2), which share the same handler.
     */
    public static final int NET_ERROR = 11;
    public static final int CONNECT_SERVER_EXCEPTION = 12;
    public static final int CONNECT_SERVER_FAILE = 13;

    private AttAdapter attAdapter;

    private LayoutInflater layoutInflater;

    private ImageButton mBackBtn;

    /**
     * Posted by the progress timer and by okCallBack. UPDATE_PROGRESS only redraws rows, while
     * UPDATE_DATA re-queries the database first.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int UPDATE_DATA = 2;

    private LinearLayout attContent;
    private FrameLayout noAttTips;

    private AttUtils attUtil;

    /**
     * Id of the row whose delete button was pressed last; okCallBack reads it once the dialog is
     * confirmed.
     */
    private String currentDeleteAttId;

    private CustomDialog customDialog;

    /**
     * Created in onResume and cancelled and set to null in onStop or on back, so polling only runs
     * while the activity is in front.
     */
    private Timer progressTimer;

    /**
     * Built on the main thread with its looper, so messages from the timer thread or the
     * downloader are handled where views may be touched.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_PROGRESS) {
                attAdapter.notifyDataSetChanged();
            } else if (msg.what == UPDATE_DATA) {
                // Replaces attList with a new query, so row objects captured by earlier click
                // listeners are no longer the ones in the list; showList only logs the result.
                attList = db.getAttInfoByState();
                showList();
                attAdapter.notifyDataSetChanged();
            } else if (msg.what == NET_ERROR) {
                UclassUtils.showToastMsgShort(AttListAct.this, "网络异常，请检查网络！");
            } else if (msg.what == CONNECT_SERVER_EXCEPTION) {
                UclassUtils.showToastMsgShort(AttListAct.this, "服务器连接异常！");
            } else if (msg.what == CONNECT_SERVER_FAILE) {
                UclassUtils.showToastMsgShort(AttListAct.this, "服务器连接失败！");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.att_list);
        // Order matters: initData fills attList before initView builds the adapter and calls
        // updateView, and both of those read attList.size().
        initUtils();
        initData();
        initView();
    }

    /**
     * 初始化工具类
     * */
    private void initUtils() {
        layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        attUtil = new AttUtils(this);
        attDownloader = AttDownloader.getInstance();
    }

    /**
     * 初始化数据库数据
     * */
    private void initData() {
        db = new DbHelper(this);
        attList = db.getAttInfoByState();
        db.close();
    }

    /**
     * 初始化视图
     * */
    private void initView() {
        initListView();
        initBackBtn();
        initAttContentView();
    }

    /**
     * 初始化下载数据列表
     * */
    private void initListView() {
        attAdapter = new AttAdapter();
        mListView = (ListView) findViewById(R.id.att_list);
        mListView.setAdapter(attAdapter);
        mListView.setDivider(getResources().getDrawable(
                R.drawable.listview_divider));
        mListView.setDividerHeight(2);
    }

    /**
     * 初始化返回按钮
     * */
    private void initBackBtn() {
        mBackBtn = (ImageButton) findViewById(R.id.att_back_btn);
        mBackBtn.setOnClickListener(this);
    }

    /**
     * Needs attList from initData, because updateView chooses between the list and the empty tip
     * by its size.
     */
    private void initAttContentView() {
        attContent = (LinearLayout) findViewById(R.id.att_content);
        noAttTips = (FrameLayout) findViewById(R.id.no_att_tips);
        initAttNoTipsStyle();
        updateView();
    }

    private void initAttNoTipsStyle() {
        TextView noAttText = (TextView) findViewById(R.id.no_att_tips_text);
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels; // 屏幕高度（像素）
        FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) noAttText
                .getLayoutParams();
        // Moves the empty-list text down by 30% of the screen height; for example, a 1920 px
        // screen gives a 576 px top margin.
        params.setMargins(0, (int) (height * 0.3), 0, 0);
        noAttText.setLayoutParams(params);
    }

    /**
     * 停止刷新进度的定时器
     * */
    @Override
    protected void onStop() {
        // Stops the timer so it no longer posts to a stopped activity; onResume starts a fresh
        // one.
        cancelProgressTimer();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Reloads from the database each time the activity returns to the front, then redraws
        // before the timer resumes polling.
        attList = db.getAttInfoByState();
        db.close();
        updateView();
        attAdapter.notifyDataSetChanged();
        startProgressTimer();
        super.onResume();
    }

    /**
     * 初始化listview的item中各视图项
     * */
    private AttViewHolder initViewHolder(View convertView) {
        AttViewHolder viewHolder = new AttViewHolder();
        viewHolder.fileName = (TextView) convertView
                .findViewById(R.id.file_name);
        viewHolder.fileSize = (TextView) convertView
                .findViewById(R.id.file_size);
        viewHolder.oprator = (ImageButton) convertView
                .findViewById(R.id.oprator);
        viewHolder.progressText = (TextView) convertView
                .findViewById(R.id.progress_text);
        viewHolder.progressBar = (ProgressBar) convertView
                .findViewById(R.id.progress);
        viewHolder.delete = convertView.findViewById(R.id.delete_task);
        return viewHolder;
    }

    /**
     * Row view cache kept in the convertView tag, so getView looks up each child only once per
     * inflated row.
     */
    static class AttViewHolder {
        private TextView fileName;// 附件标题
        private TextView fileSize;
        private ImageButton oprator;
        private ProgressBar progressBar;
        private TextView progressText;
        private View delete;
    }

    /**
     * 点击等待下载的item，则将其更新为未下载状态并移出下载队列
     * */
    private void onWaitOperateClick(final SharedAttachment attInfo) {
        attInfo.setDownLoadState(UNDOWNLOAD_STATE);// 更新成未下载状态
        // Saves the new state to the database and refreshes the row before the task leaves the
        // queue.
        changeDownloadState(attInfo);
        attDownloader.removeTask(attInfo.getAttId());// 将其从下载队列中删除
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
            // Row ids are list positions, so they shift whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SharedAttachment attInfo = attList.get(position);
            AttViewHolder viewHolder;
            // The ListView reuses rows, and a recycled view already carries its holder in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.download_list_item, null);
                viewHolder = initViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AttViewHolder) convertView.getTag();
            }
            if (attInfo != null) {
                viewHolder.fileName.setText(attInfo.getAttTitle() + " ");
                viewHolder.fileSize.setText(attInfo.getAttSize() + "");
                // Besides the text, this reads the file on disk to show progress, so every redraw
                // re-checks the downloaded size.
                updateItemView(attInfo, viewHolder);
            }

            final String attId = attInfo.getAttId();
            // Listeners are set again on every bind because a recycled row may have belonged to
            // another attachment.
            viewHolder.oprator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The action depends on the current state. Waiting becomes not downloaded and
                    // is dequeued. Downloading becomes paused and is dequeued. Any other state
                    // (not downloaded, paused or finished) goes through downloadAttFile, which
                    // starts the download or queues it.
                    if (attInfo.getDownLoadState() == WAIT_DOWNLOAD_STATE) {
                        onWaitOperateClick(attInfo);
                    } else if (attInfo.getDownLoadState() == DOWNLOADING_STATE) {
                        // Raised before the pause so that a downloadAttFile call in the meantime
                        // queues its task instead of starting it; pauseDownload clears the flag
                        // again.
                        AttDownloader.isServerClosing = true;
                        attInfo.setDownLoadState(PAUSE_DOWNLOAD_STATE);
                        updateAttDownloadState(attInfo);
                        pauseDownload(attId);
                    } else {
                        downloadAttFile(attInfo);
                    }
                }
            });

            viewHolder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentDeleteAttId = attInfo.getAttId();
                    showDeleteDialog();
                }
            });
            return convertView;
        }
    }

    /**
     * 将附件移出下载队列，若为正在下载的任务则暂停下载
     * */
    private void pauseDownload(String attId) {
        // The first queued task counts as the running download. It is read before removeTask,
        // because after the removal the first task may be a different one.
        if (attDownloader != null) {
            SharedAttachment sharedAttachment = attDownloader
                    .getFirstDownloadTask();
            if (sharedAttachment == null) {
                // The queue is empty, so the only thing left to do is clear the flag the caller
                // raised.
                AttDownloader.isServerClosing = false;
                return;
            }
            String firstTaskAttId = sharedAttachment.getAttId();
            attDownloader.removeTask(attId);
            if (attAdapter != null) {
                attAdapter.notifyDataSetChanged();
            }
            if (attId.equals(firstTaskAttId)) {// 两者相等则说明移除的是正在下载的任务
                onPauseDownload();// 将当前下载暂停
            }
            AttDownloader.isServerClosing = false;
        }
    }

    /**
     * 新开线程调用暂停下载
     * */
    private void onPauseDownload() {
        // The cancel call runs on a new thread rather than on the main thread that handled the
        // click.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (attDownloader != null)
                    attDownloader.onCancelDownlaod();
            }
        }).start();
    }

    /**
     * Starts at once only when the downloader queue is empty and no pause is under way. For
     * example, with task A downloading, clicking B sets B to WAIT_DOWNLOAD_STATE, stores that and
     * appends B to the queue behind A.
     */
    public void downloadAttFile(SharedAttachment attInfo) {
        // 检查当前是否有附件正在下载
        SharedAttachment currentAtt = attDownloader.getFirstDownloadTask();
        if (currentAtt == null && !AttDownloader.isServerClosing) {
            // 更新成下载中
            attInfo.setDownLoadState(DOWNLOADING_STATE);
            // The state is stored before the download starts, so a reload in the meantime shows
            // the row as downloading.
            updateAttDownloadState(attInfo);
            if (attAdapter != null) {
                attAdapter.notifyDataSetChanged();
            }
            startDownload(attInfo, this);
        } else {
            attInfo.setDownLoadState(WAIT_DOWNLOAD_STATE);
            changeDownloadState(attInfo);
            addTaskToDownload(attInfo);
        }
    }

    private void changeDownloadState(SharedAttachment attInfo) {
        attInfo.setDownLoadState(attInfo.getDownLoadState());
        updateAttDownloadState(attInfo);
        attAdapter.notifyDataSetChanged();
    }

    /**
     * Writes only the downloadState column of the record with this attId.
     */
    private void updateAttDownloadState(SharedAttachment attInfo) {
        ContentValues downloadState = new ContentValues();
        downloadState.put("downloadState", attInfo.getDownLoadState());
        db.updateAttInfo(attInfo.getAttId(), downloadState);
        db.close();
    }

    /**
     * Parses the stored server JSON into the task's server list before queueing it on the
     * singleton.
     */
    private void addTaskToDownload(SharedAttachment attInfo) {
        String serverInfo = attInfo.getServerInfoJson();
        attInfo.setServerList(attUtil.getAttInfoFromJson(serverInfo));
        attDownloader = AttDownloader.getInstance();
        attDownloader.addDownloadTask(attInfo);
    }

    /**
     * Queues first, then hands over the handler so the downloader can post progress and error
     * codes here, then starts with the given context.
     */
    public void startDownload(SharedAttachment attInfo, Context context) {
        addTaskToDownload(attInfo);
        attDownloader.setHandler(handler);
        attDownloader.startDownload(context);
    }

    private void updateItemView(SharedAttachment attInfo,
            AttViewHolder viewHolder) {
        // updateView runs on every row bind, so the choice between the list and the empty tip
        // follows each redraw.
        updateView();
        updateProgressBarView(attInfo, viewHolder);
        updateFileSizeView(attInfo, viewHolder);
        updateOperateView(attInfo, viewHolder);
    }

    private void updateProgressBarView(final SharedAttachment attInfo,
            AttViewHolder viewHolder) {
        // The row may not yet hold a saved path; in that case it is read from the database. If the
        // record is gone, the row keeps whatever progress it showed before.
        String savePath = attInfo.getSavedPath();
        if (TextUtils.isEmpty(savePath)) {
            SharedAttachment newInfo = db.getAttInfoById(attInfo.getAttId());
            if (newInfo == null) {
                return;
            }
            attInfo.setSavedPath(newInfo.getSavedPath());
        }
        long downloadSize = attUtil.getAttFileSize(attInfo.getSavedPath());
        attInfo.setDownloadSize(downloadSize);
        if (downloadSize > 0) {
            // Share of bytes on disk over the attachment size; for example, 512000 of 2048000
            // bytes gives 0.25, which rounds to 25%. A negative percent only arises from a
            // negative size, and it shows 0% without moving the bar.
            double persent = downloadSize / (double) attInfo.getAttSize();
            int downloadPercent = (int) Math.round((persent * 100));
            if (downloadPercent < 0) {
                viewHolder.progressText.setText("0%");
            } else {
                viewHolder.progressBar.setProgress(downloadPercent);
                viewHolder.progressText.setText(downloadPercent + "%");
            }
        } else {
            viewHolder.progressBar.setProgress(0);
            viewHolder.progressText.setText("0%");
        }
    }

    private void updateFileSizeView(SharedAttachment attInfo,
            AttViewHolder viewHolder) {
        String fileSize = attUtil.convertSizeToText(attInfo.getAttSize());
        viewHolder.fileSize.setText(fileSize);
    }

    /**
     * 更新下载或暂停或等待图标
     * */
    private void updateOperateView(final SharedAttachment attInfo,
            AttViewHolder viewHolder) {
        // Finished rows get no icon change here; they only re-check whether the list is empty.
        switch (attInfo.getDownLoadState()) {
        case DOWNLOADING_STATE:
            viewHolder.oprator.setBackgroundResource(R.drawable.att_pause);
            break;
        case UNDOWNLOAD_STATE:
            viewHolder.oprator.setBackgroundResource(R.drawable.att_begin);
            break;
        case WAIT_DOWNLOAD_STATE:
            viewHolder.oprator.setBackgroundResource(R.drawable.att_wait);
            break;
        case PAUSE_DOWNLOAD_STATE:
            viewHolder.oprator.setBackgroundResource(R.drawable.att_begin);
            break;
        case FINISHED_DOWNLOAD_STATE:
            updateView();
            break;
        default:
            break;
        }
    }

    /**
     * 如果文件列表为空，则显示空提示信息。
     */
    public void updateView() {
        // Only toggles visibility, and relies on noAttTips and attContent having been found in
        // initAttContentView.
        if (attList.size() < 1) { // 隐藏列表
            noAttTips.setVisibility(View.VISIBLE);
            attContent.setVisibility(View.GONE);
        } else { // 显示列表
            noAttTips.setVisibility(View.GONE);
            attContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the Timer's own thread every 1000 ms after a 500 ms delay. It only reads the
     * downloader's static flags, clears isNeedFresh and posts messages, leaving all view work to
     * the handler.
     */
    private void startProgressTimer() {
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (AttDownloader.isDownloading) {
                    handler.sendEmptyMessage(UPDATE_PROGRESS);
                }
                if (AttDownloader.isNeedFresh) {
                    // Cleared before posting, so one refresh request leads to one reload.
                    AttDownloader.isNeedFresh = false;
                    handler.sendEmptyMessage(UPDATE_DATA);
                }
            }
        }, 500, 1000);
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * 展示列表的信息
     * */
    public void showList() {
        for (int i = 0; i < attList.size(); i++) {
            LogUtil.d(LogUtil.LOG_TAG,
                    i + ":" + attList.get(i).getAttTitle() + ", download state is :"
                            + attList.get(i).getDownLoadState());
        }
        LogUtil.d(LogUtil.LOG_TAG, "show download list in AttListAct.");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.att_back_btn:
            // Cancelled here as well as in onStop; cancelProgressTimer does nothing once the timer
            // is already null.
            cancelProgressTimer();
            finish();
            break;
        default:
            break;
        }
    }

    private void showDeleteDialog() {
        customDialog = new CustomDialog(this, getResources().getString(
                R.string.delete_tips));
        customDialog.setListener(this);
        customDialog.show();
    }

    /**
     * Pauses and dequeues first, so a running download stops before its record is deleted. Then
     * UPDATE_DATA reloads the list through the handler.
     */
    @Override
    public void okCallBack() {
        if (currentDeleteAttId != null
                && !TextUtils.isEmpty(currentDeleteAttId)) {
            pauseDownload(currentDeleteAttId);
            db.deleteAttInfo(currentDeleteAttId);
            db.close();
            handler.sendEmptyMessage(UPDATE_DATA);
        }
    }

    @Override
    public void cancelCallBack() {
        customDialog.dismiss();
    }
}
