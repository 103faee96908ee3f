/*
 * Exercises the account, download and shelf actions of UclassPlugin through the bridge of a
 * running host. The tests check the effects in preferences, in the file system, in the FTP and
 * object-store folders under app.servers.dataDir, and in broadcasts. call() keeps only the message
 * of the last callback an action produced. The refresh timers of HomeworkService and LoginService
 * are static, so each test stops them before and after it and reads their private mTimer fields to
 * see whether a session was started.
 */
package com.midero.uclass.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.midero.uclass.AppHost;
import com.midero.uclass.LoginService;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.homework.HomeworkService;
import com.midero.uclass.statistics.StatisticUtils;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.LocalFileUtils;
import com.radaee.reader.PDFReaderAct;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, book downloads, the shelf and page data, through UclassPlugin on the running app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		HomeworkService.stopRefreshData(); // timers other tests of this JVM may have left running
		LoginService.stopRefreshData();
		app = new AppHost();
	}

	@After
	public void stop() {
		// Stopped again so that timers started by an online sign-in do not outlive this test into
		// the next one.
		HomeworkService.stopRefreshData();
		LoginService.stopRefreshData();
		app.stop();
	}

	private String call(String action, Object... args) throws Exception {
		List<String> calls = app.exec("UclassPlugin", action, args);
		// One action can produce several callbacks; the last one carries the outcome, and an
		// action that answered nothing gives null.
		return calls.isEmpty() ? null : Books.message(calls.get(calls.size() - 1));
	}

	private static Object timer(Class<?> service) throws Exception {
		Field f = service.getDeclaredField("mTimer");
		f.setAccessible(true);
		// Reads a static field, hence the null receiver; a null timer means the service was never
		// started or has been stopped.
		return f.get(null);
	}

	@Test
	public void signInStoresTheAccountAndOnlyOnlineStartsTheSession() throws Exception {
		Books.signIn(app, "u1");
		PrefereStore ps = new PrefereStore(app.activity);
		assertEquals("u1", ps.getUserId());
		assertEquals("account-u1", ps.getUserAccount());
		assertEquals("org-1", ps.getOrgId());
		assertTrue(new File(LocalFileUtils.CATEGORY_BOOK).isDirectory());
		assertTrue(LocalFileUtils.CATEGORY_BOOK.contains("/u1/"));
		assertTrue(new File(LocalFileUtils.ERROR_TOPICS_PATH, "info.json").length() > 0);
		assertTrue(StatisticUtils.actionItemList.values().iterator().next().getUserActData().toString().contains("account-u1"));
		// After this first sign-in no timer runs and nothing has been broadcast.
		assertNull(timer(HomeworkService.class));
		assertNull(timer(LoginService.class));
		assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().isEmpty());

		// A statistics file waiting to be sent once the session goes online.
		File stat = new File(LocalFileUtils.STATISTICS_PATH, "s1.xml");
		org.apache.commons.io.FileUtils.writeStringToFile(stat, "<stat/>", "UTF-8");
		// The same account again, with the last argument false. This is the call that broadcasts
		// the account name, sends the statistics and starts both timers.
		app.exec("UclassPlugin", "storeUserId", "u1", "account-u1", "tgc", "privacy", "org-1", false);
		List<Intent> sent = shadowOf(app.activity.getApplication()).getBroadcastIntents();
		assertEquals("com.midero.uclass.AccountName", sent.get(0).getAction());
		assertEquals("account-u1", sent.get(0).getStringExtra("accountName"));
		// Waits up to ten seconds for the statistics file to leave the local folder.
		for (int i = 0; i < 100 && stat.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(stat.exists());
		// The same file turns up on the FTP side under stat/Task.
		assertTrue(org.apache.commons.io.FileUtils.listFiles(new File(app.servers.dataDir, "ftp/stat/Task"), null, true)
				.iterator().next().getName().equals("s1.xml"));
		assertTrue(timer(HomeworkService.class) != null && timer(LoginService.class) != null);
	}

	@Test
	public void downloadsFromFtpAndObjectStoreOntoTheShelf() throws Exception {
		// b1 is placed straight on the shelf, while b2 goes through a real download from the
		// object store.
		Books.Book b1 = Books.book("b1", "Maths", "first page", "second page");
		b1.comType = "24";
		b1.contentType = "470";
		b1.uid = "U-1";
		Books.shelve(app, b1);
		Books.Book b2 = Books.book("b2", "Film", "only page");
		b2.contentType = "805";
		b2.chapters = new String[] {"Only:1"};
		// A short gap between the two books; the shelf list below is expected with b2 first.
		Thread.sleep(5);
		List<String> calls = Books.download(app, Books.onObjectStore(app, b2));
		assertEquals("Download begin!", Books.message(calls.get(0)));
		assertEquals("Download successful!", Books.message(calls.get(1)));
		assertTrue(calls.get(1).endsWith(", true)")); // the callback is kept

		JSONArray shelf = new JSONArray(call("getAllBookInfo"));
		assertEquals(2, shelf.length());
		JSONObject film = shelf.getJSONObject(0), maths = shelf.getJSONObject(1);
		assertEquals("b2", film.getString("bookId"));
		assertTrue(film.getBoolean("isVideo"));
		assertEquals("Maths", maths.getString("bookName"));
		assertFalse(maths.has("isVideo"));
		assertEquals("Textbook", maths.getString("entityTypeName"));
		assertEquals("pkg-b1", maths.getString("entityPackageId"));
		assertTrue(new File(maths.getString("cover").substring(7)).isFile());

		assertEquals("Chapter 1", new JSONArray(call("getChapterList", "b1")).getJSONObject(0).getString("label"));
		// b2 was given a chapter entry, yet this video book answers with the no-chapter message.
		assertEquals("No chapter list!", call("getChapterList", "b2"));
		assertEquals("U-1", new JSONObject(call("getBookUid", "b1")).getString("uid"));
		// "102" is expected for a book on the shelf, and "100" for an id the plugin has never
		// seen.
		assertEquals("102", call("getDownloadStatus", "b1"));
		assertEquals("100", call("getDownloadStatus", "nothing"));

		// A saved reading position for b1, so the test can see that deleting the book clears it
		// too (-1 afterwards).
		new PrefereStore(app.activity).saveHistoryPage("b1", 2);
		call("deleteBookOrDownloadInfo", "b1");
		assertEquals(-1, new PrefereStore(app.activity).getHistoryPage("b1"));
		assertFalse(new File(maths.getString("entityPath").substring(7)).exists());
		shelf = new JSONArray(call("getAllBookInfo"));
		assertEquals(1, shelf.length());
		// After the delete, b1 answers like an unknown id again.
		assertEquals("100", call("getDownloadStatus", "b1"));
	}

	@Test
	public void downloadErrors() throws Exception {
		Books.signIn(app, "u1");
		// An empty URL is refused before any download starts.
		assertEquals("Url error.", call("downloadBook", ""));
		Books.Book none = Books.book("b3", "Missing", "p");
		// The device points at a path the FTP server does not hold, so the last callback must be
		// the error.
		List<String> calls = Books.download(app, Books.json(none,
				Books.device(app, "127.0.0.1", app.servers.ftpPort, "books", "books-pw", "", 1, "/books/none.zip")));
		assertEquals("Download Error!", Books.message(calls.get(calls.size() - 1)));
	}

	@Test
	public void deletingAFailedDownloadKeepsTheOtherDownloadsFiles() throws Exception {
		Books.signIn(app, "u1");
		Books.download(app, Books.json(Books.book("b6", "Missing", "p"),
				Books.device(app, "127.0.0.1", app.servers.ftpPort, "books", "books-pw", "", 1, "/books/none.zip")));
		// A partial file that belongs to another download, in the same resource folder.
		File other = new File(LocalFileUtils.RESOURCE, "b7.zip");
		org.apache.commons.io.FileUtils.writeStringToFile(other, "part", "UTF-8");
		call("deleteBookOrDownloadInfo", "b6");
		// Deleting b6 removes only b6's own files; the other part file and the homework resource
		// folder stay.
		assertTrue(other.exists() && new File(LocalFileUtils.HOMEWORK_RESOURCE).isDirectory());
		assertEquals("[]", call("getAllDownloadInfo"));
	}

	@Test
	public void pausedDownloadResumesWhereItsFileStopped() throws Exception {
		// Runs the same pause and resume against both sources.
		for (String id : new String[] {"b4", "b5"}) { // from FTP, then from the object store
			Books.signIn(app, "u1");
			Books.Book big = Books.book(id, "Atlas", "map");
			// 16 << 20 is 16,777,216 bytes of padding, large enough that the pause lands in the
			// middle of the transfer.
			big.padding = 16 << 20;
			String json = id.equals("b4") ? Books.onFtp(app, big) : Books.onObjectStore(app, big);
			File remote = new File(app.servers.dataDir, (id.equals("b4") ? "ftp/" : "oss/uclass/") + "books/" + id + ".zip");
			Books.forget(id);
			app.exec("UclassPlugin", "downloadBook", json);
			File part = new File(LocalFileUtils.RESOURCE, id + ".zip");
			long total = remote.length();
			// Waits for the first bytes to reach the local part file, at most 20000 sleeps of 1
			// ms.
			for (int i = 0; i < 20000 && part.length() == 0; i++) {
				Thread.sleep(1);
			}
			assertEquals("onPauseDownload successful!", call("pauseDownload"));
			long stopped = -1;
			// The download thread may still write after the pause answers, so the loop ends only
			// once the size stays the same over 500 ms.
			while (stopped != part.length()) {
				stopped = part.length();
				Thread.sleep(500);
			}
			assertTrue(stopped > 0 && stopped < total);
			Books.signIn(app, "u1"); // signing in again empties the caches: what follows comes from the database
			// "101" is what the test expects for a paused download read back from the database.
			assertEquals("101", call("getDownloadStatus", id));
			JSONObject info = new JSONArray(call("getAllDownloadInfo")).getJSONObject(0);
			// The percent is rounded from the stopped size; for example, 4,194,304 of 16,777,216
			// bytes gives 25.
			assertEquals(Math.round(100.0 * stopped / total), info.getInt("downloadPercent"));
			assertFalse(info.getBoolean("downloadComplete"));

			// the server's copy loses the bytes already fetched: only a download that resumes still gets a whole book
			byte[] served = java.nio.file.Files.readAllBytes(remote.toPath());
			java.util.Arrays.fill(served, 0, (int) stopped, (byte) 0);
			java.nio.file.Files.write(remote.toPath(), served);
			app.exec("UclassPlugin", "resumeDownload", id);
			List<String> calls = app.results(Books.lastCallbackId(app), 2);
			Books.awaitDownloader();
			assertEquals(id, "Download successful!", Books.message(calls.get(1)));
			// The first listing after completion still reports the book as complete, and the next
			// one is empty: a finished entry is reported once, then dropped.
			assertTrue(new JSONArray(call("getAllDownloadInfo")).getJSONObject(0).getBoolean("downloadComplete"));
			assertEquals("[]", call("getAllDownloadInfo"));
			assertEquals("102", call("getDownloadStatus", id));
			// Removes the served copy once the book is on the shelf.
			remote.delete();
		}
	}

	@Test
	public void aPlainZipWithUnevenChaptersOpens() throws Exception {
		Books.Book b = Books.book("b8", "Plain", "one", "two");
		b.plain = true;
		// Three chapter entries of different shapes. Only the first two come back, so the entry
		// whose page part is not a number is left out.
		b.chapters = new String[] {"Chapter 1:1", "Orphan:2:p9", "Bad:x"};
		Books.shelve(app, b);
		JSONArray chapters = new JSONArray(call("getChapterList", "b8"));
		assertEquals(2, chapters.length());
		assertEquals("Orphan", chapters.getJSONObject(1).getString("label"));
		app.exec("UclassPlugin", "openPdfBook", "b8"); // the reader builds its chapter tree
		// The reader must not finish itself while it builds its chapter tree from these entries.
		assertFalse(Robolectric.buildActivity(PDFReaderAct.class, shadowOf(app.activity).getNextStartedActivity()).setup().get().isFinishing());
	}

	@Test
	public void pageDataAndBookmarks() throws Exception {
		Books.signIn(app, "u1");
		// Page 3 is saved with bookmark 1 and a title; page 4 is saved with bookmark 0 and no
		// title.
		call("savePageData", "b1", 3, "note 3", "ink 3", 1, "Third");
		call("savePageData", "b1", 4, "note 4", "ink 4", 0);
		JSONObject page = new JSONObject(call("loadPageData", "b1", 3));
		assertEquals("note 3", page.getString("notes"));
		assertEquals("ink 3", page.getString("paint"));
		assertEquals(1, page.getInt("bookmark"));
		assertEquals(0, new JSONObject(call("loadPageData", "b1", 4)).getInt("bookmark"));
		// Only the bookmarked page is listed, with its title and page number.
		JSONArray marks = new JSONArray(call("getAllBookmarks", "b1"));
		assertEquals(1, marks.length());
		assertEquals("Third", marks.getJSONObject(0).getString("title"));
		assertEquals(3, marks.getJSONObject(0).getInt("pageNum"));
	}
}
