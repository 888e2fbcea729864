/*
 * Stand-in for the BBS server the BBS library (com.dralatro.bbs) talks to. On 127.0.0.1 it answers
 * what the client parses:
 *  - GET /api/<kind>?id=N: the record <root>/api/<kind>/<N>.json as {"errno":0,"data":{...}}, or
 *    {"errno":7004|7007,"errmsg":<URL-encoded text>} for a missing id or record;
 *  - GET /<path>: the file <root>/<path> with its Content-Type (images by extension),
 *    Content-Length (or chunked), and a 206 part for a Range header;
 *  - POST /upload (multipart: userfile, serial, offset, command): command 2 without serial opens an
 *    upload and answers its serial, command 2 with serial writes the chunk at offset, command 0
 *    closes the upload of that file name and answers the name it was stored under in
 *    <root>/upload/.
 * Run: java com.dralatro.stubs.BbsServer <port> <root>
 */
package com.dralatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BbsServer {

	private final HttpServer mServer;
	private final File mRoot;
	private final File mUploadDir;
	/** Serial of the open upload of each file name. */
	private final Map<String, String> mOpen = new HashMap<String, String>();
	private int mSerials;
	/** Pause in ms before each 4 KiB block of a file, as on a slow link. */
	public volatile int blockDelay;
	/** Sends files chunked, without Content-Length, as servers of generated files do. */
	public volatile boolean chunked;
	/** Number of the next file answers that break off after their first 4 KiB block, as a dropped link does. */
	public final AtomicInteger cuts = new AtomicInteger();

	public BbsServer(int port, File root) throws IOException {
		mRoot = root;
		mUploadDir = new File(root, "upload");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handleFile);
		mServer.createContext("/api/", this::handleApi);
		mServer.createContext("/upload", this::handleUpload);
	}

	public static void main(String[] args) throws IOException {
		new BbsServer(Integer.parseInt(args[0]), new File(args[1])).start();
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Answers {"errno":0,<members>}. */
	private static void sendJson(HttpExchange ex, String members) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", ("{\"errno\":0," + members + "}").getBytes("UTF-8"));
	}

	private static void sendError(HttpExchange ex, int errno, String msg) throws IOException {
		String json = "{\"errno\":" + errno + ",\"errmsg\":\"" + URLEncoder.encode(msg, "UTF-8") + "\"}";
		send(ex, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void handleApi(HttpExchange ex) throws IOException {
		String kind = ex.getRequestURI().getPath().substring("/api/".length());
		String query = ex.getRequestURI().getQuery();
		Matcher m = Pattern.compile("(?:^|&)id=(\\d+)").matcher(query == null ? "" : query);
		if (!m.find()) {
			sendError(ex, 7004, "缺少参数 id");
			return;
		}
		File f = new File(mRoot, "api/" + kind + "/" + m.group(1) + ".json");
		if (!f.isFile()) {
			sendError(ex, 7007, kind + " " + m.group(1) + " 不存在");
			return;
		}
		sendJson(ex, "\"data\":" + new String(Files.readAllBytes(f.toPath()), "UTF-8").trim());
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".gif")) {
			return "image/gif";
		} else if (n.endsWith(".json")) {
			return "application/json";
		}
		return "application/octet-stream";
	}

	private void handleFile(HttpExchange ex) throws IOException {
		File f = new File(mRoot, ex.getRequestURI().getPath());
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (m.matches()) {
			from = Long.parseLong(m.group(1));
			if (m.group(2).length() > 0) {
				to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
		ex.sendResponseHeaders(code, chunked ? 0 : to - from + 1 > 0 ? to - from + 1 : -1);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(from);
			byte[] buf = new byte[4096];
			for (long left = to - from + 1; left > 0; ) {
				if (blockDelay > 0) {
					Thread.sleep(blockDelay);
				}
				int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
				out.write(buf, 0, n);
				out.flush();
				left -= n;
				if (left > 0 && cuts.getAndUpdate(c -> Math.max(c - 1, 0)) > 0) {
					return;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One part of a multipart body. */
	private static class Part {
		String fileName;
		byte[] data;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, Part> parseMultipart(HttpExchange ex) throws IOException {
		Map<String, Part> parts = new HashMap<String, Part>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
		if (!bm.find()) {
			return parts;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			bos.write(buf, 0, n);
		}
		byte[] body = bos.toByteArray();
		byte[] delim = ("--" + bm.group(1)).getBytes("UTF-8");
		byte[] next = ("\r\n--" + bm.group(1)).getBytes("UTF-8");
		byte[] headEnd = "\r\n\r\n".getBytes("UTF-8");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int hStart = pos + delim.length + 2;
			int hEnd = indexOf(body, headEnd, hStart);
			int end = hEnd < 0 ? -1 : indexOf(body, next, hEnd + 4);
			if (end < 0) {
				break;
			}
			String head = new String(body, hStart, hEnd - hStart, "UTF-8");
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (nm.find()) {
				Part p = new Part();
				p.fileName = fm.find() ? fm.group(1) : null;
				p.data = java.util.Arrays.copyOfRange(body, hEnd + 4, end);
				parts.put(nm.group(1), p);
			}
			pos = end + 2;
		}
		return parts;
	}

	private static String text(Map<String, Part> parts, String key) throws IOException {
		Part p = parts.get(key);
		return p == null ? null : new String(p.data, "UTF-8");
	}

	private void handleUpload(HttpExchange ex) throws IOException {
		Map<String, Part> parts = parseMultipart(ex);
		Part file = parts.get("userfile");
		String command = text(parts, "command");
		String serial = text(parts, "serial");
		String offset = text(parts, "offset");
		if (file == null || file.fileName == null || command == null) {
			sendError(ex, 7004, "缺少参数");
			return;
		}
		String json;
		try {
			synchronized (this) {
				mUploadDir.mkdirs();
				if ("2".equals(command) && serial == null) {
					serial = Integer.toString(++mSerials);
					new File(mUploadDir, serial + ".part").createNewFile();
					mOpen.put(file.fileName, serial);
					json = "\"serial\":" + quote(serial);
				} else if ("2".equals(command)) {
					File part = new File(mUploadDir, serial + ".part");
					if (!part.isFile() || offset == null) {
						sendError(ex, 7015, "上传状态错误");
						return;
					}
					try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
						raf.seek(Long.parseLong(offset));
						raf.write(file.data);
					}
					json = "\"offset\":" + Long.parseLong(offset);
				} else if ("0".equals(command)) {
					String open = mOpen.get(file.fileName);
					if (open == null) {
						sendError(ex, 7007, "没有上传中的文件");
						return;
					}
					String stored = open + "_" + file.fileName;
					File part = new File(mUploadDir, open + ".part");
					if (part.isFile() && !part.renameTo(new File(mUploadDir, stored))) {
						sendError(ex, 7011, "保存失败");
						return;
					}
					json = "\"filename\":" + quote(stored);
				} else {
					sendError(ex, 7008, "未知命令");
					return;
				}
			}
			sendJson(ex, json);
		} catch (Exception e) {
			sendError(ex, 7001, String.valueOf(e));
		}
	}
}
