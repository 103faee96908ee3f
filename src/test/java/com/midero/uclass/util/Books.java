/*
 * Builds book packages for tests and puts them where the app's downloader fetches them. pack
 * writes a zip holding a password-protected PDF, a cover, commidity.xml and an optional
 * chapter.xml, then encrypts it with BookEncryptUtil unless the book is plain. onFtp and
 * onObjectStore place that package under the servers' data directory and return the book JSON
 * built by json and device. download clears state left in this JVM, passes that JSON to
 * downloadBook through the bridge, then waits on BookDownloader.isDownloading. shelve chains
 * sign-in, onFtp and download, and message and lastCallbackId read the bridge's page calls back.
 */
package com.midero.uclass.util;

import static org.junit.Assert.assertTrue;

import com.midero.uclass.AppHost;
import com.midero.uclass.pdf.PdfUtils;
import com.midero.uclass.shareatt.BookEncryptUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test book packages as the app takes them (BookDownloader, DecryptFile, BookInfoParser,
 * ChapterList): a zip of &lt;id&gt;.pdf (one line of text a page, user password = the book id, as
 * PdfUtils and PDFReaderAct open it), cover.png, database/commidity.xml and database/chapter.xml,
 * encrypted by the project's BookEncryptUtil (unless plain), put on the local FTP server or object store.
 */
public class Books {
	/** What goes into a package; change the public fields before packing. */
	public static class Book {
		/**
		 * comType, contentType and subjectId default to "1", "1" and "2" and go verbatim into
		 * commidity.xml; uid, when set, is added to every chapter node.
		 */
		public String id, name, comType = "1", contentType = "1", subjectId = "2", uid;
		/**
		 * One PDF page per entry; its length is also the Pagecount in commidity.xml, so it must be
		 * set before packing.
		 */
		public String[] pages;
		/** chapter.xml nodes as label:page[:parentid, "-1" if none] (two or more make a chapter list); none leaves chapter.xml out. */
		public String[] chapters = {"Chapter 1:1", "Chapter 2:2"};
		/** Served as the plain zip, with no signature block (as DecryptFile takes a zip). */
		public boolean plain;
		/** Bytes of filler (database/extra.bin, ignored by the app) to make a package slow to fetch. */
		public int padding;
	}

	/** A book with the given id, name and one text line for each page. */
	public static Book book(String id, String name, String... pages) {
		Book b = new Book();
		b.id = id;
		b.name = name;
		b.pages = pages;
		return b;
	}

	/** Writes the encrypted package of book to dest (as the server serves it). */
	public static File pack(Book b, File dest) throws Exception {
		// Each call works in its own temporary directory, deleted at the end, so packing the same
		// id twice does not clash.
		File dir = java.nio.file.Files.createTempDirectory("book").toFile();
		File zip = new File(dir, b.id + ".plain.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			// pdf(b) has already protected the PDF with the id as user password, so the zip holds
			// it as is.
			put(out, b.id + ".pdf", pdf(b));
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			// A blank 4x6 RGB image serves as the cover.
			ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", png);
			put(out, "cover.png", png.toByteArray());
			// Pagecount follows pages.length, and DefPageIndex is always 0.
			put(out, "database/commidity.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Commidity><PlatformID>" + b.id
					+ "</PlatformID><ComName>" + b.name + "</ComName><Pagecount>" + b.pages.length
					+ "</Pagecount><DefPageIndex>0</DefPageIndex><ComTypeName>Textbook</ComTypeName><ComType>" + b.comType
					+ "</ComType><ContentType>" + b.contentType + "</ContentType><SubjectId>" + b.subjectId
					+ "</SubjectId></Commidity>").getBytes(StandardCharsets.UTF_8));
			if (b.padding > 0) {
				byte[] filler = new byte[b.padding];
				// The fixed seed 1 gives the same filler on every run, and random bytes barely
				// compress, so the zip grows by about padding bytes.
				new java.util.Random(1).nextBytes(filler);
				put(out, "database/extra.bin", filler);
			}
			// An empty chapters array leaves chapter.xml out entirely.
			if (b.chapters.length > 0) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><chapters>");
				for (int i = 0; i < b.chapters.length; i++) {
					// Each entry needs at least label and page, and a label must not contain ':';
					// e.g. "Chapter 2:2" gives label "Chapter 2", page 2 and parentid -1.
					String[] c = b.chapters[i].split(":");
					// pageNumber, startIndex and endIndex all take the same page, so each chapter
					// spans one page; pid is "p" plus the index and ordernum the index, e.g. the
					// second entry gets pid p1 and ordernum 1.
					xml.append("<node label=\"").append(c[0]).append("\" name=\"").append(c[0]).append("\" level=\"1\" pageNumber=\"")
							.append(c[1]).append("\" startIndex=\"").append(c[1]).append("\" endIndex=\"").append(c[1])
							.append("\" pid=\"p").append(i).append("\" ordernum=\"").append(i).append("\" parentid=\"").append(c.length > 2 ? c[2] : "-1").append("\"")
							.append(b.uid == null ? "" : " uid=\"" + b.uid + "\"").append("/>");
				}
				put(out, "database/chapter.xml", xml.append("</chapters>").toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			// Closing writes the zip's central directory, so it must happen before the file is
			// copied or encrypted below.
			out.close();
		}
		// Creates the server-side folder, such as ftp/books, before anything is written to dest.
		dest.getParentFile().mkdirs();
		if (b.plain) {
			FileUtils.copyFile(zip, dest);
		} else {
			// The encrypted output goes to dest; in either branch the temporary zip is removed
			// just after.
			BookEncryptUtil.encrypt(zip.getPath(), b.id, "application/zip", b.name, dest.getPath(), 1);
		}
		// deleteQuietly swallows failures, so a leftover temporary directory does not fail a test.
		FileUtils.deleteQuietly(dir);
		return dest;
	}

	/** Packs book onto the local FTP server as /books/&lt;id&gt;.zip; returns the book JSON downloadBook takes. */
	public static String onFtp(AppHost app, Book b) throws Exception {
		// The FTP server serves dataDir/ftp, so this file appears as /books/<id>.zip, the
		// relativeURL given below.
		pack(b, new File(app.servers.dataDir, "ftp/books/" + b.id + ".zip"));
		return json(b, device(app, "127.0.0.1", app.servers.ftpPort, "books", "books-pw", "", 1, "/books/" + b.id + ".zip"));
	}

	/** Packs book into the object store's bucket "uclass" as books/&lt;id&gt;.zip; returns the book JSON (a type 3 device). */
	public static String onObjectStore(AppHost app, Book b) throws Exception {
		// Bucket uclass lives under dataDir/oss/uclass, so this object is books/<id>.zip in that
		// bucket.
		pack(b, new File(app.servers.dataDir, "oss/uclass/books/" + b.id + ".zip"));
		// Here the host is the store's URL, httpURL carries the bucket name, and the access id and
		// key go in the user and password fields.
		return json(b, device(app, app.servers.ossUrl(), app.servers.ossPort, "store-id", "store-key", "uclass", 3,
				"/books/" + b.id + ".zip"));
	}

	/** One device entry of a book JSON's "devices" list. */
	public static JSONObject device(AppHost app, String host, int port, String user, String pwd, String httpUrl, int type,
			String relativeUrl) throws Exception {
		return new JSONObject().put("ftpHost", host).put("ftpPort", port).put("ftpUser", user).put("ftpPWD", pwd)
				.put("httpURL", httpUrl).put("deviceType", type).put("relativeURL", relativeUrl);
	}

	/** The book JSON of the page (bookID, resourceName, entity info, devices as a JSON string). */
	public static String json(Book b, JSONObject... devices) throws Exception {
		// Each device is added as its JSON text rather than as an object, and the whole list is
		// then stored as one string under devices, so the device data is nested twice as text.
		JSONArray list = new JSONArray();
		for (JSONObject d : devices) {
			list.put(d.toString());
		}
		// entityPackageId is "pkg-" plus the id, e.g. pkg-w1 for book w1.
		return new JSONObject().put("bookID", b.id).put("resourceName", b.name).put("entityPackageId", "pkg-" + b.id)
				.put("entityType", "3").put("entityTypeName", "Textbook").put("devices", list.toString()).toString();
	}

	/**
	 * Forgets what earlier tests of this JVM left of book id (its download and book cache entries,
	 * the open PDF, and the downloader's database and the parser's singleton when they belong to
	 * an earlier test's app) so that a download in this app starts afresh.
	 */
	public static void forget(String id) throws Exception {
		// Both caches are keyed by the book id.
		UclassUtils.removeDownloadInfoFromCache(id);
		UclassUtils.removeBookInfoFromCache(id);
		PdfUtils.CURRENT_BOOK_ID = null;
		// Only a downloader database or parser singleton built on an earlier app's context is
		// dropped; one built for the current app stays.
		stale(BookDownloader.class, "db", com.midero.uclass.db.DbHelper.class);
		stale(BookInfoParser.class, "instance", BookInfoParser.class);
	}

	/**
	 * Reads owner's static field reflectively and sets it to null when the value's mContext,
	 * declared on holder, belongs to an application other than Robolectric's current one. A null
	 * field is left as is, and holder must declare mContext as a Context or the cast fails.
	 */
	private static void stale(Class<?> owner, String name, Class<?> holder) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		Object o = f.get(null);
		if (o != null) {
			Field c = holder.getDeclaredField("mContext");
			c.setAccessible(true);
			// Robolectric creates a fresh application for each test, so a context from an earlier
			// test has a different application object.
			if (((android.content.Context) c.get(o)).getApplicationContext() != org.robolectric.RuntimeEnvironment.getApplication()) {
				f.set(null, null);
			}
		}
	}

	/**
	 * Runs downloadBook(bookJson) through the bridge and returns its page calls ("Download begin!",
	 * then "Download successful!" or "Download Error!"), once the downloader has finished.
	 */
	public static List<String> download(AppHost app, String bookJson) throws Exception {
		// forget runs before exec so the download for this id starts with nothing from earlier
		// tests.
		forget(new JSONObject(bookJson).getString("bookID"));
		app.exec("UclassPlugin", "downloadBook", bookJson);
		// Waits for two results on this call's callback id: the begin message and the outcome.
		List<String> calls = app.results(lastCallbackId(app), 2);
		// The downloader keeps running after its last result, so waiting here stops its
		// record-saving from overlapping the next step.
		awaitDownloader();
		return calls;
	}

	/** Waits (up to 10 s) until the downloader thread has finished (it saves its record after the last result). */
	public static void awaitDownloader() throws Exception {
		// 500 rounds of 20 ms bound the wait at about 10 s; if the flag is still set then, it
		// returns without failing.
		for (int i = 0; i < 500 && BookDownloader.isDownloading; i++) {
			Thread.sleep(20);
		}
	}

	/** Signs userId in offline (storeUserId, as the login page does without network): the shelf is per user. */
	public static void signIn(AppHost app, String userId) {
		// The account name is derived from the id, e.g. r1 gives account-r1; the other arguments
		// are fixed.
		app.exec("UclassPlugin", "storeUserId", userId, "account-" + userId, "tgc", "privacy", "org-1", true);
	}

	/**
	 * Puts book on the shelf: signs "student-1" in offline when no user is stored, then onFtp and
	 * downloadBook, asserting "Download successful!".
	 */
	public static void shelve(AppHost app, Book b) throws Exception {
		// A user the test already signed in is kept; only an empty stored id brings in student-1.
		if (android.text.TextUtils.isEmpty(new com.midero.uclass.db.PrefereStore(app.activity).getUserId())) {
			signIn(app, "student-1");
		}
		List<String> calls = download(app, onFtp(app, b));
		// The call list is the failure message, so a failed download shows what the page received.
		assertTrue(calls.toString(), calls.toString().contains("Download successful!"));
	}

	/** The message of a page call (the third argument of cordova.callbackFromNative). */
	public static String message(String call) throws Exception {
		// Keeps the text between the first '(' and the last ')' and turns the first single-quoted
		// string into a double-quoted one, so the arguments parse as a JSON array; e.g. f('id',
		// true, "msg") becomes ["id", true, "msg"] and yields msg.
		String args = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).replaceFirst("'([^']*)'", "\"$1\"");
		return String.valueOf(new JSONArray("[" + args + "]").get(2));
	}

	/** The callback id of the last app.exec call. */
	public static String lastCallbackId(AppHost app) throws Exception {
		// The id is "UclassPlugin" followed by the current value of AppHost's private callbackIds
		// field, e.g. UclassPlugin5 when it holds 5.
		Field f = AppHost.class.getDeclaredField("callbackIds");
		f.setAccessible(true);
		return "UclassPlugin" + f.get(app);
	}

	/**
	 * Writes one complete entry; closeEntry ends it before the next putNextEntry.
	 */
	private static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	/**
	 * Makes one PDFBox default page (US Letter, 612 x 792 points) per text with the text at 72,
	 * 700 in 24-point Helvetica, then protects the document with the id as user password and
	 * "owner-" plus the id as owner password.
	 */
	private static byte[] pdf(Book b) throws Exception {
		PDDocument doc = new PDDocument();
		try {
			for (String text : b.pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				PDPageContentStream s = new PDPageContentStream(doc, page);
				s.beginText();
				// The standard Type 1 Helvetica only encodes WinAnsi characters, so page text
				// outside that set makes showText throw.
				s.setFont(PDType1Font.HELVETICA, 24);
				s.newLineAtOffset(72, 700);
				s.showText(text);
				s.endText();
				// Each content stream is closed before the next page is added, so its text is
				// written into the page.
				s.close();
			}
			// A default AccessPermission grants every permission; the user password is the bare
			// id, e.g. w1.
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + b.id, b.id, new AccessPermission());
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			// Closing in finally frees the document even when protecting or saving throws.
			doc.close();
		}
	}
}
