/*
 * Robolectric tests for the bbs HTTP layer against a local BbsServer that serves files from a
 * temporary folder. They cover models built from server JSON, error codes that reach handlers,
 * content-type matching, async delivery on the main looper and cancel, file downloads, and the
 * image loader with its memory and disk caches and its full queue. Each test gets a fresh server
 * and closes the image loader afterwards. fetch builds its handler with true and reads the result
 * straight after get, so the request has finished when get returns.
 */
package com.dralatro.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.dralatro.bbs.api.rbReply;
import com.dralatro.bbs.api.rbTopic;
import com.dralatro.bbs.api.rbUser;
import com.dralatro.bbs.http.AsyncHttpClient;
import com.dralatro.bbs.http.RequestHandle;
import com.dralatro.bbs.http.StringHttpResponseHandler;
import com.dralatro.bbs.http.rbFileResponseHandler;
import com.dralatro.bbs.http.rbHttpException;
import com.dralatro.bbs.http.rbImageLoader;
import com.dralatro.bbs.http.rbJSONObjectResponseHandler;
import com.dralatro.stubs.BbsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbsHttpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created for each test with port 0 and the temporary folder as the root it serves from.
	 */
	private BbsServer server;
	/**
	 * One client for all of a test's requests, also handed to the image loader.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient();

	@Before
	public void setUp() throws Exception {
		server = new BbsServer(0, tmp.getRoot());
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		// getInstance with null arguments returns an open loader, so closing here keeps one test's
		// loader and caches out of the next test.
		rbImageLoader.close();
	}

	/**
	 * Writes the text as UTF-8 at a path under the server root, making folders as needed.
	 */
	private void put(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Runs a sync JSON request; returns the JSONObject or the rbHttpException it ended with. */
	private Object fetch(String url, final String... allowedTypes) {
		final Object[] result = new Object[1];
		client.get(null, url, new rbJSONObjectResponseHandler(true) {
			{
				// The instance initialiser sets the allowed types; with no types given, an empty
				// array is set.
				mAllowedContentTypes = allowedTypes;
			}

			@Override
			public void onSuccess(JSONObject response) {
				result[0] = response;
			}

			@Override
			public void onFailure(Throwable error) {
				result[0] = error;
			}
		});
		// Either the JSONObject or the error, already stored by the handler.
		return result[0];
	}

	private JSONObject data(String path) throws Exception {
		// The server wraps each answer's payload in a data object.
		return ((JSONObject) fetch(server.getUrl() + path)).getJSONObject("data");
	}

	@Test
	public void modelsAreBuiltFromServerJson() throws Exception {
		// Stored as the server sends it: the model must URL-decode the title, unescape HTML in the
		// content and the attach string, and trim the image URLs.
		put("api/topic/5.json", "{\"mid\":5,\"uid\":7,\"title\":\"%E5%87%BD%E6%95%B0\",\"content\":\"a &lt; b\","
				+ "\"attach\":\"{&quot;images&quot;:[&quot; http://h/a.jpg &quot;,&quot;http://h/b.jpg&quot;]}\","
				+ "\"dateline\":1500000000,\"teacher\":\"Wang\",\"isfv\":1,\"status\":5,\"topmode\":2}");
		put("api/reply/3.json", "{\"rid\":3,\"mid\":5,\"content\":\"100%\",\"agreed\":1,\"reply\":2}");
		put("api/user/7.json", "{\"uid\":7,\"username\":\"li\",\"grade\":513,\"sub_3\":1,"
				+ "\"school_name\":\"%E4%B8%80%E4%B8%AD\"}");

		// The request with id=5 is answered from the file put at api/topic/5.json.
		rbTopic topic = new rbTopic(data("/api/topic?id=5"));
		assertEquals("函数", topic.getTitle());
		assertEquals("a < b", topic.getContent());
		assertArrayEquals(new String[] { "http://h/a.jpg", "http://h/b.jpg" }, topic.getAttachArray());
		// dateline is in seconds and the model gives milliseconds: 1500000000 × 1000.
		assertEquals(1500000000000L, topic.getPostTimeLong());
		assertEquals("Wang", topic.getTeacherName());
		assertTrue(topic.getFavoriteStatus());
		// status is tested as a bit mask, so other bits set in 5 don't matter.
		assertEquals(rbTopic.STATUS_NEW_COMMENT, topic.getStatus() & rbTopic.STATUS_NEW_COMMENT);
		assertEquals(rbTopic.TOPMODE_GREAT, topic.getTopMode());

		rbReply reply = new rbReply(data("/api/reply?id=3"));
		assertEquals(5, reply.getMid());
		// A literal % comes through as it is, so reply content isn't URL-decoded the way the topic
		// title is.
		assertEquals("100%", reply.getContent());
		assertTrue(reply.getAgreeStatus());
		assertEquals(2, reply.getReply());
		// With no attach field the array is null, not empty.
		assertNull(reply.getAttachArray());

		rbUser user = new rbUser(data("/api/user?id=7"));
		assertEquals("li", user.mUserName);
		// grade 513 maps to GRADE_PRIMARY_ONE and sub_3 to mPubEng; mExtra is 99 although the JSON
		// has no field of that name.
		assertEquals(rbUser.GRADE_PRIMARY_ONE, user.mGrade);
		assertEquals(1, user.mPubEng);
		assertEquals("一中", user.mSchoolName);
		assertEquals(99, user.mExtra);
	}

	@Test
	public void failuresReachTheHandlerWithTheirCode() throws Exception {
		// Topic 9 has no file; the server answers with its own not-found code and message, and the
		// exception carries both.
		rbHttpException e = (rbHttpException) fetch(server.getUrl() + "/api/topic?id=9");
		assertEquals(rbHttpException.ERROR_NOT_FOUND, e.getStatusCode());
		assertEquals("topic 9 不存在", e.getMessage());

		// A path outside the api gives the plain HTTP 404 as the status code.
		e = (rbHttpException) fetch(server.getUrl() + "/missing.json");
		assertEquals(404, e.getStatusCode());

		// Opening and closing a socket on port 0 yields a port with nothing listening, so the
		// connection is refused and CONNECT_ERROR results.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		e = (rbHttpException) fetch("http://127.0.0.1:" + closedPort + "/api/topic?id=5");
		assertEquals(rbHttpException.CONNECT_ERROR, e.getStatusCode());
	}

	@Test
	public void allowedTypeMatchesWithCharsetParameter() throws Exception {
		put("api/topic/5.json", "{\"mid\":5}");
		// With application/json as the only allowed type the JSON answer still succeeds, so the
		// match ignores a parameter such as charset after the type.
		Object got = fetch(server.getUrl() + "/api/topic?id=5", "application/json");
		assertEquals(5, ((JSONObject) got).getJSONObject("data").getInt("mid"));
	}

	@Test
	public void asyncAnswerComesOnMainLooperAndCancelDropsIt() throws Exception {
		put("a.txt", "hello");
		final Object[] got = new Object[2];
		// Each handler writes into its own slot, so the finished request and the cancelled one can
		// be checked apart.
		class Handler extends StringHttpResponseHandler {
			final int i;

			Handler(int i) {
				this.i = i;
			}

			@Override
			public void onSuccess(String s) {
				got[i] = s;
			}

			@Override
			public void onFailure(Throwable e) {
				got[i] = e;
			}
		}
		// This handler isn't built synchronous, so get returns a handle at once and the request
		// runs elsewhere.
		RequestHandle done = client.get(null, server.getUrl() + "/a.txt", new Handler(0));
		while (!done.isFinished()) {
			Thread.sleep(10);
		}
		// The request has finished, but its answer waits in a main-looper message until idle()
		// runs it.
		assertNull(got[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", got[0]);

		// The server holds each answer 300 ms, so the cancel comes while the request is in flight;
		// after 600 ms and an idle, nothing has been delivered.
		server.blockDelay = 300;
		client.get(null, server.getUrl() + "/a.txt", new Handler(1)).cancel(true);
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(got[1]);
	}

	@Test
	public void fileHandlerGivesTheWholeFile() throws Exception {
		put("f/a.txt", "hello");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File[] got = new File[1];
		rbFileResponseHandler handler = new rbFileResponseHandler(true) {
			@Override
			public void onSuccess(File f) {
				got[0] = f;
			}
		};
		// Downloads go to a fresh folder under the temporary root; the handler is built with true,
		// so got is set when get returns.
		handler.setLocalPath(tmp.newFolder("down").getPath() + "/", "a.txt", "a.txt");
		client.get(null, server.getUrl() + "/f/a.txt", handler);
		assertEquals("hello", new String(Files.readAllBytes(got[0].toPath()), "UTF-8"));

		// without Content-Length
		server.chunked = true;
		// getLocalDir gives back the folder set before, so b.txt goes beside a.txt.
		handler.setLocalPath(handler.getLocalDir(), "b.txt", "b.txt");
		client.get(null, server.getUrl() + "/f/a.txt", handler);
		assertEquals("hello", new String(Files.readAllBytes(got[0].toPath()), "UTF-8"));

		// cut short: no file
		server.chunked = false;
		// The next answer is cut short. got still holds the earlier file and only onSuccess is
		// overridden, so this null can only come from onSuccess called with null.
		server.cuts.set(1);
		Files.write(new File(tmp.getRoot(), "f/big.bin").toPath(), new byte[20000]);
		handler.setLocalPath(handler.getLocalDir(), "big.bin", "big.bin");
		client.get(null, server.getUrl() + "/f/big.bin", handler);
		assertNull(got[0]);
	}

	/**
	 * Records whichever callback the loader makes; progress is ignored.
	 */
	private static class Listener implements rbImageLoader.LoadListener {
		Bitmap bitmap;
		rbHttpException error;

		public void onLoadSuccess(Bitmap b) {
			bitmap = b;
		}

		public void onLoadFailure(rbHttpException e) {
			error = e;
		}

		public void onLoadProgress(long now, long all) {
		}
	}

	/**
	 * Starts a load through the shared client and polls up to about 5 s, idling the main looper,
	 * until a bitmap or an error arrives.
	 */
	private Listener load(String url, String name) throws Exception {
		Listener l = new Listener();
		rbImageLoader loader = rbImageLoader.getInstance(RuntimeEnvironment.getApplication(), client);
		loader.loadImage(url, name, 0, 0, l);
		for (int i = 0; i < 500 && l.bitmap == null && l.error == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return l;
	}

	@Test
	public void imageLoadsIntoListenerThenFromCaches() throws Exception {
		File png = new File(tmp.getRoot(), "img/a.png");
		png.getParentFile().mkdirs();
		// A 40×30 PNG written with ImageIO, so the decoded size can be checked.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		String url = server.getUrl() + "/img/a.png";

		Listener l = load(url, "user/7 avatar");
		assertNull(l.error);
		assertEquals(40, l.bitmap.getWidth());
		assertEquals(30, l.bitmap.getHeight());

		// memory cache: served at once, no task
		Listener mem = new Listener();
		// An open loader exists, so getInstance needs no context or client here.
		assertNull(rbImageLoader.getInstance(null, null).loadImage(url, "user/7 avatar", mem));
		assertNotNull(mem.bitmap);

		// disk cache, with the server gone
		rbImageLoader.close();
		server.stop();
		l = load(url, "user/7 avatar");
		assertNull(l.error);
		assertEquals(40, l.bitmap.getWidth());

		// Same URL under a name never loaded: it misses both caches, so they are keyed by the
		// name, and the stopped server gives CONNECT_ERROR.
		l = load(url, "user/8 avatar");
		assertEquals(rbHttpException.CONNECT_ERROR, l.error.getStatusCode());
	}

	@Test
	public void imageLoadsChunkedButNotCutShort() throws Exception {
		File png = new File(tmp.getRoot(), "img/noise.png");
		png.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		// Seeded random pixels keep the image the same each run and barely compressible, so the
		// file is large enough for chunking and cutting to matter.
		for (int i = 0; i < 120 * 90; i++) {
			image.setRGB(i % 120, i / 120, random.nextInt());
		}
		ImageIO.write(image, "png", png);
		String url = server.getUrl() + "/img/noise.png";

		server.chunked = true;
		assertEquals(120, load(url, "chunked").bitmap.getWidth());
		server.chunked = false;
		server.cuts.set(1);
		Listener l = load(url, "cut");
		assertNull(l.bitmap);
		// A truncated body is reported as RESPONSEDATA_ERROR, with no partial bitmap.
		assertEquals(rbHttpException.RESPONSEDATA_ERROR, l.error.getStatusCode());
		// nothing of it was cached
		assertEquals(120, load(url, "cut").bitmap.getWidth());
	}

	@Test
	public void imagesPastTheFullQueueStillGetAnAnswer() throws Exception {
		File png = new File(tmp.getRoot(), "img/a.png");
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// Fetched once, so all loads share one loader's queue and threads.
		rbImageLoader loader = rbImageLoader.getInstance(RuntimeEnvironment.getApplication(), client);
		// the first loads wait at the server while 64 queue and 3 threads fill, and one more comes
		server.blockDelay = 300;
		List<Listener> all = new ArrayList<Listener>();
		// 68 loads, each under its own name, so none is answered from a cache.
		for (int i = 0; i < 1 + 64 + 2 + 1; i++) {
			all.add(new Listener());
			loader.loadImage(server.getUrl() + "/img/a.png", "q" + i, 0, 0, all.get(i));
		}
		// With the delay lifted, the held loads finish quickly.
		server.blockDelay = 0;
		int answered = 0;
		// answered is recounted from zero on each pass; every listener, including those of loads
		// past the full queue, must get a bitmap or an error.
		for (int i = 0; i < 500 && answered < all.size(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			answered = 0;
			for (Listener l : all) {
				answered += l.bitmap != null || l.error != null ? 1 : 0;
			}
		}
		assertEquals(all.size(), answered);
	}
}
