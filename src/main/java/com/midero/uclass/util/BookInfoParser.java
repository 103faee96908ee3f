/*
 * Builds a BookInfo from an extracted book folder. It collects the regular files in the folder and
 * its required "database" subfolder, plus any "thumbs" entry. Cover, PDF, chapter and thumbnail
 * paths are assigned by file-name suffix, and metadata such as id, name and page counts comes from
 * pull-parsing commidity.xml or commidity_book.xml. For one com type and content type pair it also
 * saves a uid, read from the chapter file, in preferences.
 */
package com.midero.uclass.util;

import android.content.Context;
import android.text.TextUtils;

import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.pdf.BookInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookInfoParser {

	/**
	 * The single instance keeps the Context from the first getInstance call; later contexts are
	 * ignored.
	 */
	private static BookInfoParser instance = null;
	private Context mContext;
	/**
	 * This prefix is added to the cover and thumbs paths but not to the PDF or chapter paths.
	 */
	private String filePrefix = "file://";

	private BookInfoParser(Context context) {
		mContext = context;
	}

	public static synchronized BookInfoParser getInstance(Context context) {
		if (instance == null) {
			instance = new BookInfoParser(context);
		}
		return instance;
	}

	public BookInfo getPdfBookFromFile(String path)
			throws FileNotFoundException, XmlPullParserException, IOException {
		BookInfo bookInfo = new BookInfo();
		bookInfo.setEntityPath(path);
		// Throws FileNotFoundException if the folder or its "database" subfolder is missing.
		List<File> allFile = getFiles(path);
		for (File file : allFile) {
			String absolutePath = file.getAbsolutePath();
			if (absolutePath.endsWith("thumbs")) {

			}
		}
		// Later matches overwrite earlier ones, so with several PDFs the last listed wins. If both
		// commidity files are present, both are parsed and the second overwrites shared fields.
		for (File file : allFile) {
			String absolutePath = file.getAbsolutePath();
			if (absolutePath.endsWith("cover.png")) {
				bookInfo.setCoverPath(filePrefix + absolutePath);
			} else if (absolutePath.endsWith(".pdf")) {
				bookInfo.setFilePath(absolutePath);
				bookInfo.setBookSize(file.length());
			}
			else if (absolutePath.endsWith("chapter.xml")) {
				bookInfo.setChapterPath(absolutePath);
			}
			else if (absolutePath.endsWith("commidity.xml")) {
				getInfoFromCommidity(absolutePath, bookInfo);
			}
			else if (absolutePath.endsWith("commidity_book.xml")) {
				getInfoFromCommidity(absolutePath, bookInfo);
			}
			else if (absolutePath.endsWith("thumbs")) {
				bookInfo.setThumbsPath(filePrefix + absolutePath);
			}
		}
		// The uid is saved only when com type is "24", content type is "470", and a chapter file
		// was found.
		if ("24".equals(bookInfo.getComType())
				&& "470".equals(bookInfo.getContentType())
				&& bookInfo.getChapterPath() != null) {
			String uid = ChapterList.getUidFromChapter(bookInfo
					.getChapterPath());
			PrefereStore sp = new PrefereStore(mContext);
			sp.saveBookUid(bookInfo.getBookId(), uid);
		}
		bookInfo.setDownloadDate(System.currentTimeMillis());
		return bookInfo;
	}

	/**
	 * Returns 0 for null, empty, "null" or non-numeric text; for example "12" gives 12 and "abc"
	 * gives 0.
	 */
	private int convertStringToInt(String str) {
		int result = 0;
		try {
			if (!TextUtils.isEmpty(str) && !"null".equals(str))
				result = Integer.parseInt(str);
		} catch (Exception e) {
		}
		return result;
	}

	private void getInfoFromCommidity(String path, BookInfo bookInfo)
			throws XmlPullParserException, FileNotFoundException, IOException {
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		FileInputStream inputStream = null;
		inputStream = new FileInputStream(path);
		parser.setInput(inputStream, "UTF-8");
		// Only start tags are examined; nextText() consumes the element's text, unknown tags are
		// skipped, and a repeated tag keeps its last value.
		int eventType = parser.next();
		String nodeName;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				nodeName = parser.getName();
				if ("PlatformID".equals(nodeName)) {
					bookInfo.setBookId(parser.nextText());
				} else if ("ComName".equals(nodeName)) {
					bookInfo.setBookName(parser.nextText());
				} else if ("Pagecount".equals(nodeName)) {
					bookInfo.setTotalPage(convertStringToInt(parser.nextText()));
				} else if ("DefPageIndex".equals(nodeName)) {
					bookInfo.setOffset(convertStringToInt(parser.nextText()));
				} else if ("ComTypeName".equals(nodeName)) {
					bookInfo.setCategory(parser.nextText());
				} else if ("ComType".equals(nodeName)) {
					bookInfo.setComType(parser.nextText());
				} else if ("ContentType".equals(nodeName)) {
					bookInfo.setContentType(parser.nextText());
				} else if ("SubjectId".equals(nodeName)) {
					bookInfo.setSubjectId(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		if (inputStream != null) {
			inputStream.close();
		}
	}

	private List<File> getFiles(String path) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException("This pdf book file is not found!");
		}
		// thumbs is added without an isFile check, so it may be a directory, unlike every other
		// entry.
		String thumbsPath = path + "/thumbs";
		File thumbsFile = new File(thumbsPath);
		if (thumbsFile.exists()) {
			result.add(thumbsFile);
		}
		String dbPath = path + "/database";
		File dbFile = new File(dbPath);
		if (!dbFile.exists()) {
			throw new FileNotFoundException("The db file is not found!");
		}
		// Only regular files directly inside the folder and its database subfolder are collected;
		// deeper folders are not searched.
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.isFile()) {
				result.add(f);
			}
		}
		files = dbFile.listFiles();
		for (File f : files) {
			if (f.isFile()) {
				result.add(f);
			}
		}
		return result;
	}
}
