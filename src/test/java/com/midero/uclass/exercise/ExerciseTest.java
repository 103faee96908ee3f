/*
 * Checks the exercise plugin's per-section records for a book placed on the shelf. It calls the
 * plugin through the host bridge and reads back the JSON file the plugin writes. Setup seeds
 * chapter c1 with two sections: s1 with an empty error count, and s2 with three errors and answer
 * "old". result(...) sends one update with a fixed topic count of 5 and rate of 60, and section(i)
 * rereads the file's first chapter after every update.
 */
package com.midero.uclass.exercise;

import static org.junit.Assert.assertEquals;

import com.midero.uclass.AppHost;
import com.midero.uclass.util.Books;
import com.midero.uclass.util.UclassUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ExercisePlugin's records of a shelf book, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		app = new AppHost();
		Books.shelve(app, Books.book("ex-1", "Exercises", "page one", "page two"));
		app.exec("ExercisePlugin", "initRecordInfo", "ex-1", "[{\"id\":\"c1\",\"sections\":["
				+ "{\"id\":\"s1\",\"errorCount\":\"\"},{\"id\":\"s2\",\"errorCount\":\"3\",\"answer\":\"old\"}]}]");
	}

	@After
	public void stop() {
		app.stop();
	}

	private JSONObject section(int i) throws Exception {
		// Records live in history/record.json under the shelf book's entity path; only the first
		// chapter is read.
		File record = new File(UclassUtils.getBookById("ex-1").getEntityPath(), "history/record.json");
		return new JSONArray(FileUtils.readFileToString(record, "UTF-8")).getJSONObject(0).getJSONArray("sections").getJSONObject(i);
	}

	private void result(String pId, String id, String errors, String answer) {
		app.exec("ExercisePlugin", "updateRecordInfo", "ex-1", "{\"pId\":\"" + pId + "\",\"id\":\"" + id + "\",\"topicCount\":\"5\","
				+ "\"errorCount\":\"" + errors + "\",\"rate\":\"60\",\"answer\":\"" + answer + "\"}");
	}

	@Test
	public void recordsAreKeptBesideTheShelfBook() throws Exception {
		assertEquals("true", Books.message(app.exec("ExercisePlugin", "getRecordInfoStatus", "ex-1").get(0)));
		result("c1", "s1", "2", "a1");
		JSONObject s1 = section(0);
		assertEquals("2", s1.getString("errorCount"));
		assertEquals("5", s1.getString("topicCount"));
		assertEquals("a1", s1.getString("answer"));
		// Only the length of the stored time is pinned, so the test does not depend on the clock.
		assertEquals(16, s1.getString("time").length());
		new File(UclassUtils.getBookById("ex-1").getEntityPath(), "history/record.json").delete();
		// With the file gone the status turns "false", so the status follows the file on disk.
		assertEquals("false", Books.message(app.exec("ExercisePlugin", "getRecordInfoStatus", "ex-1").get(0)));
	}

	@Test
	public void onlyAnEqualOrBetterErrorCountReplacesASection() throws Exception {
		// 4 errors is worse than the stored 3, so the old answer stays.
		result("c1", "s2", "4", "worse");
		assertEquals("old", section(1).getString("answer"));
		// The same section id under chapter c2: a section is matched within its own chapter, so
		// c1's s2 is untouched.
		result("c2", "s2", "0", "other chapter");
		assertEquals("old", section(1).getString("answer"));
		// An equal count replaces the section, and a lower one replaces it again along with its
		// error count.
		result("c1", "s2", "3", "equal");
		assertEquals("equal", section(1).getString("answer"));
		result("c1", "s2", "1", "better");
		assertEquals("better", section(1).getString("answer"));
		assertEquals("1", section(1).getString("errorCount"));
	}
}
