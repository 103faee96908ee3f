/*
 * Downloads a shared resource file into the local shared-attachment folder from the first usable
 * server in a list. syncResDownload calls connectToServer, which builds a FileDownloadTask and a
 * target File for each server in turn. It checks free storage against the remote size and stops at
 * the first server whose task returns a response, and the download then writes to
 * downloadTargetFile. getDownloadTargetFile returns the file of the last task built.
 */
package com.radaee.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.aliyun.oss.FileDownloadTask;
import com.midero.uclass.R;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 * 向服务器下载同步课件类
 */
public class SyncResDownloader
{
	private FileDownloadTask fileDownloadTask;
	private File downloadTargetFile;
	private Context mContext;

	public SyncResDownloader(Context mContext)
	{
		this.mContext = mContext;
	}

	/**
	 * Returns true only when a server answered and downloadFile threw none of the three caught
	 * exceptions; each caught failure is logged and yields false.
	 */
	public boolean syncResDownload(List<ServerInfo> serverList)
	{
		boolean connectState = false;
		if (connectToServer(serverList))
		{
			try
			{
				fileDownloadTask.downloadFile(null, downloadTargetFile);
				connectState = true;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return connectState;
	}

	/**
	 * 连接服务器
	 * 
	 * @param serverList
	 * @return
	 */
	private boolean connectToServer(List<ServerInfo> serverList)
	{
		// 依次初始化服务器列表中的服务器并检查存储空间
		for (ServerInfo server : serverList)
		{
			// Each pass replaces fileDownloadTask and downloadTargetFile, so the first server in
			// the list that answers is used to download.
			initDownloadTask(server);
			long attSize = getFileSize();
			// A storage shortage ends the whole search rather than moving to the next server. A
			// failed size lookup yields 0, which passes this check.
			if (LocalFileUtils.getSdFreeByteSize() < attSize)
			{
				// A toast needs a looper's thread; this runs on the download thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, R.string.sd_not_enough_to_save_draft, Toast.LENGTH_LONG).show();
					}
				});
				return false;
			}
			if (connectServer())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取文件大小
	 */
	private long getFileSize()
	{
		long size = 0;
		try
		{
			size = fileDownloadTask.getRemoteFileSize();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return size;
	}

	public File getDownloadTargetFile()
	{
		return downloadTargetFile;
	}
	
	private String getFileObjKey(ServerInfo server)
	{
		String fileObjKey = server.downloadUrl;
		// Drops one leading slash so the key is relative: "/a/b.pdf" becomes "a/b.pdf".
		if (fileObjKey != null && fileObjKey.startsWith("/"))
		{
			fileObjKey = fileObjKey.substring(1);
		}
		return fileObjKey;
	}

	/**
	 * 初始化文件下载
	 * 
	 * @param server
	 */
	private void initDownloadTask(ServerInfo server)
	{
		String fileObjKey = getFileObjKey(server);
		createDownloadTargetFile(fileObjKey);
		fileDownloadTask = new FileDownloadTask(server.httpUrl, fileObjKey,
				server.ftpUser, server.ftpPWD);
		if (server.ftpHost != null)
		{
			String[] split = server.ftpHost.split("//");
			FileDownloadTask.OSS_PROTOCOL = split[0] + "//";
			FileDownloadTask.OSS_HOST = split[1];
		}
	}

	private void createDownloadTargetFile(String fileObjKey)
	{
		// Keeps only the last path segment: "a/b/c.pdf" is saved as c.pdf under SHARED_ATT, so
		// same-named files from different folders share one path.
		String fileName = fileObjKey.substring(fileObjKey.lastIndexOf('/') + 1);
		String path = LocalFileUtils.SHARED_ATT + "/" + fileName;
		downloadTargetFile = new File(path);
	}

	private boolean connectServer()
	{
		// A server counts as connected whenever the task yields a non-null response.
		if (fileDownloadTask.getResponse() != null)
		{
			return true;
		}
		return false;
	}
}
