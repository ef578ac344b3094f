// Part of the server stand-in (stubs/): the file server, not the real one.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The file server on HTTP (shared/protocol.md "File server", gaps/files.md §1), plus the admin
 * requests of whoever runs the stand-in:
 * <ul>
 * <li>POST /file/upload (hash, fromuid, vercode) gives {token, key, url}; POST url (multipart, the
 * part named "file") stores the bytes and gives {fid};</li>
 * <li>POST /file/download or /file/image (fid, fromuid, vercode) gives {errcode:0, url} or
 * {errcode:1}; GET url gives the bytes;</li>
 * <li>POST /admin/system (appkey, cid, text) sends a system message to that user;</li>
 * <li>POST /admin/drop (appkey, cid) closes that user's live IM connection.</li>
 * </ul>
 * Every reply has a Content-Length. The emoticon pack is served under its fixed fid.
 */
final class FileServer {
	static final String PACK_FID = "c00491677735021792154de316703732c531514bce841cfe25872";
	static final int PACK_HEADER = 1402;
	static final int MAX_FILE = 1 << 20; // the SDK downloads at most 1 MiB

	private record Upload(String key, String hash) {
	}

	private final Im mIm;
	private final String mBase;
	private final HttpServer mServer;
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
	private final Map<String, Upload> mUploads = new ConcurrentHashMap<>(); // by token
	private final SecureRandom mRandom = new SecureRandom();

	FileServer(Im im, String emoticonDir, int port) throws IOException {
		mIm = im;
		mBase = "http://" + StandIn.HOST + ":" + port;
		byte[] pack = buildPack(Paths.get(emoticonDir));
		if (pack != null)
			mFiles.put(PACK_FID, pack);
		mServer = HttpServer.create(new InetSocketAddress(StandIn.HOST, port), 0);
		mServer.createContext("/file/upload", ex -> serve(ex, "POST", this::token));
		mServer.createContext("/file/put", ex -> serve(ex, "POST", this::upload));
		mServer.createContext("/file/download", ex -> serve(ex, "POST", this::locate));
		mServer.createContext("/file/image", ex -> serve(ex, "POST", this::locate));
		mServer.createContext("/raw/", this::raw);
		mServer.createContext("/admin/system", ex -> serve(ex, "POST", this::admin));
		mServer.createContext("/admin/drop", ex -> serve(ex, "POST", this::admin));
		mServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in http");
			t.setDaemon(true);
			return t;
		}));
		mServer.start();
	}

	/** Upload step 1: checks vercode = md5(hash + fromuid) and hands out a one-time token. */
	private JsonObject token(HttpExchange ex, byte[] body) {
		Map<String, String> f = form(body);
		String hash = f.get("hash"), uid = f.get("fromuid");
		if (hash == null || !hash.matches("[0-9a-f]{32}") || uid == null || !uid.matches("\\d{1,19}")
				|| !mIm.isUser(Long.parseLong(uid)) || !Im.md5(hash + uid).equals(f.get("vercode")))
			return status(ex, 403, Im.error("bad hash, fromuid or vercode"));
		String token = randomHex(32), key = randomHex(32);
		mUploads.put(token, new Upload(key, hash));
		JsonObject r = new JsonObject();
		r.addProperty("token", token);
		r.addProperty("key", key);
		r.addProperty("url", mBase + "/file/put");
		return r;
	}

	/**
	 * Upload step 2, parsed leniently: the SDK repeats the key and token parts. The file runs from
	 * its part header to the last boundary (or the end).
	 */
	private JsonObject upload(HttpExchange ex, byte[] body) {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0)
			return status(ex, 400, Im.error("not multipart"));
		byte[] delimiter = ("\r\n--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		String token = partText(body, "token", delimiter), key = partText(body, "key", delimiter);
		int name = indexOf(body, "name=\"file\"".getBytes(StandardCharsets.ISO_8859_1), 0);
		int start = name < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), name);
		Upload u = token == null ? null : mUploads.remove(token);
		if (u == null || !u.key().equals(key) || start < 0)
			return status(ex, 403, Im.error("bad token, key or file part"));
		start += 4;
		int end = lastIndexOf(body, delimiter);
		byte[] file = java.util.Arrays.copyOfRange(body, start, end < start ? body.length : end);
		if (file.length > MAX_FILE)
			return status(ex, 413, Im.error("over " + MAX_FILE + " bytes"));
		if (!hex(digest("MD5", file)).equals(u.hash()))
			return status(ex, 400, Im.error("the file does not match its hash"));
		String fid = "f" + hex(digest("MD5", file)) + randomHex(20); // 53 characters
		mFiles.put(fid, file);
		JsonObject r = new JsonObject();
		r.addProperty("fid", fid);
		return r;
	}

	/** Download step 1: vercode = md5(fid + fromuid); an unknown fid gives errcode 1. */
	private JsonObject locate(HttpExchange ex, byte[] body) {
		Map<String, String> f = form(body);
		String fid = f.get("fid");
		JsonObject r = new JsonObject();
		if (fid == null || !mFiles.containsKey(fid)
				|| !Im.md5(fid + f.get("fromuid")).equals(f.get("vercode"))) {
			r.addProperty("errcode", 1);
			return r;
		}
		r.addProperty("errcode", 0);
		r.addProperty("url", mBase + "/raw/" + fid);
		return r;
	}

	/** Download step 2: the raw bytes. */
	private void raw(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] file = mFiles.get(ex.getRequestURI().getPath().substring("/raw/".length()));
			boolean get = "GET".equals(ex.getRequestMethod());
			send(ex, !get ? 405 : file == null ? 404 : 200, get && file != null ? file : new byte[0]);
		}
	}

	/** Admin: /admin/system (appkey, cid, text) and /admin/drop (appkey, cid). */
	private JsonObject admin(HttpExchange ex, byte[] body) {
		Map<String, String> f = form(body);
		JsonObject r = new JsonObject();
		try {
			if (ex.getRequestURI().getPath().equals("/admin/system"))
				r.addProperty("systemmsgid", mIm.systemMessage(f.get("appkey"), f.get("cid"), f.get("text")));
			else
				r.addProperty("dropped", mIm.drop(f.get("appkey"), f.get("cid")));
			return r;
		} catch (Im.Fail e) {
			return status(ex, 400, Im.error(e.getMessage()));
		}
	}

	/** Runs a handler and sends its JSON with a Content-Length (status 200 unless it set one). */
	private void serve(HttpExchange ex, String method, BiFunction<HttpExchange, byte[], JsonObject> handler) throws IOException {
		try (ex) {
			if (!method.equals(ex.getRequestMethod())) {
				send(ex, 405, new byte[0]);
				return;
			}
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readNBytes(2 * MAX_FILE + 1);
			}
			JsonObject reply;
			try {
				reply = handler.apply(ex, body);
			} catch (RuntimeException e) {
				reply = status(ex, 500, Im.error(e.toString()));
			}
			Object status = ex.getAttribute("status");
			send(ex, status == null ? 200 : (Integer) status, reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JsonObject status(HttpExchange ex, int status, JsonObject body) {
		ex.setAttribute("status", status);
		return body;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The emoticon pack: a 1402-byte ASCII header holding [{"name":length},...] padded with spaces,
	 * then the files back to back in that order (GifPackSaver.onActionDoneEnd). Null when the
	 * directory is missing.
	 */
	static byte[] buildPack(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			System.err.println("stand-in: no " + dir + ", no emoticon pack");
			return null;
		}
		List<Path> files;
		try (Stream<Path> s = Files.list(dir)) {
			files = s.filter(Files::isRegularFile).sorted().toList();
		}
		JsonArray header = new JsonArray();
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		for (Path p : files) {
			byte[] bytes = Files.readAllBytes(p);
			JsonObject entry = new JsonObject();
			entry.addProperty(p.getFileName().toString(), bytes.length);
			header.add(entry);
			bodies.write(bytes);
		}
		byte[] head = header.toString().getBytes(StandardCharsets.US_ASCII);
		if (head.length > PACK_HEADER || PACK_HEADER + bodies.size() > MAX_FILE)
			throw new IOException(dir + ": too many or too big files for the emoticon pack");
		byte[] pack = new byte[PACK_HEADER + bodies.size()];
		java.util.Arrays.fill(pack, 0, PACK_HEADER, (byte) ' ');
		System.arraycopy(head, 0, pack, 0, head.length);
		System.arraycopy(bodies.toByteArray(), 0, pack, PACK_HEADER, bodies.size());
		return pack;
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** The text of the first part with this name, up to the next boundary. */
	private static String partText(byte[] body, String name, byte[] delimiter) {
		int at = indexOf(body, ("name=\"" + name + "\"").getBytes(StandardCharsets.ISO_8859_1), 0);
		int start = at < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
		if (start < 0)
			return null;
		int end = indexOf(body, delimiter, start + 4);
		return new String(body, start + 4, (end < 0 ? body.length : end) - start - 4, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++)
			if (java.util.Arrays.equals(data, i, i + what.length, what, 0, what.length))
				return i;
		return -1;
	}

	private static int lastIndexOf(byte[] data, byte[] what) {
		for (int i = data.length - what.length; i >= 0; i--)
			if (java.util.Arrays.equals(data, i, i + what.length, what, 0, what.length))
				return i;
		return -1;
	}

	private String randomHex(int length) {
		byte[] b = new byte[length / 2];
		mRandom.nextBytes(b);
		return hex(b);
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
