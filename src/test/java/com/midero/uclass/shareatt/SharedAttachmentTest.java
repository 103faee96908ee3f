/*
 * Robolectric tests that drive shared-attachment downloads through the UclassPlugin bridge against
 * the local servers an AppHost provides. start() empties the process-wide AttDownloader queue,
 * registers free storage, logs in, and writes a resource index plus the remote files. servers()
 * asks res_Down for a resource's server list, and download() passes that list to
 * downloadSharedAtt. row() and waitForState() follow the download through its database row, where
 * state 5 is what a finished download reaches. downloadsCounted() reads the server's down_numb
 * back through res_Search. The list activities are then built from the intents the app started and
 * worked through their row views and confirmation dialogs.
 */
package com.midero.uclass.shareatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Shared attachments: downloadSharedAtt through the bridge, the download queue and the downloaded list. */
@RunWith(RobolectricTestRunner.class)
public class SharedAttachmentTest {
	/**
	 * A fresh host per test, created in start() and stopped in stop(), so no activity or server
	 * outlives its test.
	 */
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
		// the downloader is one per process: drop what an earlier test left queued
		for (AttDownloader d = AttDownloader.getInstance(); d.getFirstDownloadTask() != null; ) {
			// The loop ends only once getFirstDownloadTask returns null, so each removeTask of
			// that task's id has to take it off the queue.
			d.removeTask(d.getFirstDownloadTask().getAttId());
		}
		// free space on the storage (the downloader checks it before fetching)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Logs in as u1; the last argument is the flag that ErrorTopicsTest's login passes as
		// offline.
		app.exec("UclassPlugin", "storeUserId", "u1", "acc", "tgc", "priv", "org", true);
		// one resource on each kind of device: FTP, object store, attachment server
		FileUtils.writeStringToFile(new File(app.servers.dataDir, "resources.json"), String.format("[%s,%s,%s,%s]",
				resource("a-ftp", "books", "/shared/a.txt"), resource("a-oss", "answers", "/shared/b.txt"),
				resource("a-att", "attach", "c.txt"), resource("a-gone", "books", "/shared/none.txt")), "UTF-8");
		// Remote files sit where each device's relative URL points: FTP under ftp/, the object
		// store under oss/uclass/, the attachment server under attach/. a-gone's /shared/none.txt
		// is never written.
		FileUtils.writeStringToFile(new File(app.servers.dataDir, "ftp/shared/a.txt"), "ftp file", "UTF-8");
		FileUtils.writeStringToFile(new File(app.servers.dataDir, "oss/uclass/shared/b.txt"), "object file", "UTF-8");
		FileUtils.writeStringToFile(new File(app.servers.dataDir, "attach/c.txt"), "attached file", "UTF-8");
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Every resource shares res_type 20 and chapter chS, the filter downloadsCounted sends to
	 * res_Search, and starts with down_numb 0, so one finished download should read back as 1.
	 */
	private static String resource(String id, String device, String url) {
		return "{\"resource_id\":\"" + id + "\",\"res_type\":\"20\",\"chapter_id\":\"chS\",\"down_numb\":\"0\","
				+ "\"devices\":[{\"device\":\"" + device + "\",\"relativeURL\":\"" + url + "\"}]}";
	}

	/** The servers res_Down gives for the resource, as the page hands them on. */
	private String servers(String id) throws Exception {
		// Only the attachment id is set, since that is all this lookup needs; the result array is
		// returned as text, in the form downloadSharedAtt takes it.
		SharedAttachment att = new SharedAttachment();
		att.setAttId(id);
		return new JSONObject(new HttpUtils(app.activity).getServerInfoJson(att, new PrefereStore(app.activity)))
				.getJSONObject("body").getJSONObject("content").getJSONArray("result").toString();
	}

	/** The page's downloadSharedAtt. */
	private void download(String id, String servers) throws Exception {
		// The title is given as id + ".txt", which is the name the downloaded list shows; the
		// remaining arguments are the same for every call.
		app.exec("UclassPlugin", "downloadSharedAtt", id, id + ".txt", 10, "Teacher", "2024-05-01", servers);
	}

	private void download(String id) throws Exception {
		download(id, servers(id));
	}

	/**
	 * Each read opens and closes its own DbHelper; the result is null once the row is deleted or
	 * was never written.
	 */
	private SharedAttachment row(String id) {
		DbHelper db = new DbHelper(app.activity);
		SharedAttachment att = db.getAttInfoById(id);
		db.close();
		return att;
	}

	private void waitForState(String id, int state) throws Exception {
		// Polls for up to 500 rounds of 20 ms, about 10 s; the closing assertEquals reports the
		// last state seen if that time runs out.
		for (int i = 0; i < 500 && (row(id) == null || row(id).getDownLoadState() != state); i++) {
			app.results("-", 0);
			Thread.sleep(20);
		}
		assertEquals(state, row(id).getDownLoadState());
	}

	/**
	 * Retries for up to 100 rounds of 20 ms, because the server's count may change after the row
	 * is already finished; it returns the last count, so the caller's assertion shows the real
	 * value.
	 */
	private int downloadsCounted(String id, int expected) throws Exception {
		int n = downloadsCounted(id);
		for (int i = 0; i < 100 && n != expected; i++) {
			Thread.sleep(20);
			n = downloadsCounted(id);
		}
		return n;
	}

	/**
	 * Returns -1 when the resource is not among the hits; a row size of 9 covers all four
	 * resources in the index.
	 */
	private int downloadsCounted(String id) throws Exception {
		Map<Object, Object> p = new HashMap<Object, Object>();
		p.put("chapter_id", "chS");
		p.put("res_type", "20");
		p.put("_APP_P_ROW_SIZE", 9);
		String answer = new HttpUtils(app.activity).getResJsonFromServer(p, "res_Search");
		org.json.JSONArray hits = new JSONObject(answer).getJSONObject("body").getJSONObject("content").getJSONArray("_APP_RESULT_LIST");
		for (int i = 0; i < hits.length(); i++) {
			if (hits.getJSONObject(i).getString("resource_id").equals(id)) {
				return hits.getJSONObject(i).getInt("down_numb");
			}
		}
		return -1;
	}

	private static String toast() {
		// The toast carries a custom view, so its text is read from toast_msg inside that view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
	}

	/** The next activity the app started for action (others, like the lock's admin request, passed over). */
	private Intent started(String action) {
		Intent intent;
		// Every started intent read here is consumed, including those with other actions, so a
		// later call only sees intents started after the one returned; null means none matched.
		do {
			intent = shadowOf(app.activity).getNextStartedActivity();
		} while (intent != null && !action.equals(intent.getAction()));
		return intent;
	}

	private <T extends Activity> T open(Class<T> type) {
		// Checks that the manifest resolves the action to the expected class before building that
		// activity from the same intent.
		Intent intent = started(type == AttListAct.class ? "com.midero.uclass.ShowAttList" : "com.midero.uclass.ShowAttDownloadedList");
		assertEquals(type.getName(), app.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static View rowView(Activity act, int position) {
		ListView list = (ListView) act.findViewById(R.id.att_list);
		// Builds a new view for the position from the adapter, so clicks go through the listeners
		// the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}

	private static void confirm() {
		// Clicks OK on the most recent dialog, which is the confirmation the delete buttons open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * For each device type: the download list opens, the row reaches 5, the saved file holds the
	 * remote text, and down_numb goes from 0 to 1. A repeat download then only shows
	 * att_downloaded.
	 */
	@Test
	public void downloadsFromEachDeviceTypeAndReportsIt() throws Exception {
		String[] ids = {"a-ftp", "a-oss", "a-att"};
		String[] texts = {"ftp file", "object file", "attached file"};
		for (int i = 0; i < ids.length; i++) {
			download(ids[i]);
			assertNotNull(started("com.midero.uclass.ShowAttList"));
			waitForState(ids[i], 5);
			assertEquals(texts[i], FileUtils.readFileToString(new File(row(ids[i]).getSavedPath()), "UTF-8"));
			// Waits for a count of 1 here, because the server may count the download after the row
			// already shows 5.
			assertEquals(1, downloadsCounted(ids[i], 1));
		}
		// already there: a toast, no list, nothing fetched again
		download("a-ftp");
		assertEquals(app.activity.getString(R.string.att_downloaded), toast());
		assertNull(started("com.midero.uclass.ShowAttList"));
		// The single-read form is enough here: the count must still be the 1 left by the first
		// download.
		assertEquals(1, downloadsCounted("a-ftp"));
	}

	/**
	 * A finished download opens as a text/plain VIEW intent on its saved path, and its delete
	 * button removes the file and the row and shows no_att_tips.
	 */
	@Test
	public void downloadedListOpensAndDeletesWithTheFile() throws Exception {
		download("a-ftp");
		waitForState("a-ftp", 5);
		File file = new File(row("a-ftp").getSavedPath());
		app.exec("UclassPlugin", "showSharedDownloadedAttList");
		AttDownloadedListAct list = open(AttDownloadedListAct.class);
		View item = rowView(list, 0);
		assertEquals("a-ftp.txt", ((TextView) item.findViewById(R.id.file_name)).getText().toString());
		item.findViewById(R.id.oprator).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());
		item.findViewById(R.id.delete).performClick();
		confirm();
		assertFalse(file.exists());
		assertNull(row("a-ftp"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_att_tips).getVisibility());
	}

	/**
	 * Also covers the unreachable case: a-gone never finishes, and only its delete button takes it
	 * out of the queue.
	 */
	@Test
	public void queueWaitsAndAnUnreachableFileStaysUntilDeleted() throws Exception {
		// the first stays queued while the looper has not run, so the second waits
		String ftp = servers("a-ftp"), oss = servers("a-oss");
		download("a-ftp", ftp);
		download("a-oss", oss);
		// The second request gets download_busy while the first is still queued, and its row is
		// left in WAIT_DOWNLOAD_STATE.
		assertEquals(app.activity.getString(R.string.download_busy), toast());
		assertEquals(AttListAct.WAIT_DOWNLOAD_STATE, row("a-oss").getDownLoadState());
		Thread.sleep(2000); // the main thread busy: the check thread asks more than once for the next task
		waitForState("a-ftp", 5);
		waitForState("a-oss", 5);
		// a resource whose file is gone: connecting fails, it stays unfinished in the list
		download("a-gone");
		// Connecting to a missing file leaves the row at 0, and down_numb stays 0 because nothing
		// was delivered.
		waitForState("a-gone", 0);
		assertEquals(0, downloadsCounted("a-gone"));
		// Consumes one ShowAttList start, so open() builds the list from a later one.
		started("com.midero.uclass.ShowAttList");
		AttListAct list = open(AttListAct.class);
		ListView view = (ListView) list.findViewById(R.id.att_list);
		// Only a-gone is left in the queue list; the two finished downloads are not counted.
		assertEquals(1, view.getAdapter().getCount());
		View item = rowView(list, 0);
		// Nothing of a-gone was fetched, so its progress reads 0%.
		assertEquals("0%", ((TextView) item.findViewById(R.id.progress_text)).getText().toString());
		item.findViewById(R.id.delete_task).performClick();
		confirm();
		assertNull(row("a-gone"));
		app.results("-", 0);
		assertEquals(0, view.getAdapter().getCount());
	}

	/**
	 * With 0 free and available blocks, each device type ends at state 0 with the
	 * sd_not_enough_to_save_draft toast and no saved file. The toast is reset each round so it
	 * must come from that round.
	 */
	@Test
	public void aFullStorageLeavesTheDownloadUnfinished() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		for (String id : new String[] {"a-ftp", "a-oss", "a-att"}) {
			ShadowToast.reset();
			download(id);
			waitForState(id, 0);
			app.results("-", 0);
			assertEquals(app.activity.getString(R.string.sd_not_enough_to_save_draft), ShadowToast.getTextOfLatestToast());
			assertFalse(new File(row(id).getSavedPath()).exists());
		}
	}

	@Test
	public void zhenjiangTitleWithoutASuffixDownloads() throws Exception {
		String edition = UclassConfig.EDITION_MODE;
		UclassConfig.EDITION_MODE = "zhenjiang";
		try {
			app.exec("UclassPlugin", "downloadSharedAtt", "a-att", "notes", 10, "Teacher", "2024-05-01", servers("a-att"));
			waitForState("a-att", 5);
		} finally {
			UclassConfig.EDITION_MODE = edition;
		}
		assertEquals("attached file", FileUtils.readFileToString(new File(row("a-att").getSavedPath()), "UTF-8"));
	}

	@Test
	public void pausedDownloadShowsItsProgressAndResumes() throws Exception {
		// 60 << 20 is 62,914,560 bytes, enough for the download to still be running when paused.
		// The i % 251 pattern does not repeat on power-of-two boundaries, so a resume from the
		// wrong offset fails contentEquals.
		byte[] big = new byte[60 << 20];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i % 251);
		}
		File remote = new File(app.servers.dataDir, "ftp/shared/a.txt");
		FileUtils.writeByteArrayToFile(remote, big);
		// The list is open before the download starts, as a user watching it would have it.
		ActivityController<AttListAct> shown = Robolectric.buildActivity(AttListAct.class, new Intent("com.midero.uclass.ShowAttList")).setup();
		AttListAct list = shown.get();
		download("a-ftp");
		// The partial file is looked for as a.txt, the remote file's name, under SHARED_ATT.
		File local = new File(LocalFileUtils.SHARED_ATT, "a.txt");
		// Waits up to 2000 rounds of 2 ms for the first bytes to land.
		for (int i = 0; i < 2000 && local.length() == 0; i++) {
			app.results("-", 0);
			Thread.sleep(2);
		}
		shown.pause().resume(); // back to the list: it reloads the queue
		View item = rowView(list, 0);
		item.findViewById(R.id.oprator).performClick(); // pause
		// Pausing takes the task off the downloader's queue at once.
		assertNull(AttDownloader.getInstance().getFirstDownloadTask());
		waitForState("a-ftp", 0);
		for (int i = 0; i < 500 && (AttDownloader.isServerClosing || AttDownloader.isDownloading); i++) {
			Thread.sleep(10); // the cancelling thread is done
		}
		long part = local.length();
		// The part must be non-empty and short of the whole, or the resume below proves nothing.
		assertTrue(part > 0 && part < big.length);
		item = rowView(list, 0);
		// Progress is rounded to a whole percent of the total: for example, 31,457,280 of
		// 62,914,560 bytes shows 50%.
		assertEquals(Math.round(part * 100.0 / big.length) + "%", ((TextView) item.findViewById(R.id.progress_text)).getText().toString());
		item.findViewById(R.id.oprator).performClick(); // start again: resumes from the part
		// A second click moves the row straight to DOWNLOADING_STATE, before any further bytes
		// arrive.
		assertEquals(AttListAct.DOWNLOADING_STATE, row("a-ftp").getDownLoadState());
		waitForState("a-ftp", 5);
		assertTrue(FileUtils.contentEquals(remote, local));
	}
}
