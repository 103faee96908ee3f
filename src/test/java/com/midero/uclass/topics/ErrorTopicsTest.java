/*
 * Tests for error topics, the wrong answers a homework appends per subject, kept under
 * ERROR_TOPICS_PATH and synced with a per-user folder on the FTP server. appendErrorTopics merges
 * topics by id into a subject's data/topics.json, copies new images, and updates info.json's
 * errorCount and version.json's versionNum. An online login starts a sync on another thread, which
 * holds UclassConfig.homeworkSynchronizedFlag from start to end. The helpers wait for visible
 * results first and then for that lock. otherDevice swaps the local folder to act out a second
 * device.
 */
package com.midero.uclass.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import com.midero.uclass.AppHost;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.util.LocalFileUtils;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error topics: appended from a homework, their path, and their sync with the FTP server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTopicsTest {
	private AppHost app;
	/** TopicsSync keeps each user's server by user id for the JVM, so every test has its own user. */
	private final String user = "e" + System.nanoTime();

	@Before
	public void start() throws Exception {
		app = new AppHost();
	}

	@After
	public void stop() {
		app.stop();
	}

	void login(boolean offline) {
		// The last argument is the offline flag: true logs in without starting a sync, and false
		// starts one.
		app.exec("UclassPlugin", "storeUserId", user, "one", "tgc", "priv", "org", offline);
	}

	static File math(String path) {
		return new File(LocalFileUtils.ERROR_TOPICS_PATH + "/math/" + path);
	}

	static String ids(String topicsJson) throws Exception {
		StringBuilder ids = new StringBuilder();
		// Concatenates the ids in array order, so "ab" means a followed by b.
		for (Iterator<JsonNode> it = new ObjectMapper().readTree(topicsJson).getElements(); it.hasNext();) {
			ids.append(it.next().get("id").getTextValue());
		}
		return ids.toString();
	}

	/** The value for subject 103 (math) of field in errortopics/<file>. */
	static String of103(File file, String list, String field) throws Exception {
		// info.json lists subjects under "subjects", keyed by "id"; version.json lists them under
		// "version", keyed by "subjectId". Returns null when subject 103 is missing.
		for (JsonNode n : new ObjectMapper().readTree(file).get(list)) {
			if ("103".equals(n.get(list.equals("version") ? "subjectId" : "id").getTextValue())) {
				return n.get(field).asText();
			}
		}
		return null;
	}

	File homework(String image) throws Exception {
		// Each image file holds its own name as text, so a copied image can be recognised by
		// reading it back.
		File hw = java.nio.file.Files.createTempDirectory("hw").toFile();
		FileUtils.writeStringToFile(new File(hw, "img/" + image), image, "UTF-8");
		return hw;
	}

	@Test
	public void appendMergesIntoTheSubjectWithItsImagesCountsAndVersion() throws Exception {
		login(true);
		// The returned path has JSON-escaped slashes, which are undone before the comparison.
		assertTrue(app.exec("HomeworkPlugin", "getErrorTopicsPath").get(0).replace("\\/", "/").contains(LocalFileUtils.ERROR_TOPICS_PATH));
		File hw = homework("1.png");
		FileUtils.writeStringToFile(new File(hw, "img/2.png"), "new", "UTF-8");
		app.exec("HomeworkPlugin", "appendErrorTopics", "103", hw.getPath(), "[{\"id\":\"a\",\"res\":[\"/img/1.png\"]},{\"id\":\"b\",\"n\":1}]");
		assertEquals("ab", ids(FileUtils.readFileToString(math("data/topics.json"), "UTF-8")));
		assertEquals("1.png", FileUtils.readFileToString(math("img/1.png"), "UTF-8"));
		File errors = new File(LocalFileUtils.ERROR_TOPICS_PATH);
		// Two topics give an errorCount of 2, and the first append sets the version to 1.1.0.1.
		assertEquals("2", of103(new File(errors, "info.json"), "subjects", "errorCount"));
		assertEquals("1.1.0.1", of103(new File(errors, "version.json"), "version", "versionNum"));

		// b comes again with n 2 and a new image, and c is new. b is replaced in place, so the
		// order stays abc, but its 2.png is not copied; the count goes to 3 and the version's last
		// part to 2.
		app.exec("HomeworkPlugin", "appendErrorTopics", "103", hw.getPath(), "[{\"id\":\"b\",\"n\":2,\"res\":[\"/img/2.png\"]},{\"id\":\"c\"}]");
		String topics = FileUtils.readFileToString(math("data/topics.json"), "UTF-8");
		assertEquals("abc", ids(topics));
		assertTrue(topics.contains("\"n\":2"));
		assertFalse(math("img/2.png").exists());
		assertEquals("3", of103(new File(errors, "info.json"), "subjects", "errorCount"));
		assertEquals("1.1.0.2", of103(new File(errors, "version.json"), "version", "versionNum"));
	}

	/** Waits until the server's or this device's math topics are ids (the sync runs on the login's thread). */
	static void until(File topics, String ids) throws Exception {
		String now = "";
		// Waits up to 200 rounds of 100 ms; a missing or empty file counts as "".
		for (int i = 0; i < 200 && !now.equals(ids); i++) {
			Thread.sleep(100);
			now = topics.exists() && topics.length() > 0 ? ids(FileUtils.readFileToString(topics, "UTF-8")) : "";
		}
		assertEquals(ids, now);
		synced();
	}

	/** Waits for the sync under way (it holds this lock from start to end). */
	static void synced() {
		// Entering and leaving the monitor blocks until the sync holding it lets go. If no sync
		// has taken it yet, this returns at once, which is why callers wait for a visible result
		// first.
		synchronized (UclassConfig.homeworkSynchronizedFlag) {
			return;
		}
	}

	File serverTopics() throws Exception {
		// Extracts into a new temporary folder on each call, after waiting up to 10 s for the
		// user's math.zip.
		File zip = new File(app.servers.dataDir, "ftp/topics/" + user + "/math.zip");
		File out = java.nio.file.Files.createTempDirectory("srv").toFile();
		for (int i = 0; i < 100 && !zip.exists(); i++) {
			Thread.sleep(100);
		}
		try {
			new ZipFile(zip).extractAll(out.getPath());
		} catch (Exception e) {
			// still being written: read again on the next call
		}
		return new File(out, "data/topics.json");
	}

	void serverHas(String ids) throws Exception {
		String now = "";
		// Up to 100 rounds of 100 ms, each one extracting the zip again.
		for (int i = 0; i < 100 && !now.equals(ids); i++) {
			Thread.sleep(100);
			File t = serverTopics();
			now = t.exists() ? ids(FileUtils.readFileToString(t, "UTF-8")) : "";
		}
		assertEquals(ids, now);
		synced();
	}

	/** Swaps this device's error topics folder with the other device's. */
	static void otherDevice(File other) throws Exception {
		// Three moves: the current folder goes to other.swap, other (if present) becomes the
		// current folder, and other.swap becomes other. On the first call there is no other, so
		// the device is left with no error topics folder at all.
		File errors = new File(LocalFileUtils.ERROR_TOPICS_PATH), keep = new File(other.getPath() + ".swap");
		FileUtils.moveDirectory(errors, keep);
		if (other.exists()) {
			FileUtils.moveDirectory(other, errors);
		}
		FileUtils.moveDirectory(keep, other);
	}

	@Test
	public void syncUploadsDownloadsToAFreshDeviceAndMergesBothSides() throws Exception {
		// Device 1 appends a and uploads it. A fresh device 2 downloads a with its image and
		// appends b offline. Device 1 appends c and syncs, then device 2 syncs, and both it and
		// the server end up with bac.
		login(true);
		File hw = homework("1.png");
		appendBoth(hw, "[{\"id\":\"a\",\"res\":[\"/img/1.png\"]}]");
		login(false);
		serverHas("a");
		File server = new File(app.servers.dataDir, "ftp/topics/" + user + "/version.json");
		// The server's math version after this first upload.
		assertEquals("1.1.1.0", of103(server, "version", "versionNum"));

		File device1 = new File(LocalFileUtils.sdcardDir, "device1");
		otherDevice(device1); // a fresh device 2
		// The offline login sets up the user on the fresh device before the online one starts its
		// sync.
		login(true);
		login(false);
		until(math("data/topics.json"), "a");
		assertEquals("1.png", FileUtils.readFileToString(math("img/1.png"), "UTF-8"));
		appendBoth(hw, "[{\"id\":\"b\"}]");

		otherDevice(device1); // device 1 adds c and syncs first
		appendBoth(hw, "[{\"id\":\"c\"}]");
		login(false);
		serverHas("ac");
		otherDevice(device1); // then device 2: both sides merged, here and on the server
		login(false);
		serverHas("bac");
		until(math("data/topics.json"), "bac");
		assertEquals("1.1.3.0", of103(server, "version", "versionNum"));
		// chinese (the first subject) was merged in the same sync: its count stays too
		assertEquals(3, new ObjectMapper().readTree(new File(LocalFileUtils.ERROR_TOPICS_PATH, "info.json")).get("subjects").get(0).get("errorCount").asInt());
	}

	/** The same topics for math and for chinese. */
	void appendBoth(File hw, String topics) {
		// Subject 103 is math and 100 is chinese.
		app.exec("HomeworkPlugin", "appendErrorTopics", "103", hw.getPath(), topics);
		app.exec("HomeworkPlugin", "appendErrorTopics", "100", hw.getPath(), topics);
	}

	/** Logs in and waits for the sync it starts (which first clears its temp folder) to end. */
	void syncOnce() throws Exception {
		// The sync clears the temp folder first, so the mark disappearing shows the sync has
		// begun; synced() then waits for it to end. The wait for the mark is up to 10 s.
		File mark = new File(LocalFileUtils.ERROR_TOPICS_PATH, "temp/localtmp/mark");
		FileUtils.writeStringToFile(mark, "", "UTF-8");
		login(false);
		for (int i = 0; i < 100 && mark.exists(); i++) {
			Thread.sleep(100);
		}
		synced();
	}

	@Test
	public void aFailedTransferSendsNothingElseAndKeepsTheTopicsForTheNextSync() throws Exception {
		File server = new File(app.servers.dataDir, "ftp/topics/" + user);
		// A folder where math.zip should go makes the upload fail.
		new File(server, "math.zip").mkdirs(); // the server cannot store math.zip
		login(true);
		app.exec("HomeworkPlugin", "appendErrorTopics", "103", homework("1.png").getPath(), "[{\"id\":\"a\"}]");
		File version = new File(LocalFileUtils.ERROR_TOPICS_PATH, "version.json");
		String unsent = of103(version, "version", "versionNum");
		syncOnce();
		assertFalse(new File(server, "version.json").exists());
		// After the failed upload, version.json is not sent and the local version number is left
		// as it was.
		assertEquals(unsent, of103(version, "version", "versionNum"));
		new File(server, "math.zip").delete();
		// A folder where the server's version list should be makes reading that list fail, so no
		// zip is sent either.
		new File(server, "version.json").mkdirs(); // nor can it read the server's version list
		syncOnce();
		assertFalse(new File(server, "math.zip").exists());
		assertEquals(unsent, of103(version, "version", "versionNum"));
		FileUtils.deleteDirectory(new File(server, "version.json")); // a list naming a subject this device lacks
		// A list naming subject 999, which this device lacks, alongside an older math version
		// still lets the sync upload math.zip.
		FileUtils.writeStringToFile(new File(server, "version.json"), "{\"version\":[{\"subjectId\":\"999\",\"versionNum\":\"1.1.1.0\"},"
				+ "{\"subjectId\":\"103\",\"versionNum\":\"1.1.0.0\"}]}", "UTF-8");
		syncOnce();
		assertTrue(new File(server, "math.zip").exists());
	}
}
