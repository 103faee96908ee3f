/*
 * Keeps a per-subject store of wrong-answer topics on local storage. Constructing a handler fills
 * the static subject tables from SubjectInfo.SUBJECT_INFO, creates each subject's directory and
 * the temp directories, and sets up a pretty-printing JSON writer. appendNewErrorTopics parses an
 * incoming JSON array and either writes it directly or merges it by "id" into the subject's
 * data/topics.json, copying the referenced images from the homework directory. It then rewrites
 * that subject's count in info.json and raises its update number in version.json. The static maps
 * are shared by all instances and are filled only once a handler has been constructed.
 */
package com.midero.uclass.topics;

import android.content.Context;
import android.text.TextUtils;

import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorTopicsHandler {
	/**
	 * Maps subject id to that subject's directory under ERROR_TOPICS_PATH; filled by
	 * loadSubjectInfo and read by getSubjectPath.
	 */
	public static Map<String, String> subjectErrorPath = new HashMap<String, String>();
	/**
	 * Cleared and rebuilt on each construction; used to seed the entries of a new info.json or
	 * version.json.
	 */
	public static List<SubjectInfo> subjectList = new ArrayList<SubjectInfo>();
	public static Map<String, String> subjectNameMap = new HashMap<String, String>();
	/**
	 * Stays empty until createTempDir has run.
	 */
	public static String LOCAL_TMP_DIR = "";
	public static String REMOTE_TMP_DIR = "";

	private Context mContext;
	private ObjectWriter ow;

	public ErrorTopicsHandler(Context context) {
		mContext = context;
		loadSubjectInfo();
		createTempDir();
		ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
	}

	/**
	 * mkdirs also creates missing parents, so each level exists afterwards; the static temp paths
	 * are reassigned on every call, whether or not the directories already existed.
	 */
	public void createTempDir() {
		String tmpTopicDir = LocalFileUtils.ERROR_TOPICS_PATH + "/temp";
		if (!LocalFileUtils.testFileExist(tmpTopicDir)) {
			File tmpDir = new File(tmpTopicDir);
			tmpDir.mkdirs();
		}
		LOCAL_TMP_DIR = tmpTopicDir + "/localtmp";
		if (!LocalFileUtils.testFileExist(LOCAL_TMP_DIR)) {
			File tmpDir = new File(LOCAL_TMP_DIR);
			tmpDir.mkdirs();
		}
		REMOTE_TMP_DIR = tmpTopicDir + "/remotetmp";
		if (!LocalFileUtils.testFileExist(REMOTE_TMP_DIR)) {
			File tmpDir = new File(REMOTE_TMP_DIR);
			tmpDir.mkdirs();
		}
	}

	/**
	 * Adds the given error topics to the subject's topics file and updates
	 * the info and version files.
	 * 
	 * @throws org.json.JSONException
	 */
	public void appendNewErrorTopics(String subjectId, String homeworkPath,
			String errorTopics) throws JSONException {
		// If any argument is empty, the method returns without touching any file.
		if (TextUtils.isEmpty(subjectId) || TextUtils.isEmpty(errorTopics)
				|| TextUtils.isEmpty(homeworkPath)) {
			return;
		}
		JSONArray newTopicArray = null;
		// Malformed JSON is swallowed here; newTopicArray stays null and the method returns at the
		// next check.
		try {
			newTopicArray = new JSONArray(errorTopics);
		} catch (JSONException e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		}
		if (newTopicArray == null || newTopicArray.length() < 1) {
			return;
		}
		String subjectPath = getSubjectPath(subjectId);
		// createFileAndPath creates topics.json when it is missing, so exists() is false only if
		// that creation failed.
		File jsonFile = createFileAndPath(subjectPath);
		if(jsonFile.exists()){
			String oldErrorTopics = getErrorTopicsFromFile(jsonFile);
			File infoFile = new File(LocalFileUtils.ERROR_TOPICS_PATH + "/info.json");
			File verionFIle = new File(LocalFileUtils.ERROR_TOPICS_PATH + "/version.json");
			int topicsCount=0;
			// An empty file, such as one just created, has nothing to merge: images for every
			// topic are copied and the raw errorTopics string is written unchanged, so the count
			// is the new array's length.
			if (TextUtils.isEmpty(oldErrorTopics)) {
				for (int i = 0; i < newTopicArray.length(); i++) {
					JSONObject obj = newTopicArray.getJSONObject(i);
					copyImgToSubjectPath(obj, homeworkPath, subjectPath);
				}
				try {
					topicsCount = newTopicArray.length();
					writeTopicsToFile(jsonFile, errorTopics);
				} catch (Exception e) {
					if (UclassUtils.IS_DEBUG) {
						e.printStackTrace();
					}
				}
			} else {
				// Returns the number of distinct ids after merging; for example, 3 old ids plus 2
				// new ones, one of which repeats, gives 4.
				topicsCount=mergeToOldTopics(newTopicArray, oldErrorTopics, homeworkPath,
						subjectPath, jsonFile);
			}
			// Both the count and the version are updated even when the write in the first branch
			// failed.
			updateErrorTopicsInfo(subjectId, topicsCount, infoFile);
			// keep the base version, increment the update number
			updateVersionInfo(subjectId, -2, -1, verionFIle);
		}
	}

	/**
	 * Reads info.json, or creates it with one entry per subject in subjectList, then sets
	 * errorCount on each entry whose id matches and rewrites the whole file; an id missing from
	 * the file is not added.
	 */
	private synchronized void updateErrorTopicsInfo(String subjectId,
			int errorCount, File infoFile) {
		ErrorInfo vInfo = null;
		FileInputStream fi = null;
		FileOutputStream fs = null;
		try {
			if (!infoFile.exists()) {
				infoFile.createNewFile();
				vInfo = new ErrorInfo();
				getErrorInfo(vInfo);
			} else {
				fi = new FileInputStream(infoFile);
				ObjectMapper objMap = new ObjectMapper();
				vInfo = objMap.readValue(fi, ErrorInfo.class);
			}
			// Opening this stream truncates info.json, so the file ends up holding only what ow
			// writes below.
			fs = new FileOutputStream(infoFile);
			if (vInfo == null) {
				return;
			}
			for (int i = 0; i < vInfo.subjects.size(); i++) {
				String id = vInfo.subjects.get(i).getId();
				if (subjectId.equals(id)) {
					vInfo.subjects.get(i).setErrorCount(errorCount);
				}
			}
			if (fs != null) {
				ow.writeValue(fs, vInfo);
			}
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one entry per subject, using the English name as name and the Chinese name as title;
	 * the error count keeps its default.
	 */
	private void getErrorInfo(ErrorInfo vInfo) {
		for (SubjectInfo info : subjectList) {
			SubjectErrorInfo errorInfo = new SubjectErrorInfo();
			errorInfo.setId(info.getSubjectId());
			errorInfo.setName(info.getSubjectNameEn());
			errorInfo.setTitle(info.getSubjectNameCh());
			vInfo.subjects.add(errorInfo);
		}
	}

	/**
	 * Creates info.json with the initial subject entries if it does not exist.
	 */
	public void initTopicInfo() {
		// An existing info.json is left as it is; only a missing file is seeded.
		File infoFile = new File(LocalFileUtils.ERROR_TOPICS_PATH
				+ "/info.json");
		FileOutputStream fs = null;
		try {
			if (!infoFile.exists()) {
				infoFile.createNewFile();
				ErrorInfo vInfo = new ErrorInfo();
				getErrorInfo(vInfo);
				fs = new FileOutputStream(infoFile);
				if (vInfo != null && fs != null) {
					ow.writeValue(fs, vInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates version.json with a fresh SyncVersion per subject when absent; otherwise rebuilds
	 * each entry's SyncVersion from its stored versionNum string so callers can adjust base and
	 * update numbers. Returns null if reading fails.
	 */
	public VersionList loadVersionListInfo(File versionFile) {
		FileInputStream fi = null;
		FileOutputStream fs = null;
		VersionList version = null;
		try {
			if (!versionFile.exists()) {
				versionFile.createNewFile();
				version = new VersionList();
				for (SubjectInfo info : subjectList) {
					SyncVersion sv = new SyncVersion();
					SubjectVersion vs = new SubjectVersion();
					vs.setSubjectId(info.getSubjectId());
					vs.setVersionNum(sv.toString());
					vs.setSyncVersion(sv);
					version.version.add(vs);
				}
				fs = new FileOutputStream(versionFile);
				if (fs != null) {
					try {
						ow.writeValue(fs, version);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				fi = new FileInputStream(versionFile);
				ObjectMapper objMap = new ObjectMapper();
				version = objMap.readValue(fi, VersionList.class);
				if (version != null) {
					for (SubjectVersion vs : version.version) {
						SyncVersion sv = new SyncVersion(vs.getVersionNum());
						vs.setSyncVersion(sv);
					}
				}
			}
		} catch (Exception e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}

	/**
	 * Updates the version of a subject. A value of -1 increments the current
	 * number, a base version of -2 keeps the current base version.
	 */
	public void updateVersionInfo(String subjectId, int baseVersion,
			int updateNum, File versionFile) {
		// The list must be loaded before the stream below is opened, because opening it truncates
		// version.json.
		VersionList version = loadVersionListInfo(versionFile);
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(versionFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (version != null) {
			for (SubjectVersion vs : version.version) {
				if (subjectId.equals(vs.getSubjectId())) {
					SyncVersion sv = vs.getSyncVersion();
					int baseNum = sv.getBaseVersionNum();
					int upNum = sv.getUpdateNum();
					// A baseVersion of -1 adds one, -2 keeps the current value and any other value
					// replaces it; updateNum -1 adds one, otherwise it is set as given. For
					// example, base 3 update 5 called with (-2, -1) becomes base 3 update 6.
					if (baseVersion == -1) {
						baseNum += 1;
						sv.setBaseVersionNum(baseNum);
					} else if (baseVersion != -2) {
						sv.setBaseVersionNum(baseVersion);
					}

					if (updateNum == -1) {
						upNum += 1;
						sv.setUpdateNum(upNum);
					} else {
						sv.setUpdateNum(updateNum);
					}
					// Regenerates the stored string so the file reflects the new numbers.
					vs.setVersionNum(sv.toString());
				}
			}
			if (fs != null) {
				try {
					ow.writeValue(fs, version);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (fs != null) {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Merges the new topics into the old ones. A new topic replaces an old
	 * topic with the same id and moves to the end; images are copied only for
	 * topics that were not present before.
	 * 
	 * @param newTopicsArray
	 * @param oldErrorTopics
	 * @param sourcePath
	 * @param desPath
	 * @param jsonDataFile
	 * @return the number of topics after merging
	 */
	public int mergeToOldTopics(JSONArray newTopicsArray, String oldErrorTopics,
			String sourcePath, String desPath, File jsonDataFile)
			throws JSONException {
		// Insertion order is kept; a put on an existing key keeps its old position, so a replaced
		// topic is removed first to move it to the end. For example, old [a, b] plus new [a] gives
		// [b, a].
		Map<String, JSONObject> topicsMap = new LinkedHashMap<String, JSONObject>();
		JSONArray oldJsonArray = new JSONArray(oldErrorTopics);
		loadTopicsToMap(topicsMap, oldJsonArray);
		for (int i = 0; i < newTopicsArray.length(); i++) {
			JSONObject topic = newTopicsArray.getJSONObject(i);
			// A new topic without "id" throws JSONException to the caller before anything is
			// written.
			String topicId = topic.getString("id");
			if (topicsMap.containsKey(topicId)) {
				topicsMap.remove(topicId);
			} else {
				copyImgToSubjectPath(topic, sourcePath, desPath);
			}
			topicsMap.put(topicId, topic);
		}
		JSONArray mergedTopics = new JSONArray();
		Iterator<Map.Entry<String, JSONObject>> iter = topicsMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, JSONObject> entry = iter.next();
			JSONObject obj = entry.getValue();
			mergedTopics.put(obj);
		}
		// The whole file is rewritten with the merged array.
		writeTopicsToFile(jsonDataFile, mergedTopics.toString());
		return topicsMap.size();
	}

	/**
	 * Copies the images listed in the topic's "res" array from sourcePath to
	 * desPath.
	 * 
	 * @param topic
	 * @param sourcePath
	 * @param desPath
	 * @throws JSONException
	 */
	private void copyImgToSubjectPath(JSONObject topic, String sourcePath,
			String desPath) throws JSONException {
		JSONArray imgArra = null;
		try {
			// A topic without a "res" array throws here; the exception is caught and nothing is
			// copied.
			imgArra = topic.getJSONArray("res");
		} catch (Exception e) {
			// the topic has no images
		}
		if (imgArra != null && imgArra.length() >= 1) {
			for (int i = 0; i < imgArra.length(); i++) {
				String imgPath = imgArra.getString(i);
				// Image paths are appended directly to the directory strings, so they need a
				// leading separator; an entry that resolves outside either directory, for example
				// through "..", is skipped.
				if (!isInsideDir(desPath, desPath + imgPath)
						|| !isInsideDir(sourcePath, sourcePath + imgPath)) {
					continue;
				}
				int index = imgPath.lastIndexOf("/");
				String parentPath = imgPath.substring(0, index);
				File parent = new File(desPath + parentPath);
				if (!parent.exists()) {
					parent.mkdirs();
				}
				File desFile = new File(desPath + imgPath);
				// An existing image is never overwritten.
				if (desFile.exists()) {
					// Only this entry is skipped; later entries of this topic are still copied.
					continue; // res exists.
				}
				File sourseFile = new File(sourcePath + imgPath);

				InputStream input = null;
				OutputStream output = null;
				try {
					input = new FileInputStream(sourseFile);
					output = new FileOutputStream(desFile);
					IOUtils.copy(input, output);
				} catch (Exception e) {
					if (UclassUtils.IS_DEBUG) {
						e.printStackTrace();
					}
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops "/a/bc"
	 * from counting as inside "/a/b". An IOException yields false, so that entry is skipped.
	 */
	private static boolean isInsideDir(String basePath, String filePath) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A duplicate id overwrites the earlier topic but keeps its first position; a topic without
	 * "id" throws.
	 */
	private void loadTopicsToMap(Map<String, JSONObject> topicsMap,
			JSONArray topicsArray) throws JSONException {
		for (int i = 0; i < topicsArray.length(); i++) {
			JSONObject topic = topicsArray.getJSONObject(i);
			String topicId = topic.getString("id");
			topicsMap.put(topicId, topic);
		}
	}

	/**
	 * FileWriter truncates the file, and the string is written as given, with no validation.
	 */
	private void writeTopicsToFile(File jsonFile, String errorTopics) {
		Writer wt = null;
		try {
			wt = new BufferedWriter(new FileWriter(jsonFile));
			wt.write(errorTopics);
			wt.flush();
		} catch (IOException e) {
			if (UclassUtils.IS_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (wt != null) {
				try {
					wt.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lines are joined without separators. An unreadable or empty file yields an empty string,
	 * which appendNewErrorTopics treats as having no existing topics.
	 */
	public String getErrorTopicsFromFile(File jsonFile) {
		StringBuilder oldTopics = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(jsonFile));
			String temp = null;
			while ((temp = br.readLine()) != null) {
				oldTopics.append(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return oldTopics.toString();
	}

	/**
	 * mkdir creates only the last level, so this relies on the subject directory already made by
	 * getErrorSubjectPath during construction.
	 */
	private File createFileAndPath(String subjectPath) {
		File dataPath = new File(subjectPath + "/data");
		if (!dataPath.exists()) {
			dataPath.mkdir();
		}
		File topicsFile = new File(dataPath.getAbsolutePath() + "/topics.json");
		if (!topicsFile.exists()) {
			try {
				topicsFile.createNewFile();
			} catch (IOException e) {
				if (UclassUtils.IS_DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return topicsFile;
	}

	/**
	 * Returns null for an id not loaded from SUBJECT_INFO.
	 */
	private String getSubjectPath(String subjectId) {
		return subjectErrorPath.get(subjectId);
	}

	/**
	 * Each entry is split on commas as id, Chinese name, English name; an entry with fewer than
	 * three fields throws ArrayIndexOutOfBoundsException. The name maps are not cleared, so ids
	 * from earlier loads remain.
	 */
	private void loadSubjectInfo() {
		subjectList.clear();
		for (String s : SubjectInfo.SUBJECT_INFO) {
			String[] subjectStr = s.split(",");
			SubjectInfo subject = new SubjectInfo();
			subject.setSubjectId(subjectStr[0]);
			subject.setSubjectNameCh(subjectStr[1]);
			subject.setSubjectNameEn(subjectStr[2]);
			subjectList.add(subject);
			subjectNameMap.put(subjectStr[0], subjectStr[2]);
			subjectErrorPath.put(subjectStr[0],
					getErrorSubjectPath(subjectStr[2]));
		}
	}

	/**
	 * The subject's English name is used as its directory name and created if absent.
	 */
	private String getErrorSubjectPath(String subjectNameEn) {
		String errorTopicPath = LocalFileUtils.ERROR_TOPICS_PATH + "/";
		String errorSubjectPath = errorTopicPath + subjectNameEn;
		if (!LocalFileUtils.testFileExist(errorSubjectPath)) {
			File subjectFile = new File(errorSubjectPath);
			subjectFile.mkdirs();
		}
		return errorSubjectPath;
	}

}
