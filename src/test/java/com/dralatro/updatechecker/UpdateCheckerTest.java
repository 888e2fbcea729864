/*
 * Runs UpdateChecker and its dialogs against UpdateServer. The server listens on the port of the
 * app's update_check_url and answers with the properties each test writes and a random 50,000-byte
 * tutor.apk written beside them. setUp makes AsyncTask work run at once on the calling thread, so
 * a check ends inside start() and one idle of the main looper shows its dialog. check() then
 * returns the latest dialog, which is an earlier one when the check showed none. The tests cover
 * offered, ignored and forced versions, full, resumed and cut downloads with their downloadlog
 * rows, the install intent, network failure, and building one CustomAlertDialog twice.
 */
package com.dralatro.updatechecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.dralatro.stubs.UpdateServer;
import com.dralatro.tutor.phone.R;
import com.dralatro.widget.dialog.CustomAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J7 update check, J27 CustomAlertDialog/UpdateDialog, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private UpdateServer server;
	private File data;
	private byte[] apk = new byte[50000];

	@Before
	public void setUp() throws Exception {
		// Running AsyncTask work inline keeps everything on one thread: the request, the file
		// writes and the dialogs all happen before start() returns or the looper idle ends.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FileProvider keeps its roots per authority; each test has another files dir
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Seed 4 gives the same APK bytes on every run, and each download is compared against them
		// whole.
		new Random(4).nextBytes(apk);
		Files.write(tmp.newFile("tutor.apk").toPath(), apk);
		data = tmp.newFile("update.properties");
		// The server must listen where the app's check URL points, so the port is read from that
		// string.
		int port = Uri.parse(activity.getString(R.string.update_check_url)).getPort();
		server = new UpdateServer(port, data);
		server.start();
	}

	@After
	public void tearDown() {
		// Stops the server, so the next test's setUp can bind the same port again.
		server.stop();
	}

	private void serve(String versionCode, String force, String pop) throws Exception {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(data), "UTF-8")) {
			// The version name is the code followed by .0, and the force and pop-install flags are
			// written exactly as given.
			w.write("ver=" + versionCode + ".0\nversioncode=" + versionCode + "\napkname=tutor.apk\n"
					+ "update_info=1. 新课本\nforce_update=" + force + "\npopinstall=" + pop + "\n");
		}
	}

	private Dialog check() {
		new UpdateChecker(activity).start();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the latest dialog even when this check showed none, which the ignore test relies
		// on.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionShowsServerTextsOnceAndIgnoreKeepsItAway() throws Exception {
		// Version code 2 is newer than the installed one (code 1 shows nothing below), with
		// neither force nor pop-install set.
		serve("2", "0", "0");
		Dialog first = check();
		assertTrue(first.isShowing());
		assertEquals("新版本升级", text(first, R.id.dralatro_dialog_title));
		assertEquals("1. 新课本", text(first, R.id.dralatro_dialog_content_message_textview));
		assertEquals("现在更新", text(first, R.id.dralatro_dialog_ok));
		assertEquals("以后再说", text(first, R.id.dralatro_dialog_cancel));
		assertEquals("忽略该版本", text(first, R.id.dralatro_dialog_neutral));
		// a second check replaces the dialog under the tag instead of stacking a second one
		Dialog second = check();
		assertNotSame(first, second);
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());

		// Ignoring hides the dialog and remembers version 2, so the next check shows nothing and
		// the latest dialog is still this one.
		click(second, R.id.dralatro_dialog_neutral);
		assertFalse(second.isShowing());
		assertSame(second, check());
		// a forced update of the ignored version is still offered
		serve("2", "1", "0");
		assertNotSame(second, check());
	}

	@Test
	public void laterOnForcedUpdateFinishesTrackedActivities() throws Exception {
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// Both screens are registered with UpdateChecker, so cancelling a forced update closes
		// each of them.
		UpdateChecker.addActivity(other);
		UpdateChecker.addActivity(activity);
		serve("3", "1", "0");
		Dialog d = check();
		// A forced update hides the ignore button.
		assertEquals(View.GONE, d.findViewById(R.id.dralatro_dialog_neutral).getVisibility());
		click(d, R.id.dralatro_dialog_cancel);
		assertTrue(activity.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void updateNowDownloadsWholeFileWithProgressAndInstallsAtOnce() throws Exception {
		// Pop-install 1 makes the finished download start the installer without a notice first.
		serve("2", "0", "1");
		click(check(), R.id.dralatro_dialog_ok);
		// The progress dialog is the last one shown and is read after the download ended, so it
		// shows 100%. A positive height shows that its bar was laid out.
		Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
		assertEquals("正在下载:100%", text(progress, R.id.dralatro_dialog_content_textview));
		assertTrue(progress.findViewById(R.id.dralatro_dialog_content_barlayout).getHeight() > 0);
		// No Range header means the whole file was fetched, since no partial file or downloadlog
		// row existed.
		assertNull(server.lastRange);
		assertInstallerGot(new File(activity.getFilesDir(), "update/tutor.apk"));
	}

	@Test
	public void cutDownloadResumesFromDownloadlogAndInstallsAfterNotice() throws Exception {
		File part = new File(activity.getFilesDir(), "update/tutor.apk");
		part.getParentFile().mkdirs();
		// Leaves the first 20,000 bytes of the APK where the download writes, with a downloadlog
		// row for the same APK name and version 2 that records them.
		Files.write(part.toPath(), Arrays.copyOf(apk, 20000));
		SQLiteDatabase db = new DownloadOpenHelper(activity, "download.db", null, 1).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("appname", "tutor.apk");
		row.put("version", "2");
		row.put("threadid", 0);
		row.put("downloadsize", 20000);
		db.insert("downloadlog", null, row);

		serve("2", "0", "0");
		click(check(), R.id.dralatro_dialog_ok);
		// The checker asks only for the rest of the file, from byte 20,000 on.
		assertEquals("bytes=20000-", server.lastRange);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("下载完成，点击安装!", text(notice, R.id.dralatro_dialog_content_message_textview));
		// With pop-install 0, the notice comes first and the installer starts only on its OK.
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(notice, R.id.dralatro_dialog_ok);
		assertInstallerGot(part);
		// A download that finished and was installed leaves no downloadlog row.
		assertEquals(0, db.query("downloadlog", null, null, null, null, null, null).getCount());
	}

	@Test
	public void downloadCutShortKeepsItsRowAndShowsTheFailure() throws Exception {
		// answers one GET with the whole APK's Content-Length but only 20000 bytes, then closes
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = relay.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				// Reads request lines until the blank line that ends the headers.
				while (!in.readLine().isEmpty()) {
				}
				OutputStream out = s.getOutputStream();
				// Announces all 50,000 bytes but sends 20,000, then closes the socket as the try
				// block ends, so the body stops early.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(apk, 0, 20000);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		// Downloads straight from the relay, with no version check first.
		new UpdateChecker(activity).startDownload("http://127.0.0.1:" + relay.getLocalPort() + "/tutor.apk", "2", false, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The relay is closed after the idle, by which time the inline download has already ended.
		relay.close();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The short body counts as a network failure: no installer starts, a failure dialog
		// appears, and the row keeps the 20,000 bytes that arrived, so a later download can resume
		// from there.
		assertEquals("网络连接失败!", text(ShadowDialog.getLatestDialog(), R.id.dralatro_dialog_title));
		SQLiteDatabase db = new DownloadOpenHelper(activity, "download.db", null, 1).getWritableDatabase();
		Cursor c = db.query("downloadlog", new String[]{"downloadsize"}, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(20000, c.getLong(0));
	}

	private void assertInstallerGot(File file) throws Exception {
		// The saved file must equal the whole APK, and the installer intent must point at it
		// through the app's FileProvider authority, under the update path.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("content://com.dralatro.tutor.phone.fileprovider/update/tutor.apk", intent.getData().toString());
	}

	@Test
	public void equalVersionShowsNothingAndStoppedServerIsNetworkError() throws Exception {
		// Version code 1 equals the installed one, so nothing is shown even though force is set.
		serve("1", "1", "0");
		assertNull(check());
		// With the server stopped, the check can't connect. The overridden networkError records
		// the call, and no dialog appears.
		server.stop();
		final boolean[] networkError = {false};
		new UpdateChecker(activity) {
			@Override
			public void networkError() {
				networkError[0] = true;
			}
		}.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(networkError[0]);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void builderWithItsOwnBodyCreatesAgain() {
		View body = new TextView(activity);
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity).setTitle("标题").setContentView(body);
		builder.create();
		Dialog second = builder.create();
		// The second create moves the same body into the new dialog's content container, although
		// the first create had already given the body a parent.
		assertSame(second.findViewById(R.id.dralatro_dialog_content), body.getParent());
	}
}
