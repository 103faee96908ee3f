/*
 * Tests the homework plugin against files under app.servers.dataDir: a homework.json list,
 * encrypted packages on FTP, the object store and the attachment server, and a devices.json file.
 * The static helpers build packages and list entries, and DraftTest uses them too. An online
 * storeUserId starts a refresh timer that fetches the list in the background, so tests publish a
 * list, sign in through loginWithHomework and then poll with until(). Answers from worker threads
 * are read with later(), and a homework's stored state is read straight from HomeworkDb with
 * stored(). Setup shortens the refresh period and teardown restores it, because the field is
 * static and shared by every test in the JVM.
 */
package com.midero.uclass.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.midero.uclass.AppHost;
import com.midero.uclass.R;
import com.midero.uclass.UclassConfig;
import com.midero.uclass.homework.HomeworkDb;
import com.midero.uclass.homework.HomeworkEntity;
import com.midero.uclass.shareatt.BookEncryptUtil;
import com.midero.uclass.util.LocalFileUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Homework: refresh, lists, content, commit, uploads and downloads, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
	private AppHost app;

	@Before
	public void start() throws Exception {
		// 400 between refreshes instead of 15000, so new homework shows up within a few polls.
		UclassConfig.REFRESH_HOMEWORKLIST_FREQUENCY = 400;
		// The same free-space figures for external storage as in the draft tests.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		app = new AppHost();
		shadowOf(app.activity).clearNextStartedActivities();
	}

	@After
	public void stop() {
		app.stop();
		UclassConfig.REFRESH_HOMEWORKLIST_FREQUENCY = 15000;
	}

	/** A homework package as the teacher's side makes it: data/<id>.json with the topics, zipped, encrypted. */
	public static void homeworkPackage(File target, String id, String topics) throws Exception {
		// Built in a fresh temporary folder: data/<id>.json is zipped, as the folder data, into
		// <id>.zip, and that zip is encrypted into target.
		File dir = java.nio.file.Files.createTempDirectory("hw").toFile();
		FileUtils.writeStringToFile(new File(dir, "data/" + id + ".json"), topics, "UTF-8");
		new ZipFile(new File(dir, id + ".zip")).addFolder(new File(dir, "data"), new ZipParameters());
		target.getParentFile().mkdirs();
		BookEncryptUtil.encrypt(new File(dir, id + ".zip").getPath(), id, "homework", id, target.getPath(), 1);
	}

	public static String entry(String id, String subject, String device, String path, int daysAgo) {
		// The date is daysAgo whole days before now. The long multiplier keeps the product from
		// overflowing int, which would happen from 25 days on (25 × 86400000 = 2,160,000,000).
		String day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		// The deadline is far in the future, so every entry is still open; distributeId is the
		// homework id with "d" in front.
		return "{\"distributeId\":\"d" + id + "\",\"homeworkId\":\"" + id + "\",\"classId\":\"c1\",\"subjectId\":\"" + subject
				+ "\",\"subject\":\"S\",\"title\":\"T" + id + "\",\"teacherId\":\"t1\",\"teacher\":\"Teacher\",\"createTime\":\"" + day
				+ "\",\"publishTime\":\"" + day + "\",\"deadLine\":\"2999-01-01 00:00:00\",\"device\":\"" + device + "\",\"filePath\":\"" + path + "\"}";
	}

	void publish(String... entries) throws Exception {
		StringBuilder list = new StringBuilder();
		for (String e : entries) {
			// Joins the entries with commas, with no comma before the first.
			list.append(list.length() == 0 ? "" : ",").append(e);
		}
		// Rewrites the whole list each time, with class c1 and students u1 and u2, so an entry
		// left out of a later publish is gone from the server.
		FileUtils.writeStringToFile(new File(app.servers.dataDir, "homework.json"), "{\"classes\":{\"c1\":{\"className\":\"C\",\"students\":"
				+ "{\"u1\":\"One\",\"u2\":\"Two\"}}},\"homework\":[" + list + "]}", "UTF-8");
	}

	/** The page's answer to action once it contains expected (the refresh timer runs meanwhile). */
	String until(String expected, String action, Object... args) throws Exception {
		String answer = "";
		// Up to 150 tries 100 ms apart, about fifteen seconds. If the expected text never shows,
		// the last answer is returned and the caller's assertion fails on it.
		for (int i = 0; i < 150 && !answer.contains(expected); i++) {
			Thread.sleep(100);
			answer = answer(app.exec("HomeworkPlugin", action, args));
		}
		return answer;
	}

	public static String answer(List<String> calls) throws Exception {
		String call = calls.get(calls.size() - 1);
		// The answer is the text between the second comma and the last comma of the last call,
		// parsed as one JSON value. For example, a call x(1, 2, "ok", true) yields the JSON text
		// "ok" and so the string ok. This relies on the first two arguments holding no commas.
		return new JSONArray("[" + call.substring(call.indexOf(',', call.indexOf(',') + 1) + 1, call.lastIndexOf(',')) + "]").getString(0);
	}

	/** The answer to the last exec once it came from a worker thread. */
	String later() throws Exception {
		// Reads the host's private callbackIds field by reflection and appends its value to the
		// plugin name to get the callback id to wait on.
		Field ids = AppHost.class.getDeclaredField("callbackIds");
		ids.setAccessible(true);
		return answer(app.results("HomeworkPlugin" + ids.get(app), 1));
	}

	/** Logs u1 in with one homework of each device type (FTP, object store, attachment server) and one outside the window. */
	JSONArray loginWithHomework() throws Exception {
		// Four entries, published 3, 2, 1 and 20 days ago; h4 reuses h1's package under subject
		// s3.
		File data = app.servers.dataDir;
		homeworkPackage(new File(data, "ftp/hw/h1.zip"), "h1", "[{\"id\":\"q1\"}]");
		homeworkPackage(new File(data, "oss/uclass/hw/h2.zip"), "h2", "[{\"id\":\"q2\"}]");
		homeworkPackage(new File(data, "attach/h3.zip"), "h3", "[{\"id\":\"q3\"}]");
		publish(entry("h1", "s1", "homework", "/hw/h1.zip", 3), entry("h2", "s2", "answers", "/hw/h2.zip", 2),
				entry("h3", "s1", "attach", "h3.zip", 1), entry("h4", "s3", "homework", "/hw/h1.zip", 20));
		// offline first: nothing fetched (this also makes the database before the timer's thread uses it)
		app.exec("UclassPlugin", "storeUserId", "u1", "one", "tgc", "priv", "org", true);
		// Offline, nothing has been fetched yet, so there is no new homework.
		assertEquals("false", answer(app.exec("HomeworkPlugin", "getNewHomeworkStatus")));
		app.exec("UclassPlugin", "storeUserId", "u1", "one", "tgc", "priv", "org", false);
		// Only s1 and s2 come back: the subject s3 of the 20-day-old h4 is not among them.
		assertEquals("[s1, s2]", until("s2", "getSubjectStatus"));
		// Waits for h3's title, the newer of s1's two homework. The list then holds h3 first and
		// h1 second, and callers pick them by index.
		until("Th3", "getHomeworkList", "s1");
		return new JSONArray(answer(app.exec("HomeworkPlugin", "getHomeworkList", "s1")));
	}

	static void draft(File file, int color) throws Exception {
		// A 4 × 4 image with one coloured pixel, written as PNG whatever the file's suffix.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.setPixel(1, 1, color);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	HomeworkEntity stored(String localId) {
		// Opens its own database handle and closes it after one read, so the test holds nothing
		// open while the plugin's threads use the database.
		HomeworkDb db = new HomeworkDb(app.activity);
		HomeworkEntity e = db.getHomeworkEntity(localId);
		db.close();
		return e;
	}

	static String result(String localId, String topic, int rate) {
		// A one-topic result with 2 errors and 1 correct; only the homework, the topic and the
		// correct rate vary.
		return "{\"homeworkClassId\":\"" + localId + "\",\"topicId\":\"" + topic + "\",\"topicResult\":\"1\",\"content\":\"A\","
				+ "\"errorCount\":2,\"correctCount\":1,\"correctRate\":" + rate + ",\"starLevel\":3}";
	}

	@Test
	public void refreshStoresEachDeviceTypesPackageAndLogoutStopsIt() throws Exception {
		JSONArray s1 = loginWithHomework();
		assertEquals("true", answer(app.exec("HomeworkPlugin", "getNewHomeworkStatus")));
		assertEquals(2, s1.length());
		assertEquals("Th3", s1.getJSONObject(0).getString("homeworktitle"));
		assertEquals("Th1", s1.getJSONObject(1).getString("homeworktitle"));
		// State 0 before anything is committed, and the content below has no result part yet.
		assertEquals(0, s1.getJSONObject(1).getInt("state"));
		JSONObject content = new JSONObject(answer(app.exec("HomeworkPlugin", "getHomeworkContent", s1.getJSONObject(1).getString("homeworkClassId"))));
		assertEquals("q1", content.getJSONArray("homeworkContent").getJSONObject(0).getString("id"));
		assertEquals("file://" + LocalFileUtils.HOMEWORK + "/h1", content.getString("homeworkPath"));
		assertFalse(content.has("homeworkResult"));
		String s2 = answer(app.exec("HomeworkPlugin", "getHomeworkList", "s2"));
		String h2 = new JSONArray(s2).getJSONObject(0).getString("homeworkClassId");
		// h2 came from the object store, and its topics come back exactly as they were packed.
		assertEquals("[{\"id\":\"q2\"}]", new JSONObject(answer(app.exec("HomeworkPlugin", "getHomeworkContent", h2))).getString("homeworkContent"));

		// the timer keeps asking: new homework comes in until logout
		homeworkPackage(new File(app.servers.dataDir, "ftp/hw/h5.zip"), "h5", "[]");
		publish(entry("h1", "s1", "homework", "/hw/h1.zip", 3), entry("h5", "s5", "homework", "/hw/h5.zip", 0));
		assertTrue(until("s5", "getSubjectStatus").contains("s5"));
		app.exec("UclassPlugin", "logout");
		// The list is changed again after logout. The 1500 ms wait covers several 400 ms periods,
		// so s6 would have been fetched if the timer were still running.
		Thread.sleep(300);
		publish(entry("h6", "s6", "homework", "/hw/h5.zip", 0));
		Thread.sleep(1500);
		assertFalse(answer(app.exec("HomeworkPlugin", "getSubjectStatus")).contains("s6"));
		// a homework whose content file is gone answers with an error
		new File(LocalFileUtils.HOMEWORK + "/h1/data/h1.json").delete();
		assertEquals("作业内容不存在", answer(app.exec("HomeworkPlugin", "getHomeworkContent", s1.getJSONObject(1).getString("homeworkClassId"))));
	}

	@Test
	public void commitUploadsTheDraftsAndTheCompletionComesBack() throws Exception {
		String h1 = loginWithHomework().getJSONObject(1).getString("homeworkClassId");
		File drafts = new File(LocalFileUtils.HOMEWORK + "/h1/Draft");
		// A draft image for topic q1, in the folder the draft panel saves to.
		draft(new File(drafts, "q1.jpg"), Color.RED);
		app.exec("HomeworkPlugin", "commitHomeworkResult", result(h1, "q1", 80));
		String completeId = null;
		// The completion id is written back to the stored homework once the server has taken the
		// commit; polled for up to ten seconds.
		for (int i = 0; i < 100 && completeId == null; i++) {
			Thread.sleep(100);
			completeId = stored(h1).homeAnswer.completeId;
		}
		assertTrue(completeId.length() > 0);
		Thread.sleep(1000); // the commit thread still syncs and then closes the plug-in's database: let it end
		// Exactly one upload for the student, a zip holding the draft under its file name.
		File[] uploaded = new File(app.servers.dataDir, "oss/uclass/answers/u1").listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(new ZipFile(uploaded[0]).getFileHeader("q1.jpg") != null);
		JSONObject listed = new JSONArray(answer(app.exec("HomeworkPlugin", "getHomeworkList", "s1"))).getJSONObject(1);
		// The list now shows state 1 and a result of 2 for h1.
		assertEquals(1, listed.getInt("state"));
		assertEquals(2, listed.getInt("result"));
		// the next refresh caches the completion, getSubjectStatus (h3 still new) fetches its class statistics
		String stats = "";
		// (each refresh stores the list's entry again, without class statistics, until the next getSubjectStatus)
		for (int i = 0; i < 100 && !(stats.contains("\"rate\"") && stats.contains("classCorrectRate")); i++) {
			app.exec("HomeworkPlugin", "getSubjectStatus");
			Thread.sleep(100);
			stats = answer(app.exec("HomeworkPlugin", "getHomeworkContent", h1));
		}
		JSONObject result = new JSONObject(stats).getJSONObject("homeworkResult");
		assertEquals(80, result.getInt("correctRate"));
		assertEquals("80", result.getString("classCorrectRate"));
		// The class figures come back beside the own ones: a class rate of "80" next to the
		// committed 80, and a rate of "100" for topic q1.
		assertEquals("100", result.getJSONObject("topicStatics").getJSONObject("q1").getString("rate"));

		// an answers device listed without its type: the answer goes without the drafts, not to a half-known store
		File devices = new File(app.servers.dataDir, "devices.json");
		// Drops the deviceType of device 3 from the server's device list while keeping its id.
		FileUtils.writeStringToFile(devices, FileUtils.readFileToString(devices, "UTF-8").replace("\"deviceId\": 3, \"deviceType\": 3,", "\"deviceId\": 3,"), "UTF-8");
		// A new draft colour, so a second upload would differ from the first.
		draft(new File(drafts, "q1.jpg"), Color.BLUE);
		app.exec("HomeworkPlugin", "commitHomeworkResult", result(h1, "q1", 90));
		// Waits until a new completion id replaces the first one.
		for (int i = 0; i < 100 && stored(h1).homeAnswer.completeId.equals(completeId); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		// The new commit went through, and nothing was stored under a null key on the object
		// store.
		assertTrue(!stored(h1).homeAnswer.completeId.equals(completeId) && !new File(app.servers.dataDir, "oss/uclass/null").exists());
	}

	@Test
	public void aFailedCommitIsSentWithTheNextAndOfflineNothingIsSent() throws Exception {
		JSONArray s1 = loginWithHomework();
		String h3 = s1.getJSONObject(0).getString("homeworkClassId"), h1 = s1.getJSONObject(1).getString("homeworkClassId");
		String server = UclassConfig.HOMEWORK_URL;
		// Nothing is served on port 1, so the commit's request fails.
		UclassConfig.HOMEWORK_URL = "http://127.0.0.1:1/app/appRequest";
		app.exec("HomeworkPlugin", "commitHomeworkResult", result(h1, "q1", 50));
		// Waits for state 5, which the failed commit leaves behind, then a little longer for the
		// thread to finish.
		for (int i = 0; i < 100 && stored(h1).homeworkState != 5; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		// No completion id: the failed commit was not accepted.
		assertNull(stored(h1).homeAnswer.completeId);
		UclassConfig.HOMEWORK_URL = server;
		// With the address restored, committing h3 also sends h1's held commit, so both get
		// completion ids.
		app.exec("HomeworkPlugin", "commitHomeworkResult", result(h3, "q3", 90));
		for (int i = 0; i < 100 && stored(h1).homeAnswer.completeId == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(stored(h1).homeAnswer.completeId.length() > 0);
		assertTrue(stored(h3).homeAnswer.completeId.length() > 0);
		Thread.sleep(1000); // as above, the commit thread ends by closing the plug-in's database
		app.exec("HomeworkPlugin", "commitHomeworkResult", result("gone", "q1", 60)); // a homework not on this device
		// The homework is unknown here, so the answer, which comes from a worker thread, is the
		// commit-failed text.
		assertEquals(app.activity.getString(R.string.homework_commit_failed), later());

		ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the commit is refused at once with the network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		String h2 = new JSONArray(answer(app.exec("HomeworkPlugin", "getHomeworkList", "s2"))).getJSONObject(0).getString("homeworkClassId");
		app.exec("HomeworkPlugin", "commitHomeworkResult", result(h2, "q2", 70));
		assertEquals(app.activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		Thread.sleep(1000);
		// h2 is left at state 4 with no completion id.
		assertEquals(4, stored(h2).homeworkState);
		assertNull(stored(h2).homeAnswer.completeId);
	}

	/** Picks file through the activity result of the last exec and returns the page's answer. */
	String pick(int result, Uri file) throws Exception {
		// Takes the intent the last exec started for a result and feeds the given result back to
		// the activity; a null file sends a null data intent.
		Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		shadowOf(app.activity).receiveResult(started, result, file == null ? null : new Intent().setData(file));
		return later();
	}

	@Test
	public void uploadsAnswerKeyAndPathThroughTheActivityResult() throws Exception {
		// Offline sign-in, so no homework is fetched while the uploads run.
		app.exec("UclassPlugin", "storeUserId", "u1", "one", "tgc", "priv", "org", true);
		File doc = new File(LocalFileUtils.HOMEWORK_FILE, "work.png");
		FileUtils.writeStringToFile(doc, "picture", "UTF-8");
		app.exec("HomeworkPlugin", "uploadTopicFile");
		// The answer is "key,path": the key names the file on the attachment server, and the path
		// is the picked local file.
		String[] keyPath = pick(Activity.RESULT_OK, Uri.fromFile(doc)).split(",");
		assertEquals(doc.getPath(), keyPath[1]);
		assertEquals("picture", FileUtils.readFileToString(new File(app.servers.dataDir, "attach/" + keyPath[0]), "UTF-8"));

		File gallery = new File(LocalFileUtils.HOMEWORK_FILE, "IMG_0042.JPG"); // an upper-case suffix is an image too
		FileUtils.writeStringToFile(gallery, "picture", "UTF-8");
		app.exec("HomeworkPlugin", "uploadTopicPhotoFromGallery");
		keyPath = pick(Activity.RESULT_OK, Uri.fromFile(gallery)).split(",");
		// A gallery image is uploaded zipped, under a key ending in .zip with the picture inside.
		assertTrue(keyPath[0].endsWith(".zip"));
		assertTrue(new ZipFile(new File(app.servers.dataDir, "attach/" + keyPath[0])).getFileHeader("IMG_0042.JPG") != null);
		File text = new File(LocalFileUtils.HOMEWORK_FILE, "notes.txt");
		FileUtils.writeStringToFile(text, "x", "UTF-8");
		app.exec("HomeworkPlugin", "uploadTopicPhotoFromGallery");
		// A file that is not an image gets an error text instead of a key and path.
		assertEquals("只能上传图片", pick(Activity.RESULT_OK, Uri.fromFile(text)));

		app.exec("HomeworkPlugin", "uploadTopicPhotoFromCamera");
		// peek leaves the camera intent in place for pick() to take.
		Intent camera = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Stands in for the camera app: writes the photo to the output path the plugin asked for,
		// then answers with an empty Uri, yet the answer still names that path.
		FileUtils.writeStringToFile(photo, "photo", "UTF-8");
		keyPath = pick(Activity.RESULT_OK, Uri.EMPTY).split(",");
		assertEquals(photo.getPath(), keyPath[1]);
		assertTrue(new ZipFile(new File(app.servers.dataDir, "attach/" + keyPath[0])).getFileHeader(photo.getName()) != null);

		app.exec("HomeworkPlugin", "uploadTopicFile");
		// Cancelling answers with a cancel text.
		assertEquals("取消操作", pick(Activity.RESULT_CANCELED, null));
	}

	@Test
	public void downloadsAndShowsImagesAndDrafts() throws Exception {
		String h1 = loginWithHomework().getJSONObject(1).getString("homeworkClassId");
		File dir = java.nio.file.Files.createTempDirectory("obj").toFile();
		FileUtils.writeStringToFile(new File(dir, "a.png"), "image", "UTF-8");
		// A zip on the attachment server holding one image.
		new ZipFile(new File(app.servers.dataDir, "attach/k1.zip")).addFile(new File(dir, "a.png"), new ZipParameters());
		app.exec("HomeworkPlugin", "downloadObjectFile", "2", "k1.zip", "");
		File a = new File(LocalFileUtils.HOMEWORK_FILE + "/k1.zip/a.png");
		// The zip is unpacked into a folder named after the key under HOMEWORK_FILE, and the
		// answer is the image path followed by two empty fields.
		assertEquals(a.getPath() + ",,", later());
		assertEquals("image", FileUtils.readFileToString(a, "UTF-8"));
		// A key the server does not hold answers with the download failure text.
		app.exec("HomeworkPlugin", "downloadObjectFile", "1", "missing.zip");
		assertEquals("下载主观题图片失败", later());

		app.exec("HomeworkPlugin", "showBigImage", "file://" + a.getPath());
		Intent view = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(a), view.getData());
		assertEquals("image/*", view.getType());
		app.exec("HomeworkPlugin", "showBigImage", a.getPath() + ".gone");
		// A path that does not exist starts nothing.
		assertNull(shadowOf(app.activity).getNextStartedActivity());

		app.exec("HomeworkPlugin", "showTopicDraft", h1, "q1");
		// No draft has been saved for q1 yet, so nothing is started.
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		File q1 = new File(LocalFileUtils.HOMEWORK + "/h1/Draft/q1.jpg");
		draft(q1, Color.RED);
		app.exec("HomeworkPlugin", "showTopicDraft", h1, "q1");
		// Once the draft exists, the intent carries its Uri.
		assertEquals(Uri.fromFile(q1), shadowOf(app.activity).getNextStartedActivity().getData());
	}
}
