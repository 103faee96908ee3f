// Stands in for the school's app server (<host><path>/appRequest): form fields serviceId and param
// ({"headers":{"paramters":{...}},"body":{...}}), answered {"headers":{"paramters":{...}},"body":{"content":...}}
// from the data folder's devices.json, homework.json and resources.json and from the requests it has seen.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
class AppServer implements HttpHandler {
	private final LocalServer server;
	/** account -> its current CASTGC; a CASTGC in ended was logged out or replaced by a newer one */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Set<String> ended = new HashSet<String>();
	/** the parameters of each hw_Do (plus completeId, completeTime), sh_UpdateDownInfo, res_DownBack, res_evaluate, res_SynchronizationUpload */
	private final List<Map<String, Object>> completions = new ArrayList<Map<String, Object>>(), bookDownloads = new ArrayList<Map<String, Object>>(),
			resDownloads = new ArrayList<Map<String, Object>>(), evaluations = new ArrayList<Map<String, Object>>(), packages = new ArrayList<Map<String, Object>>();

	AppServer(LocalServer server) {
		this.server = server;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = LocalServer.query(new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8));
		Map param = form.get("param") == null ? new HashMap() : LocalServer.JSON.readValue(form.get("param"), Map.class);
		Object paramters = param.get("headers") instanceof Map ? ((Map) param.get("headers")).get("paramters") : null;
		Map<String, Object> head = new LinkedHashMap<String, Object>();
		Object content = answer(s(form.get("serviceId")), paramters instanceof Map ? (Map) paramters : new HashMap(), head);
		if (content == null) {
			LocalServer.send(ex, 404, "text/plain", "unknown serviceId " + form.get("serviceId"));
		} else {
			LocalServer.send(ex, 200, "application/json", LocalServer.JSON.writeValueAsString(
					map("headers", map("paramters", head), "body", map("content", content))));
		}
	}

	private Object answer(String serviceId, Map<String, Object> p, Map<String, Object> head) throws IOException {
		String user = s(p.containsKey("userID") ? p.get("userID") : p.get("userId"));
		if ("auth_heart".equals(serviceId)) {
			String account = s(p.get("account")), tgc = s(p.get("CASTGC"));
			boolean current = !account.isEmpty() && !tgc.isEmpty() && !ended.contains(tgc);
			String older = current ? sessions.put(account, tgc) : null;
			if (older != null && !older.equals(tgc)) {
				ended.add(older);
			}
			return map("result", current ? "1" : "0");
		} else if ("auth_logout".equals(serviceId)) {
			ended.add(s(p.get("CASTGC")));
			sessions.values().remove(s(p.get("CASTGC")));
			return map("result", "1");
		} else if ("auth_logined".equals(serviceId)) {
			String sybmol = s(p.get("sybmol"));
			return map("result", sessions.containsValue(sybmol) || sessions.containsKey(sybmol) ? "1" : "0");
		} else if ("hw_GetHomeWorkStudentList".equals(serviceId)) {
			return map("result", map("dataList", homeworkList(user, s(p.get("beginDate")), s(p.get("endDate")))));
		} else if ("hw_Do".equals(serviceId)) {
			completions.remove(find(completions, "distributeId", p.get("distributeId"), "studentId", p.get("studentId")));
			Map<String, Object> c = new LinkedHashMap<String, Object>(p);
			c.put("completeId", UUID.randomUUID().toString().replace("-", ""));
			c.put("completeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			completions.add(c);
			head.put("completeId", c.get("completeId"));
			return map("result", "true");
		} else if ("hw_QueryHomeWorkComById".equals(serviceId)) {
			return completeInfo(find(completions, "completeId", p.get("completeId")));
		} else if ("att_Upload".equals(serviceId)) {
			return map("result", Arrays.asList(device("answers", "/answers/" + user)));
		} else if ("volume_Upload".equals(serviceId)) {
			return map("result", Arrays.asList(device("topics", "/topics/" + user)));
		} else if ("sh_UpdateDownInfo".equals(serviceId)) {
			bookDownloads.add(p);
			return map("result", "true");
		} else if ("res_Search".equals(serviceId)) {
			List<Object> hits = new ArrayList<Object>();
			for (Map<String, Object> r : resources()) {
				if (s(r.get("chapter_id")).equals(s(p.get("chapter_id"))) && s(r.get("res_type")).equals(s(p.get("res_type")))) {
					Map<String, Object> hit = new LinkedHashMap<String, Object>(r);
					hit.remove("devices");
					int downloads = num(r.get("down_numb"));
					for (Map<String, Object> d : resDownloads) {
						downloads += s(d.get("resId")).equals(s(r.get("resource_id"))) && "1".equals(s(d.get("downStatus"))) ? 1 : 0;
					}
					hit.put("down_numb", String.valueOf(downloads));
					hits.add(hit);
				}
			}
			int page = Math.max(1, num(p.get("_APP_P_NO"))), size = Math.max(1, num(p.get("_APP_P_ROW_SIZE")));
			return map("_APP_RESULT_OPT_CODE", "110", "_APP_RESULT_COUNT", hits.size(), "_APP_RESULT_LIST",
					hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size)));
		} else if ("res_Down".equals(serviceId)) {
			List<Object> devices = new ArrayList<Object>();
			Map<String, Object> r = find(resources(), "resource_id", p.get("resID"));
			for (Map<String, Object> d : r == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) r.get("devices")) {
				devices.add(device(s(d.get("device")), s(d.get("relativeURL"))));
			}
			return map("result", devices);
		} else if ("res_DownBack".equals(serviceId)) {
			resDownloads.add(p);
			return map("_APP_RESULT_OPT_CODE", "110");
		} else if ("res_evaluate".equals(serviceId)) {
			boolean evaluated = find(evaluations, "userID", p.get("userID"), "resID", p.get("resID")) != null;
			if (!evaluated) {
				evaluations.add(p);
			}
			return map("_APP_RESULT_OPT_CODE", evaluated ? "111" : "110");
		} else if ("res_SynchronizationUploadInfo".equals(serviceId)) {
			return map("_APP_RESULT_OPT_CODE", "110", "_APP_RESULT_LIST", Arrays.asList(
					device("sync", "/sync/" + s(p.get("chapterId")) + "/" + UUID.randomUUID().toString().replace("-", "") + ".res")));
		} else if ("res_SynchronizationUpload".equals(serviceId)) {
			packages.add(p);
			return map("_APP_RESULT_OPT_CODE", "110");
		} else if ("res_SynchronizationDownload".equals(serviceId)) {
			// the chapter's packages uploaded by others, newest first (the app downloads the first it can fetch)
			List<Object> devices = new ArrayList<Object>();
			for (Map<String, Object> k : packages) {
				if (s(k.get("chapterId")).equals(s(p.get("chapterId"))) && !s(k.get("userId")).equals(user)) {
					devices.add(0, device("sync", "/" + s(k.get("resName"))));
				}
			}
			return map("result", devices);
		}
		return null;
	}

	/** The student's homework published (by date) from begin to end, with the student's completion. */
	private List<Object> homeworkList(String user, String begin, String end) throws IOException {
		List<Object> list = new ArrayList<Object>();
		Map<String, Object> data = server.read("homework.json", new HashMap<String, Object>());
		for (Map<String, Object> h : homework(data)) {
			Map<String, Object> cls = classOf(data, h);
			Map<String, Object> students = students(cls);
			String day = s(h.get("publishTime")).length() < 10 ? "" : s(h.get("publishTime")).substring(0, 10);
			if (!students.containsKey(user) || day.compareTo(begin) < 0 || day.compareTo(end) > 0) {
				continue;
			}
			Map<String, Object> c = find(completions, "distributeId", h.get("distributeId"), "studentId", user);
			Map<String, Object> d = device(s(h.containsKey("device") ? h.get("device") : "homework"), s(h.get("filePath")));
			list.add(map("distribute_id", h.get("distributeId"), "homework_id", h.get("homeworkId"), "subject_id", h.get("subjectId"),
					"subject", h.get("subject"), "title", h.get("title"), "publish_time", h.get("publishTime"), "dead_line", h.get("deadLine"),
					"teacher_id", h.get("teacherId"), "teacher", h.get("teacher"), "class_id", h.get("classId"), "class_name", cls.get("className"),
					"filePath", h.get("filePath"), "ftp_host", d.get("ftpHost"), "ftp_port", d.get("ftpPort"), "ftp_user", d.get("ftpUser"),
					"ftp_pwd", d.get("ftpPWD"), "http_url", d.get("httpURL"), "device_type", d.get("deviceType"),
					"student_id", user, "student", students.get(user), "complete_id", get(c, "completeId"),
					"complete_status", c == null ? 0 : num(c.get("completeStatus")), "error_count", get(c, "errorCount"),
					"correct_count", get(c, "correctCount"), "correct_rate", get(c, "correctRate"),
					"objective_error_count", get(c, "objectiveErrorCount"), "subjective_error_count", get(c, "subjectiveErrorCount"),
					"star_level", get(c, "starLevel"), "used_times", get(c, "usedTimes")));
		}
		return list;
	}

	/**
	 * The completion with its class's statistics over the stored completions of its distribution:
	 * members on time / late (completed after deadLine) / unfinished, grade counts by correctRate
	 * (90, 75, 60), the mean correctRate, and per topic the share of "1"/"true" results (topicId and
	 * result are parallel comma-separated lists).
	 */
	private Map<String, Object> completeInfo(Map<String, Object> c) throws IOException {
		if (c == null) {
			return map();
		}
		Map<String, Object> data = server.read("homework.json", new HashMap<String, Object>());
		Map<String, Object> h = find(homework(data), "distributeId", c.get("distributeId"));
		h = h == null ? c : h;
		String classId = s(h.get("classId"));
		Map<String, Object> students = students(classOf(data, h));
		List<Object> ontime = new ArrayList<Object>(), late = new ArrayList<Object>(), unfinished = new ArrayList<Object>();
		for (Map.Entry<String, Object> st : students.entrySet()) {
			Map<String, Object> sc = find(completions, "distributeId", c.get("distributeId"), "studentId", st.getKey());
			(sc == null ? unfinished : s(sc.get("completeTime")).compareTo(s(h.get("deadLine"))) <= 0 ? ontime : late)
					.add(map("userName", st.getValue(), "userId", st.getKey(), "classId", classId));
		}
		int[] grades = new int[4];
		int sum = 0, count = 0;
		Map<String, int[]> topics = new LinkedHashMap<String, int[]>();
		for (Map<String, Object> sc : completions) {
			if (s(sc.get("distributeId")).equals(s(c.get("distributeId")))) {
				int rate = num(sc.get("correctRate"));
				sum += rate;
				count++;
				grades[rate >= 90 ? 0 : rate >= 75 ? 1 : rate >= 60 ? 2 : 3]++;
				String[] ids = s(sc.get("topicId")).split(","), results = s(sc.get("result")).split(",");
				for (int i = 0; i < ids.length; i++) {
					if (!ids[i].trim().isEmpty()) {
						int[] t = topics.containsKey(ids[i].trim()) ? topics.get(ids[i].trim()) : new int[2];
						topics.put(ids[i].trim(), t);
						t[1]++;
						t[0] += i < results.length && ("1".equals(results[i].trim()) || "true".equalsIgnoreCase(results[i].trim())) ? 1 : 0;
					}
				}
			}
		}
		List<Object> topicSta = new ArrayList<Object>();
		for (Map.Entry<String, int[]> t : topics.entrySet()) {
			topicSta.add(map("topicId", t.getKey(), "rate", String.valueOf(t.getValue()[0] * 100 / t.getValue()[1])));
		}
		return map("ontimeMem", ontime, "timeoutMem", late, "unfinishedMem", unfinished,
				"classList", Arrays.asList(map("classId", classId, "classMembers", students.size())),
				"homeWorkTopicSta", topicSta,
				"homeWorkSta", map("aCount", grades[0], "bCount", grades[1], "cCount", grades[2], "dCount", grades[3],
						"classCorrectRate", String.valueOf(count == 0 ? 0 : sum / count)),
				"homeWork", map("createTime", h.get("createTime"), "deadLine", h.get("deadLine"), "homeworkId", h.get("homeworkId"),
						"publishTime", h.get("publishTime")),
				"homeWorkComplete", c);
	}

	/** A device of devices.json with this machine's address for its type (3 object store, 4 attachment server, else FTP). */
	private Map<String, Object> device(String name, String relativeURL) throws IOException {
		Map<String, Object> devices = server.read("devices.json", new HashMap<String, Object>());
		Map<String, Object> d = new LinkedHashMap<String, Object>(devices.containsKey(name) ? (Map) devices.get(name) : new HashMap());
		int type = num(d.get("deviceType"));
		d.put("ftpHost", type == 3 ? server.ossUrl() : type == 4 ? server.attachUrl() : LocalServer.HOST);
		d.put("ftpPort", type == 3 ? server.ossPort : type == 4 ? server.httpPort : server.ftpPort);
		if (!d.containsKey("httpURL")) {
			d.put("httpURL", "");
		}
		d.put("relativeURL", relativeURL);
		return d;
	}

	private List<Map<String, Object>> resources() throws IOException {
		return server.read("resources.json", new ArrayList<Map<String, Object>>());
	}

	private static List<Map<String, Object>> homework(Map<String, Object> data) {
		return data.containsKey("homework") ? (List) data.get("homework") : new ArrayList<Map<String, Object>>();
	}

	private static Map<String, Object> classOf(Map<String, Object> data, Map<String, Object> h) {
		Map classes = data.containsKey("classes") ? (Map) data.get("classes") : new HashMap();
		return classes.containsKey(s(h.get("classId"))) ? (Map) classes.get(s(h.get("classId"))) : new HashMap<String, Object>();
	}

	/** userId -> userName */
	private static Map<String, Object> students(Map<String, Object> cls) {
		return cls.containsKey("students") ? (Map) cls.get("students") : new HashMap<String, Object>();
	}

	/** The first entry whose fields equal the given values (compared as text). */
	private static Map<String, Object> find(List<Map<String, Object>> list, Object... fieldValues) {
		for (Map<String, Object> m : list) {
			boolean match = true;
			for (int i = 0; i < fieldValues.length; i += 2) {
				match &= s(m.get(fieldValues[i])).equals(s(fieldValues[i + 1]));
			}
			if (match) {
				return m;
			}
		}
		return null;
	}

	private static Object get(Map<String, Object> m, String key) {
		return m == null ? null : m.get(key);
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	static String s(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static int num(Object o) {
		try {
			return Integer.parseInt(s(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
