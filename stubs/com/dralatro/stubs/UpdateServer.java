/*
 * Stand-in for the update server the update checker talks to. It serves, on 127.0.0.1, the
 * version named in its data file (a properties file: ver, versioncode, apkname, update_info,
 * force_update, popinstall) as the JSON the checker parses, and the APK file named by apkname
 * (next to the data file) with Content-Length and Range.
 */
package com.dralatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.Properties;

public class UpdateServer {

	private final HttpServer mServer;
	private final File mData;
	/** The Range header of the last APK request, null when it had none. */
	public volatile String lastRange;

	public UpdateServer(int port, File data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Properties data = new Properties();
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(mData), "UTF-8")) {
				data.load(in);
			}
			String apk = data.getProperty("apkname");
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/" + apk)) {
				sendApk(exchange, new File(mData.getParentFile(), apk));
			} else {
				JSONObject json = new JSONObject();
				for (String key : data.stringPropertyNames()) {
					json.put(key, data.getProperty(key));
				}
				String host = exchange.getRequestHeaders().getFirst("Host");
				json.put("url", "http://" + host + path.substring(0, path.lastIndexOf('/') + 1) + apk);
				byte[] body = json.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void sendApk(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		lastRange = range;
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", 2);
			from = Long.parseLong(parts[0].trim());
			if (parts.length > 1 && !parts[1].trim().isEmpty()) {
				to = Math.min(to, Long.parseLong(parts[1].trim()));
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(206, to - from + 1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, length);
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			OutputStream out = exchange.getResponseBody();
			byte[] buf = new byte[8192];
			long left = to - from + 1;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
