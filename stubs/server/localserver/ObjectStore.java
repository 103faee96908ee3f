// Stands in for the object store (OSS) behind com.aliyun.android.oss: path-style /bucket/key kept
// under <data>/oss/bucket/key, OSS header signing checked against the accounts it was started with,
// GET (with Range), PUT, and multipart upload (?uploads, ?partNumber=&uploadId=, ?uploadId=).
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class ObjectStore implements HttpHandler {
	private final File root;
	/** accessId -> accessKey */
	private final Map<String, String> accounts;
	/** uploadId -> parts by number */
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<String, TreeMap<Integer, byte[]>>();

	ObjectStore(File root, Map<String, String> accounts) {
		this.root = root;
		this.accounts = accounts;
	}

	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		String rawQuery = ex.getRequestURI().getRawQuery();
		Map<String, String> q = LocalServer.query(rawQuery);
		byte[] body = IOUtils.toByteArray(ex.getRequestBody());
		int slash = path.indexOf('/');
		File f = new File(root, path);
		// The string to sign leaves out the x-oss- headers and takes the whole raw query, unlike
		// OSS, which adds the canonicalized x-oss- headers and signs only its listed
		// sub-resources.
		if (!signed(ex.getRequestHeaders(), method, "/" + path + (rawQuery == null ? "" : "?" + rawQuery))) {
			error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
		} else if (slash < 1 || slash == path.length() - 1 || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			error(ex, 400, "InvalidObjectName", "The object name is not valid.");
		} else if ("GET".equals(method)) {
			get(ex, f);
		} else if ("PUT".equals(method) && q.containsKey("uploadId")) {
			TreeMap<Integer, byte[]> parts = uploads.get(q.get("uploadId"));
			if (parts == null) {
				error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
				return;
			}
			parts.put(Integer.valueOf(q.get("partNumber")), body);
			ex.getResponseHeaders().set("ETag", etag(body));
			LocalServer.send(ex, 200, "text/plain", "");
		} else if ("PUT".equals(method)) {
			FileUtils.writeByteArrayToFile(f, body);
			ex.getResponseHeaders().set("ETag", etag(body));
			LocalServer.send(ex, 200, "text/plain", "");
		} else if ("POST".equals(method) && q.containsKey("uploads")) {
			String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			uploads.put(id, new TreeMap<Integer, byte[]>());
			xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + path.substring(0, slash) + "</Bucket><Key>"
					+ path.substring(slash + 1) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if ("POST".equals(method) && q.containsKey("uploadId")) {
			complete(ex, f, path, slash, q.get("uploadId"), new String(body, StandardCharsets.UTF_8));
		} else {
			error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
		}
	}

	/** "OSS id:base64(HMAC-SHA1(key, VERB\nContent-MD5\nContent-Type\nDate\n/bucket/key[?subresource]))" */
	private boolean signed(Headers h, String method, String resource) {
		String auth = h.getFirst("Authorization");
		int colon = auth == null ? -1 : auth.lastIndexOf(':');
		if (colon < 0 || !auth.startsWith("OSS ") || !accounts.containsKey(auth.substring(4, colon))) {
			return false;
		}
		String toSign = method + "\n" + AppServer.s(h.getFirst("Content-MD5")) + "\n" + AppServer.s(h.getFirst("Content-Type"))
				+ "\n" + AppServer.s(h.getFirst("Date")) + "\n" + resource;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(accounts.get(auth.substring(4, colon)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))).equals(auth.substring(colon + 1));
		} catch (Exception e) {
			return false;
		}
	}

	private void get(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		long size = f.length(), from = 0, to = size - 1;
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(AppServer.s(ex.getRequestHeaders().getFirst("Range")));
		boolean partial = range.matches();
		if (partial) {
			from = Long.parseLong(range.group(1));
			to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
			if (from > to) {
				error(ex, 416, "InvalidRange", "The requested range is not satisfiable.");
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
		// Every object comes back as application/octet-stream, and GET sends no ETag, unlike OSS,
		// which returns the Content-Type stored at upload and the object's ETag.
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 == 0 ? -1 : to - from + 1);
		LocalServer.copy(f, from, to - from + 1, ex.getResponseBody());
		ex.close();
	}

	/** Joins the listed parts, in the order listed, into the object; each ETag must match its part. */
	private void complete(HttpExchange ex, File f, String path, int slash, String id, String xml) throws IOException {
		TreeMap<Integer, byte[]> parts = uploads.get(id);
		if (parts == null) {
			error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Matcher part = Pattern.compile("<Part>(.*?)</Part>", Pattern.DOTALL).matcher(xml);
		// Parts are joined in the order listed, with no check that the numbers ascend or that
		// parts other than the last meet a minimum size, unlike OSS, which rejects parts out of
		// order or too small.
		while (part.find()) {
			Matcher number = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(part.group(1));
			Matcher tag = Pattern.compile("<ETag>(.*?)</ETag>", Pattern.DOTALL).matcher(part.group(1));
			byte[] data = number.find() ? parts.get(Integer.valueOf(number.group(1))) : null;
			if (data == null || !tag.find() || !etag(data).equals("\"" + tag.group(1).replace("&quot;", "").replace("\"", "").trim().toUpperCase() + "\"")) {
				error(ex, 400, "InvalidPart", "One or more of the specified parts could not be found or the ETag did not match.");
				return;
			}
			out.write(data);
		}
		FileUtils.writeByteArrayToFile(f, out.toByteArray());
		uploads.remove(id);
		// The ETag given is the MD5 of the joined data, unlike OSS, where the ETag of an object
		// built by multipart upload is not that digest.
		xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + "/" + path + "</Location><Bucket>" + path.substring(0, slash)
				+ "</Bucket><Key>" + path.substring(slash + 1) + "</Key><ETag>" + etag(out.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
	}

	private static String etag(byte[] data) {
		return "\"" + DigestUtils.md5Hex(data).toUpperCase() + "\"";
	}

	private static void xml(HttpExchange ex, int code, String xml) throws IOException {
		LocalServer.send(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	private static void error(HttpExchange ex, int code, String errorCode, String message) throws IOException {
		xml(ex, code, "<Error><Code>" + errorCode + "</Code><Message>" + message + "</Message></Error>");
	}
}
