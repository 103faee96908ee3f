// Stands in for the school's servers, on loopback over a data folder: the app server (AppServer), the
// update server (/update/), the attachment server (/attach/Upload, /attach/Download), the object store
// (ObjectStore, its own port), the FTP server (Apache ftpserver-core over <data>/ftp) and a plain
// stand-in for the sign-in server (/OAuthAuthorizationServer/: codes, tokens and the user's uid).
package localserver;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.util.Base64Coder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.codehaus.jackson.map.ObjectMapper;

public class LocalServer {
	/** The ports main() binds, named by src/main/assets/uclass.cfg. */
	public static final int HTTP_PORT = 18080, OSS_PORT = 18081, FTP_PORT = 18021;
	public static final String HOST = "127.0.0.1";
	static final ObjectMapper JSON = new ObjectMapper();

	/** The bound ports (0 given to the constructor picks a free one). */
	public int httpPort, ossPort, ftpPort;
	public File dataDir;
	private HttpServer http, oss;
	private FtpServer ftp;
	private ExecutorService threads;
	// Sign-in codes not yet taken, and the tokens given for them.
	private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	public LocalServer() {
		this(HTTP_PORT, OSS_PORT, FTP_PORT);
	}

	public LocalServer(int httpPort, int ossPort, int ftpPort) {
		this.httpPort = httpPort;
		this.ossPort = ossPort;
		this.ftpPort = ftpPort;
	}

	public String appUrl() { return "http://" + HOST + ":" + httpPort + "/app/appRequest"; }
	public String updateUrl() { return "http://" + HOST + ":" + httpPort + "/update/"; }
	public String attachUrl() { return "http://" + HOST + ":" + httpPort + "/attach/"; }
	public String ossUrl() { return "http://" + HOST + ":" + ossPort; }
	public String authUrl() { return "http://" + HOST + ":" + httpPort + "/OAuthAuthorizationServer/"; }

	public LocalServer start(File dir) throws Exception {
		dataDir = dir;
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		oss = HttpServer.create(new InetSocketAddress(HOST, ossPort), 0);
		httpPort = http.getAddress().getPort();
		ossPort = oss.getAddress().getPort();
		Map<String, Map<String, Object>> devices = read("devices.json", new HashMap<String, Map<String, Object>>());
		Map<String, String> ossAccounts = new HashMap<String, String>();
		startFtp(devices, ossAccounts);
		http.createContext("/app/appRequest", guard(new AppServer(this)));
		http.createContext("/update/", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				sendFile(ex, file("update", ex.getRequestURI().getPath().substring("/update/".length())));
			}
		}));
		http.createContext("/attach/", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				attach(ex);
			}
		}));
		http.createContext("/OAuthAuthorizationServer/", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				signIn(ex);
			}
		}));
		oss.createContext("/", guard(new ObjectStore(file("oss"), ossAccounts)));
		threads = Executors.newCachedThreadPool();
		http.setExecutor(threads);
		oss.setExecutor(threads);
		http.start();
		oss.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		oss.stop(0);
		ftp.stop();
		threads.shutdownNow();
	}

	/**
	 * One FTP user over <data>/ftp for the statistics account (UclassConfig's strings as the app
	 * reads them) and for each FTP device in devices.json; the object-store devices give the
	 * object store's accounts.
	 */
	private void startFtp(Map<String, Map<String, Object>> devices, Map<String, String> ossAccounts) throws Exception {
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = users.createUserManager();
		File root = file("ftp");
		root.mkdirs();
		addUser(um, root, Base64Coder.converToString(UclassConfig.STAT_ACTION, 3), Base64Coder.converToString(UclassConfig.STAT_DATA, 3));
		for (Map<String, Object> d : devices.values()) {
			int type = AppServer.num(d.get("deviceType"));
			if (type == 3) {
				ossAccounts.put(AppServer.s(d.get("ftpUser")), AppServer.s(d.get("ftpPWD")));
			} else if (type != 4) {
				addUser(um, root, AppServer.s(d.get("ftpUser")), AppServer.s(d.get("ftpPWD")));
			}
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(ftpPort);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(um);
		ftp = factory.createServer();
		ftp.start();
		ftpPort = factory.getListener("default").getPort();
	}

	private static void addUser(UserManager um, File root, String name, String password) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(root.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		um.save(user);
	}

	/** Upload: the multipart part with a file name is stored under a new key; Download: by key until e. */
	private void attach(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/Upload") && "POST".equals(ex.getRequestMethod())) {
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			for (String part : boundary.find() ? body.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
				if (name.find()) {
					String key = UUID.randomUUID().toString().replace("-", "")
							+ (name.group(1).contains(".") ? name.group(1).substring(name.group(1).lastIndexOf('.')) : "");
					FileUtils.writeByteArrayToFile(file("attach", key),
							part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
					send(ex, 200, "application/json", JSON.writeValueAsString(Collections.singletonMap("key", key)));
					return;
				}
			}
			send(ex, 400, "text/plain", "no file part");
		} else if (path.endsWith("/Download")) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (q.get("e") != null && Long.parseLong(q.get("e")) < System.currentTimeMillis() / 1000) {
				send(ex, 403, "text/plain", "link expired");
			} else {
				sendFile(ex, file("attach", q.get("Object")));
			}
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/**
	 * oauth/Authorize redirects to redirect_uri with a new code; oauth/Token takes a code it gave once
	 * and answers a new access token; Data/GetUid answers the uid that signin.json names for a token.
	 */
	private void signIn(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/oauth/Authorize")) {
			String code = UUID.randomUUID().toString();
			codes.add(code);
			String redirect = query(ex.getRequestURI().getRawQuery()).get("redirect_uri");
			ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
			send(ex, 302, "text/plain", "");
			return;
		}
		Map<String, String> form = query(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
		if (path.endsWith("/oauth/Token") && codes.remove(form.get("code"))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			// expires_in is a fixed 3600 that this stub never enforces: the token stays in tokens
			// and keeps working for as long as the server runs, whereas an OAuth server refuses an
			// access token once its lifetime has passed.
			send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":3600}");
		} else if (path.endsWith("/Data/GetUid") && tokens.contains(form.get("access_token"))) {
			// Every valid token gets the same answer, the whole of signin.json, whereas a sign-in
			// server answers for the user the token was issued to.
			send(ex, 200, "application/json", JSON.writeValueAsString(read("signin.json", new HashMap<String, Object>())));
		} else {
			send(ex, 401, "text/plain", "unknown code or token");
		}
	}

	/** A data-folder file (null when the path leaves the folder). */
	File file(String... parts) throws IOException {
		File f = dataDir;
		for (String p : parts) {
			f = new File(f, String.valueOf(p));
		}
		return f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) ? f : null;
	}

	/** A JSON file of the data folder as maps and lists, read on every request, or the default. */
	@SuppressWarnings("unchecked")
	<T> T read(String name, T dflt) throws IOException {
		File f = new File(dataDir, name);
		return f.isFile() ? (T) JSON.readValue(f, Object.class) : dflt;
	}

	static Map<String, String> query(String q) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : q == null || q.isEmpty() ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		copy(f, 0, f.length(), ex.getResponseBody());
		ex.close();
	}

	static void copy(File f, long from, long length, OutputStream out) throws IOException {
		InputStream in = FileUtils.openInputStream(f);
		try {
			IOUtils.copyLarge(in, out, from, length);
		} finally {
			in.close();
		}
	}

	/** A failing handler prints its error and answers 500 when it still can. */
	private static HttpHandler guard(final HttpHandler h) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					h.handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						send(ex, 500, "text/plain", String.valueOf(e));
					} catch (Exception ignored) {
						ex.close();
					}
				}
			}
		};
	}

	/** Starts the servers on the fixed ports over the folder given (default stubs/server-data) until killed. */
	public static void main(String[] args) throws Exception {
		LocalServer s = new LocalServer().start(new File(args.length > 0 ? args[0] : "stubs/server-data"));
		System.out.println("app server   " + s.appUrl() + "\nupdate       " + s.updateUrl() + "\nattachments  "
				+ s.attachUrl() + "\nobject store " + s.ossUrl() + "\nftp          " + HOST + ":" + s.ftpPort
				+ "\nsign-in      " + s.authUrl());
		Thread.currentThread().join();
	}
}
