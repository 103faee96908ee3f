/*
 * Converts a shared attachment's metadata to and from a flat UTF-8 XML record whose root is
 * "Resource", and parses a nested blackboard drawing XML into pages of shapes and points. save
 * writes every element in a fixed order. Elements it has no value for get a single space or a
 * constant. The user id comes from PrefereStore, and a MIME type comes from getMimeType when the
 * attachment carries none. getAttFromXml reads back only a subset of those elements into a new
 * SharedAttachment, so values such as book name, size and file name are not restored.
 * parserBlackBord and createInputStream are instance methods, while the attachment methods are
 * static.
 */
package com.midero.uclass.shareatt;

import android.content.Context;
import android.util.Xml;

import com.midero.uclass.blackbord.BlackBordPage;
import com.midero.uclass.blackbord.BlackBordPoint;
import com.midero.uclass.blackbord.BlackBordShape;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AttXmlUtils {

	/**
	 * Writes one Resource document to out and closes out, but only on the success path. Serializer
	 * and I/O exceptions are printed and swallowed, so the caller gets no signal of failure, and
	 * out may then be left open holding partial XML.
	 */
	public static void save(Context context, SharedAttachment shareAtt,
			BookInfo book, String chapterName, OutputStream out) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);

			serializer.startTag(null, "Resource");
			serializer.startTag(null, "id");
			serializer.text(shareAtt.getAttId());
			serializer.endTag(null, "id");
			serializer.startTag(null, "commidity_id");
			// Elements with no source value are written as a single space rather than left empty;
			// the same convention repeats for index_id, x, y, width, height and the other blank
			// elements below.
			serializer.text(" ");
			serializer.endTag(null, "commidity_id");
			serializer.startTag(null, "commidity_platform_id");
			serializer.text(book.getBookId());
			serializer.endTag(null, "commidity_platform_id");
			serializer.startTag(null, "book_name");
			serializer.text(book.getBookName());
			serializer.endTag(null, "book_name");
			serializer.startTag(null, "index_id");
			serializer.text(" ");
			serializer.endTag(null, "index_id");
			serializer.startTag(null, "chapter_id");
			serializer.text(shareAtt.getChapter_id());
			serializer.endTag(null, "chapter_id");
			serializer.startTag(null, "chapter_name");
			serializer.text(chapterName);
			serializer.endTag(null, "chapter_name");
			serializer.startTag(null, "title");
			serializer.text(shareAtt.getAttTitle());
			serializer.endTag(null, "title");
			serializer.startTag(null, "filename");
			// The file name is cut from remoteUrl by getFileName, e.g. "dir/sub/a.mp4" gives
			// "a.mp4".
			serializer.text(getFileName(shareAtt));
			serializer.endTag(null, "filename");

			serializer.startTag(null, "format_name");
			serializer.text("resource");
			serializer.endTag(null, "format_name");

			serializer.startTag(null, "res_format");
			serializer.text("resource");
			serializer.endTag(null, "res_format");

			serializer.startTag(null, "size");
			// The download size is written as its decimal string form.
			serializer.text(String.valueOf(shareAtt.getDownloadSize()));
			serializer.endTag(null, "size");

			serializer.startTag(null, "x");
			serializer.text(" ");
			serializer.endTag(null, "x");
			serializer.startTag(null, "y");
			serializer.text(" ");
			serializer.endTag(null, "y");
			serializer.startTag(null, "width");
			serializer.text(" ");
			serializer.endTag(null, "width");
			serializer.startTag(null, "height");
			serializer.text(" ");
			serializer.endTag(null, "height");
			serializer.startTag(null, "rotation");
			serializer.text("0");
			serializer.endTag(null, "rotation");
			serializer.startTag(null, "layer");
			serializer.text("0");
			serializer.endTag(null, "layer");
			serializer.startTag(null, "alpha");
			serializer.text("1");
			serializer.endTag(null, "alpha");
			serializer.startTag(null, "is_locked");
			serializer.text("0");
			serializer.endTag(null, "is_locked");
			serializer.startTag(null, "is_def_open");
			serializer.text("0");
			serializer.endTag(null, "is_def_open");
			serializer.startTag(null, "attributes");
			serializer.text(" ");
			serializer.endTag(null, "attributes");

			serializer.startTag(null, "description");
			serializer.text(" ");
			serializer.endTag(null, "description");
			serializer.startTag(null, "is_hotzone");
			serializer.text("0");
			serializer.endTag(null, "is_hotzone");
			serializer.startTag(null, "path");
			serializer.text(shareAtt.getSavedPath());
			serializer.endTag(null, "path");

			serializer.startTag(null, "res_type");
			serializer.text(shareAtt.getFormat_name());
			serializer.endTag(null, "res_type");
			serializer.startTag(null, "res_type_name");
			serializer.text(shareAtt.getFormat_name());
			serializer.endTag(null, "res_type_name");

			serializer.startTag(null, "create_time");
			serializer.text(shareAtt.getS_create_time());
			serializer.endTag(null, "create_time");
			serializer.startTag(null, "last_chage_time");
			serializer.text(" ");
			serializer.endTag(null, "last_chage_time");
			
			serializer.startTag(null, "user_platform_id");
			// The user id is read from preferences at write time, so it is whoever is stored now,
			// not a value carried by the attachment.
			PrefereStore prefereStore=new PrefereStore(context);
			serializer.text(prefereStore.getUserId());
			serializer.endTag(null, "user_platform_id");
			
			
			serializer.startTag(null, "res_content_type");
			serializer.text(shareAtt.getType_content_id());
			serializer.endTag(null, "res_content_type");
			
			serializer.startTag(null, "res_content_type_name");
			serializer.text(shareAtt.getType_content());
			serializer.endTag(null, "res_content_type_name");
			
			serializer.startTag(null, "res_media_type");
			serializer.text(" ");
			serializer.endTag(null, "res_media_type");
			
			serializer.startTag(null, "res_media_type_name");
			serializer.text(shareAtt.getMediatype_name());
			serializer.endTag(null, "res_media_type_name");

			serializer.startTag(null, "res_mimetype_name");
			// A MIME type already on the attachment wins; otherwise one is derived from the remote
			// URL's extension.
			serializer.text(shareAtt.getMimeType()==null?getMimeType(context,shareAtt):shareAtt.getMimeType());
			serializer.endTag(null, "res_mimetype_name");
			
			serializer.startTag(null, "res_remote_url");
			serializer.text(shareAtt.getRemoteUrl());
			serializer.endTag(null, "res_remote_url");
			serializer.startTag(null, "parentid");
			serializer.text(" ");
			serializer.endTag(null, "parentid");
			
			serializer.startTag(null, "adaptive_type");
			serializer.text(" ");
			serializer.endTag(null, "adaptive_type");

			// The Resource start tag is never ended explicitly; endDocument closes every
			// still-open start tag and flushes the serializer.
			serializer.endDocument();
			out.flush();
			out.close();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the last path segment of remoteUrl and looks its extension up through AttUtils. If
	 * there is no match, it falls back to the generic binary type. A null or empty URL is only
	 * logged and the lookup still runs.
	 */
	public static String getMimeType(Context context, SharedAttachment attInfo) {
		AttUtils attUtils = new AttUtils(context);
		if (attInfo.remoteUrl == null || attInfo.remoteUrl.isEmpty()) {
			LogUtils.writeLogToFile("attInfo.remoteUrl==null");
		}
		String fileName = LocalFileUtils.getFileNameByUrl(attInfo.remoteUrl);
		String mime = attUtils.getMimeTypeByExtension(fileName);
		if (mime == null) {
			mime = "application/octet-stream";
		}
		return mime;
	}

	/**
	 * 从xml读取附件信息
	 */
	public static SharedAttachment getAttFromXml(InputStream in) {
		// Walks parser events, and at each start tag whose name matches a known element it stores
		// that element's text through nextText. Unknown elements are ignored, and if an element
		// repeats, the later value wins. res_type fills format while res_type_name fills
		// format_name; save writes getFormat_name into both, so after a round trip both hold that
		// value.
		SharedAttachment sharedAtt = new SharedAttachment();
		XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			pullParser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("id".equals(pullParser.getName())) {
						sharedAtt.setAttId(pullParser.nextText());
					}else if ("chapter_id".equals(pullParser.getName())) {
						sharedAtt.setChapter_id(pullParser.nextText());
					}else if ("title".equals(pullParser.getName())) {
						sharedAtt.setAttTitle(pullParser.nextText());
					}else if ("path".equals(pullParser.getName())) {
						sharedAtt.setSavedPath(pullParser.nextText());
					}else if ("res_media_type_name".equals(pullParser.getName())) {
						sharedAtt.setMediatype_name(pullParser.nextText());
					}else if ("res_mimetype_name".equals(pullParser.getName())) {
						sharedAtt.setMimeType(pullParser.nextText());
					}else if ("res_remote_url".equals(pullParser.getName())) {
						sharedAtt.setRemoteUrl(pullParser.nextText());
					}else if ("res_type".equals(pullParser.getName())) {
						sharedAtt.setFormat(pullParser.nextText());
					}else if ("res_type_name".equals(pullParser.getName())) {
						sharedAtt.setFormat_name(pullParser.nextText());
					}else if ("create_time".equals(pullParser.getName())) {
						sharedAtt.setS_create_time(pullParser.nextText());
					}else if ("res_content_type".equals(pullParser.getName())) {
						sharedAtt.setType_content_id(pullParser.nextText());
					}else if ("res_content_type_name".equals(pullParser.getName())) {
						sharedAtt.setType_content(pullParser.nextText());
					}
				}
				// After nextText the parser sits on the element's end tag, and next() moves past
				// it.
				eventType = pullParser.next();
			}
			// The stream is closed only when parsing completes; on a parse or I/O error it stays
			// open, and the partly filled object is still returned.
			in.close();
			return sharedAtt;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sharedAtt;
	}

	/**
	 * Expects ROOT, then black elements carrying a name attribute, then page, then Shape, then
	 * point elements with X and Y attributes. Pages from every black element are flattened into
	 * one list, and each page is tagged with its enclosing black's name. Any structural mismatch
	 * throws XmlPullParserException from require or nextTag. A missing numeric attribute makes
	 * Integer.valueOf throw. On any exception the stream is not closed.
	 */
	public List<BlackBordPage> parserBlackBord(InputStream in)
			throws XmlPullParserException, IOException {
		List<BlackBordPage> list = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, "UTF-8");
		// Moves from START_DOCUMENT to the first element, which require then checks is ROOT.
		parser.next();
		parser.require(XmlPullParser.START_TAG, null, "ROOT");
		list = new ArrayList<BlackBordPage>();
		// Each nested loop ends when nextTag returns the end tag of its enclosing element, leaving
		// the parser on that end tag for the require that follows the loop.
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, "black");
			String blackBordName = parser.getAttributeValue(null, "name");
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "page");
				BlackBordPage page = new BlackBordPage();
				page.setBlackPageName(blackBordName);
				List<BlackBordShape> shapes = new ArrayList<BlackBordShape>();

				while (parser.nextTag() != XmlPullParser.END_TAG) {
					parser.require(XmlPullParser.START_TAG, null, "Shape");
					BlackBordShape shape = new BlackBordShape();
					List<BlackBordPoint> points = new ArrayList<BlackBordPoint>();
					shape.setFrmHeight(Integer.valueOf(parser.getAttributeValue(
							null, "Frmheight")));
					shape.setFrmWidth(Integer.valueOf(parser.getAttributeValue(
							null, "Frmwidth")));
					shape.setB(Integer.valueOf(parser.getAttributeValue(null,
							"b")));
					shape.setG(Integer.valueOf(parser.getAttributeValue(null,
							"g")));
					shape.setR(Integer.valueOf(parser.getAttributeValue(null,
							"r")));
					shape.setWidth(Integer.valueOf(parser.getAttributeValue(
							null, "width")));
					// The point element's name is not checked, and every child of Shape is read as
					// a point. Each point is assumed empty, so next() lands directly on its end
					// tag before nextTag moves on.
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						BlackBordPoint point = new BlackBordPoint();
						point.setY(Integer.valueOf(parser.getAttributeValue(
								null, "Y")));
						point.setX(Integer.valueOf(parser.getAttributeValue(
								null, "X")));
						points.add(point);
						parser.next();

					}
					shape.setPoint(points);
					shapes.add(shape);

					// After the point loop the parser must be on the Shape end tag.
					parser.require(XmlPullParser.END_TAG, null, "Shape");
				}
				page.setShape(shapes);
				list.add(page);
				parser.require(XmlPullParser.END_TAG, null, "page");
			}
			parser.require(XmlPullParser.END_TAG, null, "black");
		}
		parser.require(XmlPullParser.END_TAG, null, "ROOT");
		parser.next();
		parser.require(XmlPullParser.END_DOCUMENT, null, null);
		in.close();
		return list;
	}

	/**
	 * Returns the text after the last '/', or the whole string when there is none, since
	 * lastIndexOf gives -1 and substring starts at 0. A null URL gives "".
	 */
	private static String getFileName(SharedAttachment shareAtt) {
		String src = shareAtt.remoteUrl;
		return src == null ? "" : src.substring(src.lastIndexOf('/') + 1);
	}

	/**
	 * Returns null when the file cannot be opened, after printing the exception, so callers must
	 * check before passing the stream to a parser.
	 */
	public FileInputStream createInputStream(String xmlFilePath) {
		File xmlFile = new File(xmlFilePath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(xmlFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return fis;
	}
}
