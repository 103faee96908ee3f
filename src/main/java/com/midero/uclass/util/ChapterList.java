/*
 * Reads a chapter XML file with a pull parser, turning the attributes of every node element into a
 * ChapterNode, then serializes those nodes into a JSON array string. The nodes are kept as a flat
 * list in document order. Element nesting is ignored, so the hierarchy survives only through the
 * parentid attribute. A separate pass over the same kind of file pulls out a uid attribute. A
 * private helper renders second counts as hh:mm:ss for the times field.
 */
package com.midero.uclass.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChapterList {
	/**
	 * 将xml解析成json
	 * 
	 * @param chapterPath
	 *            xml路径
	 * @param context
	 * @param root
	 *            图片路径
	 * @return 节点数大于1时返回json字符串，否则返回null
	 */
	public static String parserXmlToJson(String chapterPath, Context context,
			String root) {

		// Flat list in document order: every node element is appended whatever its nesting depth.
		List<ChapterNode> treeList = new ArrayList<ChapterNode>();
		XmlPullParser pullParser = null;

		FileInputStream inputStream = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			pullParser = factory.newPullParser();
			inputStream = new FileInputStream(chapterPath);

			pullParser.setInput(inputStream, "UTF-8");

			int evtType = pullParser.next();

			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if ("node".equals(name)) {
						ChapterNode chapterNode = new ChapterNode();
						chapterNode.label = pullParser.getAttributeValue(null,
								"label");
						chapterNode.name = pullParser.getAttributeValue(null,
								"name");

						// Integer.parseInt throws NumberFormatException when level, pageNumber,
						// startIndex, endIndex or ordernum is missing or non-numeric. That stops
						// the whole parse and keeps only the nodes added before it.
						chapterNode.level = Integer.parseInt(pullParser
								.getAttributeValue(null, "level"));

						chapterNode.pageNumber = Integer.parseInt(pullParser
								.getAttributeValue(null, "pageNumber"));

						chapterNode.startIndex = Integer.parseInt(pullParser
								.getAttributeValue(null, "startIndex"));
						chapterNode.endIndex = Integer.parseInt(pullParser
								.getAttributeValue(null, "endIndex"));
						// pid, parentid, thumb, times, Video and type stay null when absent, and
						// the JSON step below substitutes or omits them.
						chapterNode.pid = pullParser.getAttributeValue(null,
								"pid");
						chapterNode.ordernum = Integer.parseInt(pullParser
								.getAttributeValue(null, "ordernum"));

						chapterNode.parentId = pullParser.getAttributeValue(
								null, "parentid");
						chapterNode.thumbPath = pullParser.getAttributeValue(
								null, "thumb");
						chapterNode.times = pullParser.getAttributeValue(null,
								"times");
						chapterNode.videoUrl = pullParser.getAttributeValue(
								null, "Video");
						chapterNode.videoType = pullParser.getAttributeValue(
								null, "type");
						treeList.add(chapterNode);

					}

					break;
				case XmlPullParser.END_TAG:

					break;
				}
				evtType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			// Every failure is only logged, so control still reaches the JSON step with whatever
			// nodes were read before the error.
			Log.e(UclassUtils.LOGTAG, "Parser xml error : " + e);
		} catch (NumberFormatException e) {
			Log.e(UclassUtils.LOGTAG, "Parser xml error : " + e);
		} catch (FileNotFoundException e) {
			Log.e(UclassUtils.LOGTAG, "The file not found : " + e);
		} catch (IOException e) {
			Log.e(UclassUtils.LOGTAG, "IO error : " + e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(UclassUtils.LOGTAG, "Close inputStream error : " + e);
				}
			}
		}

		JSONArray jsonArray = new JSONArray();
		// A single node yields null, the same as an empty list: a file with exactly one node
		// element produces no JSON.
		if (treeList != null && treeList.size() > 1) {
			try {
				for (ChapterNode node : treeList) {
					JSONObject object = new JSONObject();
					object.put("label", node.label);
					object.put("level", node.level);
					object.put("pageNumber", node.pageNumber);
					object.put("endIndex", node.endIndex);
					object.put("pid", node.pid);
					object.put("ordernum", node.ordernum);
					object.put("parentId", node.parentId);
					object.put("startIndex", node.startIndex);
					// The Video attribute holds Base64 text that is decoded and read as UTF-8. A
					// decode failure jumps to the catch below and ends the loop early.
					object.put("videoUrl", node.videoUrl == null ? ""
							: new String(Base64Coder.decode(node.videoUrl),
									"UTF-8"));
					object.put("videoType", node.videoType == null ? ""
							: node.videoType);
					if (root != null && node.thumbPath != null) {
						if (new File(root).exists()) {
							object.put("thumbPath", "file://" + root + "/"
									+ node.thumbPath);
						}
					}
					if (node.times != null) {
						// times is a second count, so 3725 becomes 01:02:05.
						object.put("times", convertTime(node.times));
					}
					jsonArray.put(object);
				}
			} catch (Exception e) {
				Log.e(UclassUtils.LOGTAG, "Convert to json error : " + e);
			}
		}

		// Checked again because a conversion exception can leave the array shorter than the node
		// list, keeping only the objects put before it.
		if (jsonArray.length() > 1) {
			// JSONArray.toString escapes forward slashes as \/, and this restores plain slashes in
			// the file and video URLs.
			return jsonArray.toString().replace("\\/", "/");
		} else {
			return null;
		}
	}

	/**
	 * Returns the uid of the last node element that carries one. It returns an empty string when
	 * none does or when reading fails, since every exception is swallowed.
	 */
	public static String getUidFromChapter(String path) {
		String strUid = "";
		XmlPullParser pullParser = null;
		FileInputStream inputStream = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			pullParser = factory.newPullParser();
			inputStream = new FileInputStream(path);
			pullParser.setInput(inputStream, "UTF-8");
			int evtType = pullParser.next();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("node".equals(pullParser.getName())) {
						String uid = pullParser.getAttributeValue(null, "uid");
						if (uid != null) {
							strUid = uid;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = pullParser.next();
			}
		} catch (Exception e) {
			// Do nothing.
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(UclassUtils.LOGTAG, "Close inputStream error : " + e);
				}
			}
		}
		return strUid;
	}

	/**
	 * 将秒数转换成时间
	 */
	private static String convertTime(String time) {
		// Unparseable input leaves ltime at 0, which gives 00:00:00.
		long ltime = 0;
		try {
			ltime = Long.parseLong(time);
		} catch (Exception e) {

		}
		// Splits the seconds into parts: 3725 gives hour 1, min 2, sec 5.
		int sec = (int) ltime % 60;
		int min = (int) ltime / 60 % 60;
		int hour = (int) ltime / 60 / 60;
		StringBuilder sb = new StringBuilder();

		// Each part is zero-padded to two digits, and larger hours simply print wider: 360000
		// seconds gives 100:00:00.
		if (hour < 10) {
			sb.append("0").append(hour).append(":");
		} else {
			sb.append(hour).append(":");
		}

		if (min < 10) {
			sb.append("0").append(min).append(":");
		} else {
			sb.append(min).append(":");
		}

		if (sec < 10) {
			sb.append("0").append(sec);
		} else {
			sb.append(sec);
		}
		return sb.toString();
	}
}
