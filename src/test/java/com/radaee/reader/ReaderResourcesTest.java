/*
 * Robolectric tests of the reader's chapter resources. start signs r1 in, shelves rb1 and rewrites
 * the served resources.json so that chapter l11, the chapter of page 1, lists seventeen resources:
 * c1 a board, c2 to c16 PDFs, and c17 of type 30, shown on the school tab. Each test opens the
 * reader and waits until the background resource lists for l11 are loaded. It then drives the
 * resources popup and its preview and delete dialogs, the sync dialog that uploads a chapter
 * package to the object store and fetches it for another user, or the statistics counted on button
 * clicks. Static state in ResPopWindowUtils is reset per test, and free space is faked with
 * ShadowStatFs.
 */
package com.radaee.reader;

import static com.radaee.reader.ReaderBooks.await;
import static com.radaee.reader.ReaderBooks.click;
import static com.radaee.reader.ReaderBooks.open;
import static com.radaee.reader.ReaderBooks.popup;
import static com.radaee.reader.ReaderBooks.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.blackbord.BlackBordActivity;
import com.midero.uclass.db.DbHelper;
import com.midero.uclass.shareatt.SharedAttachment;
import com.midero.uclass.statistics.ActionItem;
import com.midero.uclass.statistics.ActionKey;
import com.midero.uclass.statistics.StatisticUtils;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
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

/** The reader's chapter resources: the resources popup, the preview, resource sync, statistics items. */
@RunWith(RobolectricTestRunner.class)
public class ReaderResourcesTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
		Books.signIn(app, "r1");
		ReaderBooks.shelve(app, "rb1");
		// Lesson 1.1 (the chapter of page 1): 16 common resources (the first a board), one school resource
		File data = app.servers.dataDir;
		// The first entry of the existing file is a template, so every other field a resource
		// needs is kept; each copy changes only id, title, chapter, type, format and device path.
		JSONObject given = new JSONArray(FileUtils.readFileToString(new File(data, "resources.json"), "UTF-8")).getJSONObject(0);
		JSONArray list = new JSONArray();
		for (int i = 1; i <= 17; i++) {
			// Resource 1 is a .dbb board and the rest are PDFs, e.g. i = 2 gives
			// /resources/c2.pdf.
			String url = "/resources/c" + i + (i == 1 ? ".dbb" : ".pdf");
			list.put(new JSONObject(given.toString()).put("resource_id", "c" + i).put("title", "Res " + i).put("chapter_id", "l11")
					.put("res_type", i == 17 ? "30" : "20").put("format_name", i == 1 ? "dbb" : "pdf")
					.put("devices", new JSONArray().put(new JSONObject().put("device", "books").put("relativeURL", url))));
		}
		FileUtils.write(new File(data, "resources.json"), list.toString(), "UTF-8");
		// Only c1 and c2 are written here; the sync test adds c3 itself.
		new File(data, "ftp/resources").mkdirs();
		ZipOutputStream board = new ZipOutputStream(new FileOutputStream(new File(data, "ftp/resources/c1.dbb")));
		board.putNextEntry(new ZipEntry("board.xml"));
		// A board of two pages named P1 and P2, which the board test pages through.
		board.write("<ROOT><black name=\"P1\"><page/></black><black name=\"P2\"><page/></black></ROOT>".getBytes("UTF-8"));
		board.close();
		FileUtils.write(new File(data, "ftp/resources/c2.pdf"), "%PDF-1.4 resource", "UTF-8");
		// The current chapter is static and outlives a test, so it is cleared for
		// openWithResources to wait on a fresh load.
		ResPopWindowUtils.currentChapterId = null;
		// 100000 blocks with 50000 free and available leave room for the downloads; the sync test
		// drops both to 0 to run out of space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000); // free space
	}

	@After
	public void stop() {
		app.stop();
	}

	/** The reader with its chapter's resource lists loaded and its resources popup open. */
	private static PDFReaderAct openWithResources(ActivityController<PDFReaderAct> reader) throws Exception {
		PDFReaderAct act = reader.get();
		// Waits for both the chapter to be l11 and isInitResList to be false, so the popup opens
		// on the loaded lists.
		await(() -> "l11".equals(ResPopWindowUtils.currentChapterId) && !ResPopWindowUtils.isInitResList);
		click(act, R.id.resource_list_btn);
		return act;
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount();
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row view from the adapter, so clicks land on a new view bound to item i,
		// not on one shown on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static String title(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.res_title)).getText().toString();
	}

	private static boolean toastIs(String text) {
		// A missing latest toast counts as no match instead of failing inside toast().
		return ShadowToast.getLatestToast() != null && text.equals(toast());
	}

	@Test
	public void resourcesPopupTabsPreviewDownloadOpenAndDelete() throws Exception {
		PDFReaderAct act = openWithResources(open(app, "rb1"));
		View pop = popup();
		ListView list = (ListView) pop.findViewById(R.id.resource_list);
		// Fifteen rows a page: the sixteen common resources fill one page plus one row, so the
		// next page holds Res 16 alone.
		assertEquals(15, count(list)); // the common tab, nothing downloaded yet
		pop.findViewById(R.id.next_page).performClick();
		// Waited on, as the count changes only after the main looper has run.
		await(() -> count(list) == 1);
		assertEquals("Res 16", title(list, 0));
		pop.findViewById(R.id.pre_page).performClick();
		await(() -> count(list) == 15);
		pop.findViewById(R.id.school_resource_text).performClick();
		assertEquals("Res 17", title(list, 0));
		pop.findViewById(R.id.common_resource_text).performClick();
		// Row 1 is Res 2, the first PDF; its preview dialog offers the download.
		row(list, 1).findViewById(R.id.res_preview).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertEquals("Res 2", ((TextView) preview.findViewById(R.id.res_name)).getText().toString());
		preview.findViewById(R.id.btn_download).performClick();
		await(() -> toastIs("Res 2" + act.getString(R.string.added_into_download_list)));
		DbHelper db = new DbHelper(act);
		await(() -> db.getDownloadedResCount("l11") == 1);
		// Row 0 is the board c1, downloaded straight from its row.
		row(list, 0).findViewById(R.id.add_download_layout).performClick(); // the board
		await(() -> db.getDownloadedResCount("l11") == 2);
		// Res 2 is previewed again: its creator comes from the template's fields, and since it is
		// downloaded, the download button only gives res_downloaded_tip.
		row(list, 1).findViewById(R.id.res_preview).performClick();
		preview = ShadowDialog.getLatestDialog();
		assertEquals("Teacher One", ((TextView) preview.findViewById(R.id.res_creator)).getText().toString());
		preview.findViewById(R.id.btn_download).performClick();
		assertEquals(act.getString(R.string.res_downloaded_tip), toast());
		pop.findViewById(R.id.downloaded_text).performClick();
		assertEquals(2, count(list));
		// The downloaded tab's order is not fixed, so the board's row is found by its title.
		int board = "Res 1".equals(title(list, 0)) ? 0 : 1;
		row(list, board).findViewById(R.id.res_preview).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(BlackBordActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(new File(intent.getStringExtra("blackBordPath")).isFile());
		// left on its page 2 and closed, the board opens again on its first page
		BlackBordActivity bord = Robolectric.buildActivity(BlackBordActivity.class, intent).setup().get();
		bord.findViewById(R.id.nextPage).performClick();
		bord.finish();
		row(list, board).findViewById(R.id.res_preview).performClick();
		bord = Robolectric.buildActivity(BlackBordActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertEquals("P1", ((TextView) bord.findViewById(R.id.title)).getText().toString());
		// Select all, delete and confirm empties the downloaded list for l11 and shows the empty
		// tip.
		pop.findViewById(R.id.select_all_checkbox).performClick();
		pop.findViewById(R.id.delete_res).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(0, db.getDownloadedResCount("l11"));
		assertEquals(View.VISIBLE, pop.findViewById(R.id.downloaded_empty_tip).getVisibility());
		// Uncaught exceptions from any thread are stored in crash while the page turn reloads
		// lists in the background; the 200 ms sleep gives late threads time to fail before the
		// handler is removed.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		pop.findViewById(R.id.select_all_checkbox).performClick();
		ReaderBooks.next(act); // Lesson 1.2: its lists load in the background and clear the box
		await(() -> !ResPopWindowUtils.selectCheckBox.isChecked());
		Thread.sleep(200);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(null, crash[0]);
	}

	@Test
	public void theDownloadedTabOpensOnItsFirstPage() throws Exception {
		DbHelper db = new DbHelper(app.activity);
		// Sixteen records of l11 in state 4 go straight into the database, without files, to make
		// two pages.
		for (int i = 1; i <= 16; i++) { // two pages of downloaded resources
			SharedAttachment att = new SharedAttachment();
			att.setAttId("d" + i);
			att.setFormat_name("pdf");
			att.setChapter_id("l11");
			att.setDownLoadState(4);
			db.saveAttInfo(att);
		}
		openWithResources(open(app, "rb1"));
		View pop = popup();
		ListView list = (ListView) pop.findViewById(R.id.resource_list);
		// Runs twice: after leaving for the common tab and coming back, the downloaded tab must
		// start again on its first page with 15 rows, not on the second page's single row.
		for (int i = 0; i < 2; i++) {
			pop.findViewById(R.id.downloaded_text).performClick();
			assertEquals(15, count(list));
			pop.findViewById(R.id.next_page).performClick();
			ReaderBooks.idle();
			assertEquals(1, count(list));
			pop.findViewById(R.id.common_resource_text).performClick();
		}
	}

	@Test
	public void chapterResourcesSyncFromOneUserToAnother() throws Exception {
		// 6 << 20 is 6291456 bytes, above the 5 MiB the comment names.
		byte[] big = new byte[6 << 20]; // over 5 MiB: the package goes up in parts
		// Seed 7 makes the content repeatable, and random bytes barely compress, so the uploaded
		// package stays larger than the file.
		new Random(7).nextBytes(big);
		FileUtils.writeByteArrayToFile(new File(app.servers.dataDir, "ftp/resources/c3.pdf"), big);
		ActivityController<PDFReaderAct> reader = ReaderBooks.open(app, "rb1");
		PDFReaderAct act = openWithResources(reader);
		ListView list = (ListView) popup().findViewById(R.id.resource_list);
		// Row 2 is Res 3, the large PDF.
		row(list, 2).findViewById(R.id.add_download_layout).performClick();
		await(() -> new DbHelper(act).getDownloadedResCount("l11") == 1);
		Dialog sync = syncDialog();
		assertEquals(1, count((ListView) sync.findViewById(R.id.right_catalog)));
		sync.findViewById(R.id.sync_download_btn).performClick(); // nothing from others yet
		await(() -> toastIs("本章节没有同步资源！"));
		sync.findViewById(R.id.sync_upload_btn).performClick();
		await(() -> toastIs(act.getString(R.string.sync_upload_finished)));
		// Uploads land in the store's bucket under sync/<chapter>, here sync/l11.
		File[] packages = new File(app.servers.dataDir, "oss/uclass/sync/l11").listFiles();
		assertEquals(1, packages.length);
		// The package holds the whole resource, so it must be larger than its 6 MiB content.
		assertTrue(packages[0].length() > big.length);
		// Toasts are reset so the next wait cannot match the first upload's finished toast.
		ShadowToast.reset();
		sync.findViewById(R.id.sync_upload_btn).performClick(); // a newer package, listed first
		await(() -> toastIs(act.getString(R.string.sync_upload_finished)));
		// packages was listed before the second upload, so this deletes the older package and the
		// download below must use the newer one.
		assertTrue(packages[0].delete()); // the older one can no longer be fetched
		// The first reader is torn down before another user opens the book.
		reader.pause().stop().destroy();
		FileUtils.deleteDirectory(new File(LocalFileUtils.SHARED_ATT)); // another device: the uploader's files are not there

		// r2 then shelves the same book, and the chapter id is cleared so openWithResources waits
		// for r2's own load.
		Books.signIn(app, "r2");
		ReaderBooks.shelve(app, "rb1");
		ResPopWindowUtils.currentChapterId = null;
		PDFReaderAct other = openWithResources(ReaderBooks.open(app, "rb1"));
		sync = syncDialog();
		// With nothing downloaded by r2, the upload is refused with no_sync_res.
		sync.findViewById(R.id.sync_upload_btn).performClick();
		assertEquals(other.getString(R.string.no_sync_res), toast());
		// With 0 free blocks the download must show the storage toast and clear isSyncDownloading,
		// so the retry below is accepted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0); // no room: said, and tried again later
		sync.findViewById(R.id.sync_download_btn).performClick();
		await(() -> ShadowToast.showedToast(other.getString(R.string.sd_not_enough_to_save_draft)) && !SyncResUtils.isSyncDownloading);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		sync.findViewById(R.id.sync_download_btn).performClick();
		await(() -> toastIs(other.getString(R.string.sync_download_finished)));
		// Closing and reopening the dialog shows the catalog as it stands after the sync.
		sync.findViewById(R.id.close_btn).performClick();
		ListView names = (ListView) syncDialog().findViewById(R.id.right_catalog);
		assertEquals(1, count(names));
		assertEquals("Res 3", ((TextView) names.getAdapter().getView(0, null, names).findViewById(R.id.res_name)).getText().toString());
		// Reads page 1, up to 15 items, of l11 for r2; the saved file must equal the uploaded
		// bytes.
		SharedAttachment got = new DbHelper(other).getAttInfoListByChapterId("l11", 1, 15).get(0);
		assertArrayEquals(big, FileUtils.readFileToByteArray(new File(got.getSavedPath())));
		ReaderBooks.next(other); // the first page change: Lesson 1.2, nothing downloaded there
		await(() -> "l12".equals(ResPopWindowUtils.currentChapterId) && !ResPopWindowUtils.isInitResList);
		// On l12, with nothing downloaded, the catalog is empty and its tip shows
		// no_download_tip_one.
		TextView tip = (TextView) syncDialog().findViewById(R.id.right_empty_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(other.getString(R.string.no_download_tip_one), tip.getText().toString());
	}

	private static Dialog syncDialog() {
		// Opens the sync dialog from the resources popup, which must be the latest popup shown.
		popup().findViewById(R.id.sync_res).performClick();
		ReaderBooks.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void readerButtonsAddTheirItemsToTheSessionsActionList() throws Exception {
		PDFReaderAct act = open(app, "rb1").get();
		// select_text is clicked twice so that its count reaches two; every other button is
		// clicked once.
		for (int id : new int[] {R.id.show_chapter, R.id.graffiti, R.id.exit_graffi, R.id.select_text, R.id.select_text,
				R.id.add_bookmark, R.id.notes_edit, R.id.resource_list_btn}) {
			click(act, id);
		}
		// actionItemList is static and keyed by action; each click raises its item's click count.
		Map<String, ActionItem> items = StatisticUtils.actionItemList;
		assertTrue(items.containsKey(ActionKey.USER_LOGIN)); // the list sign-in began
		assertEquals(2, items.get(ActionKey.SELECT_TEXT_BUTTON).getClickTimes());
		for (String key : new String[] {ActionKey.CHAPTER_MENU, ActionKey.GRAFFITI_BUTTON, ActionKey.ADD_BOOKMARK_BUTTON,
				ActionKey.NOTES_BUTTON, ActionKey.RESOURCE_BUTTON}) {
			// The key is the assertion message, so a failure names the action.
			assertEquals(key, 1, items.get(key).getClickTimes());
		}
	}
}
