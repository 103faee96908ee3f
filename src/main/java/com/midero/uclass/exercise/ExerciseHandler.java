/*
 * Keeps an exercise record for each book in the file history/record.json under the book's entity
 * path, with the book id always read from Cordova argument 0. getRecordInfoStatus reports whether
 * that file exists. initRecordInfo parses the JSON text in argument 1 and writes it over any
 * existing file. updateRecordInfo reads the file, finds the chapter whose "id" matches the
 * result's "pId", then that chapter's section whose "id" matches the result's "id", and overwrites
 * the section's counts, rate, answer and time. initRecordInfo must have run first, because update
 * reads the file and a missing file ends in a caught, printed IOException. One static ObjectMapper
 * serves every call.
 */
package com.midero.uclass.exercise;

import android.text.TextUtils;

import com.midero.uclass.pdf.BookInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CordovaArgs;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONException;

public class ExerciseHandler {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private final static ObjectMapper objectMapper = new ObjectMapper();
	private static String HISTORY_DIR = "/history";
	private static String RECORD_JSON = "record.json";

	/**
	 * 判断该书的record.json文件是否存在<br>
	 * @param args
	 * @throws JSONException
	 */
	public String getRecordInfoStatus(CordovaArgs args) throws JSONException {
		String bookId = args.getString(0);

		BookInfo bookInfo = UclassUtils.getBookById(bookId);

		File recordJsonFile = new File(bookInfo.getEntityPath() + HISTORY_DIR
				+ "/" + RECORD_JSON);

		return recordJsonFile.exists() ? "true" : "false";
	}

	/**
	 * record初始化<br>
	 * 已经存在的文件则覆盖
	 * 
	 * @param args
	 *            初始化数据内容
	 * @throws JSONException
	 */
	public void initRecordInfo(CordovaArgs args) throws JSONException {
		String bookId = args.getString(0);
		String recordContent = args.getString(1);

		BookInfo bookInfo = UclassUtils.getBookById(bookId);

		// 1、判断history路径，不存在则创建
		File historyDir = new File(bookInfo.getEntityPath() + HISTORY_DIR);
		// If the directory cannot be created, writeValue below throws an IOException, which is
		// caught and printed.
		if (!historyDir.exists()) {
			historyDir.mkdirs();
		}

		// 2、创建record.json文件
		File recordFile = new File(historyDir, RECORD_JSON);

		try {
			// The text is parsed before anything is written, so invalid JSON throws here and
			// leaves an existing record.json untouched.
			JsonNode recordNode = objectMapper.readTree(recordContent);
			objectMapper.writeValue(recordFile, recordNode);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新record信息
	 * 
	 * @param args
	 * @throws JSONException
	 */
	public void updateRecordInfo(CordovaArgs args) throws JSONException {
		String bookId = args.getString(0);

		BookInfo bookInfo = UclassUtils.getBookById(bookId);

		try {
			JsonNode resultNode = objectMapper.readTree(args.getString(1));

			File recordJsonFile = new File(bookInfo.getEntityPath()
					+ HISTORY_DIR + "/" + RECORD_JSON);
			JsonNode recordNode = objectMapper
					.readTree(new FileInputStream(recordJsonFile));

			// A null result means no chapter or section matched, or the new result scored worse;
			// in either case the file is not rewritten.
			JsonNode needUpdateNode = findChapterNode(recordNode, resultNode);

			if (needUpdateNode != null) {
				SimpleDateFormat mDateFormat = new SimpleDateFormat(
						DATE_FORMAT, Locale.CHINA);

				ObjectNode objNode = (ObjectNode) needUpdateNode;

				// These values are read with getTextValue, so the result fields must be JSON
				// strings: a numeric node yields null.
				objNode.put("topicCount", resultNode.get("topicCount")
						.getTextValue());
				objNode.put("errorCount", resultNode.get("errorCount")
						.getTextValue());
				objNode.put("time", mDateFormat.format(new Date()));
				objNode.put("rate", resultNode.get("rate").getTextValue());
				objNode.put("answer", resultNode.get("answer").getTextValue());

				// needUpdateNode is a live child of recordNode, so writing recordNode saves the
				// edited section along with the rest of the record.
				objectMapper.writeValue(recordJsonFile, recordNode);
			}

		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The top level must be an array of chapters. The loop stops at the first chapter whose id
	 * equals pId, even when no section in it matches.
	 */
	private JsonNode findChapterNode(JsonNode recordNode, JsonNode resultNode) {
		JsonNode needUpdateNode = null;
		if (recordNode.isArray()) {
			for (int i = 0; i < recordNode.size(); i++) {
				JsonNode itemNode = recordNode.get(i);

				String chapterId = itemNode.get("id").getTextValue();
				if (chapterId.equals(resultNode.get("pId").getTextValue())) {
					JsonNode sections = itemNode.get("sections");

					needUpdateNode = findSectionNode(sections, resultNode);
					break;
				}
			}
		}

		return needUpdateNode;
	}

	/**
	 * Returns the matching section only if the new result is at least as good, meaning its
	 * errorCount is no higher than the stored one. It returns null when the section is missing or
	 * the result is worse.
	 */
	private JsonNode findSectionNode(JsonNode sections, JsonNode resultNode) {
		if (sections.isArray()) {
			for (int j = 0; j < sections.size(); j++) {
				JsonNode sectionNode = sections.get(j);

				String id = sectionNode.get("id").getTextValue();
				if (id.equals(resultNode.get("id").getTextValue())) {
					String errorCount = sectionNode.get("errorCount")
							.getTextValue();
					// An empty stored errorCount counts as a section with no previous attempt, so
					// the result is accepted without comparing.
					if (!TextUtils.isEmpty(errorCount)) {
						int eCount = Integer.parseInt(errorCount);
						int resultErrorCount = Integer.parseInt(resultNode
								.get("errorCount").getTextValue());

						// For example, a stored "3" with a new "2" returns the section for update,
						// while a new "5" falls to the break and returns null.
						if (resultErrorCount <= eCount) {
							return sectionNode;
						}
					} else {
						return sectionNode;
					}
					break;
				}
			}
		}
		return null;
	}
}
