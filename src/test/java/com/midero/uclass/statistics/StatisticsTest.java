/*
 * Checks how a session's action items are counted, written to a statistics XML on logout and on
 * destroy, and uploaded by the next online login. The test logs in, records actions, logs out, and
 * reads the single waiting file. An online login then places that file and an empty marker on the
 * statistics FTP and clears them locally. After app.stop, the new session's items are written to a
 * fresh file.
 */
package com.midero.uclass.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midero.uclass.AppHost;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's action items: written to XML on logout and on destroy, sent to the statistics FTP at the next login. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	/** The statistics XML files waiting in the user's statistics folder. */
	private static File[] waiting() {
		// Only files count, not folders; listFiles returns null if the folder does not exist,
		// which makes the caller's length check throw.
		return new File(LocalFileUtils.STATISTICS_PATH).listFiles(File::isFile);
	}

	/** ActKey=UserActionData of each item of a statistics XML. */
	private static List<String> items(Document xml) {
		List<String> items = new ArrayList<String>();
		// Items are read in document order from root/UserActionList, each as
		// ActKey=UserActionData.
		for (Object o : xml.getRootElement().element("UserActionList").elements("UserActionItem")) {
			items.add(((Element) o).elementText("ActKey") + "=" + ((Element) o).elementText("UserActionData"));
		}
		return items;
	}

	@Test
	public void sessionIsWrittenOnLogoutSentAtTheNextLoginAndWrittenOnDestroy() throws Exception {
		AppHost app = new AppHost();
		try {
			app.exec("UclassPlugin", "storeUserId", "u1", "stud1", "TGC1", "PRIV1", "org1", true);
			// Two homework clicks become one Click_HomeworkModule item with Counts 2; the chapter
			// menu item keeps its own data and gains Counts 1.
			app.exec("UclassPlugin", "saveActionData", "homework", "{}");
			app.exec("UclassPlugin", "saveActionData", "homework", "{}");
			app.exec("UclassPlugin", "saveActionData", ActionKey.CHAPTER_MENU, "{\"bookId\":\"b1\"}");
			app.exec("UclassPlugin", "logout");
			assertFalse(app.activity.isFinishing()); // the default edition stays
			assertTrue(StatisticUtils.actionItemList.isEmpty());
			File[] files = waiting();
			assertEquals(1, files.length);
			String text = FileUtils.readFileToString(files[0], "UTF-8");
			Document xml = DocumentHelper.parseText(text);
			Element root = xml.getRootElement();
			assertEquals("Student_Android", root.elementText("AppName"));
			assertEquals("u1", root.elementText("UserId"));
			List<String> items = items(xml);
			// Login, homework, chapter menu and logout, in that order.
			assertEquals(4, items.size());
			assertTrue(items.get(0).startsWith("UserLogin={") && items.get(0).contains("\"LoginUserName\":\"stud1\""));
			assertEquals("Click_HomeworkModule={\"Counts\":2}", items.get(1));
			assertEquals("Click_ChapterMenu={\"bookId\":\"b1\",\"Counts\":1}", items.get(2));
			assertTrue(items.get(3).startsWith("UserLogout={") && items.get(3).contains("\"LogoutUserName\":\"stud1\""));
			// StartRecordTime matches the ActTime of the first item, the login.
			assertEquals(root.element("UserActionList").element("UserActionItem").elementText("ActTime"), root.elementText("StartRecordTime"));

			// The next online login sends it: the file under Task/<today>, its empty name marker under Name/<today>.
			app.exec("UclassPlugin", "storeUserId", "u1", "stud1", "TGC1", "PRIV1", "org1", false);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			File sent = new File(app.servers.dataDir, "ftp/stat/Task/Student_Android/" + today + "/" + files[0].getName());
			File marker = new File(app.servers.dataDir, "ftp/stat/Name/Student_Android/" + today + "/" + files[0].getName());
			File localMarker = new File(LocalFileUtils.STATISTICS_TASK_PATH, files[0].getName());
			// Waits up to 500 rounds of 20 ms, about 10 s, until the local marker is gone and the
			// remote marker exists.
			for (int i = 0; i < 500 && (localMarker.exists() || !marker.exists()); i++) {
				Thread.sleep(20);
			}
			assertEquals(text, FileUtils.readFileToString(sent, "UTF-8"));
			assertEquals(0, marker.length());
			assertFalse(files[0].exists());
			assertFalse(localMarker.exists());
		} finally {
			app.stop();
		}
		// Destroyed with a signed-in session: its items and the exit item are written.
		File[] files = waiting();
		assertEquals(1, files.length);
		List<String> items = items(DocumentHelper.parseText(FileUtils.readFileToString(files[0], "UTF-8")));
		// Only the second login's session is in this file: its login item and the exit item the
		// destroy adds.
		assertEquals(2, items.size());
		assertTrue(items.get(0).startsWith("UserLogin="));
		assertEquals("ExitApp={\"ExitAppUserName\":\"stud1\",\"Counts\":1}", items.get(1));
	}
}
