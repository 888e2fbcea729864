/*
 * Drives the launcher's main activity through Host. The tests cover listing books per subject, the
 * empty notice, clicks on rows whose file vanished or is not a book, opening a book, rescans, the
 * study-manager round trip, closing on exit or stage change, and two private helpers that drop
 * repeated paths. Each test gets a fresh store folder and an installed provider from setUp. Book
 * files are written before or after launch, and Host.settle is called after anything that starts a
 * scan: scanning runs on threads named SearchFiles and posts its rows to the main looper, so rows
 * read earlier would be stale.
 */
package com.dralatro.tutor.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.parser.TutorCatalog;
import com.dralatro.tutor.phone.App;
import com.dralatro.tutor.phone.Host;
import com.dralatro.tutor.phone.R;
import com.dream.personal.PersonalProvider;
import com.dream.readdata.UserInfoDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import download.studymanager.StudyManagerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PersonalProvider mProvider;

	@Before
	public void setUp() throws Exception {
		// Host.install mounts storage and registers the provider and the study manager before any
		// launch. It points the study manager at this test's own folder, so stored books don't
		// carry over between tests.
		mProvider = Host.install(tmp.newFolder("store"));
	}

	private static Intent number(int n) {
		// The activity reads the subject from the "number" extra: 1 gives maths, and a launch with
		// no extras shows Chinese.
		return new Intent().putExtra("number", n);
	}

	private static void click(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.explorer);
		// Clicks by position and id only, with no row view. Idling the main looper runs what the
		// click posted, such as toasts and dialogs.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheBooksOfTheChosenSubject() throws Exception {
		Host.book(Host.folder(0), "a.ptd", "语文一上", 0, 0xFF0000);
		// m.ptd is a maths book in the Chinese folder, and a.txt is a Chinese book without the
		// .ptd suffix. Neither is listed, so a book needs both the folder's subject and the
		// suffix.
		Host.book(Host.folder(0), "m.ptd", "数学放错", 1, 0x00FF00);
		Host.book(Host.folder(0), "a.txt", "不是后缀", 0, 0xFF0000);
		Host.book(Host.folder(1), "b.ptd", "数学一上", 1, 0x0000FF);
		ActivityController<? extends Activity> c = Host.launch(null);
		Activity a = c.get();
		assertEquals("语文", ((TextView) a.findViewById(R.id.tv_subject)).getText().toString());
		assertEquals(Arrays.asList("语文一上+cover"), Host.rows(a));

		// newIntent on the running activity switches the subject. The rescan it starts needs
		// Host.settle before the rows are read.
		c.newIntent(number(1));
		Host.settle();
		assertEquals("数学", ((TextView) a.findViewById(R.id.tv_subject)).getText().toString());
		assertEquals(Arrays.asList("数学一上+cover"), Host.rows(a));

		// A fresh launch with the extra reaches the same list as the switch.
		assertEquals(Arrays.asList("数学一上+cover"), Host.rows(Host.launch(number(1)).get()));
	}

	@Test
	public void noBooksShowsTheNotice() throws Exception {
		// With no books written, the empty view shows the no-books notice and the list has no
		// rows.
		Activity a = Host.launch(null).get();
		TextView empty = (TextView) a.findViewById(R.id.emptyview);
		assertEquals(a.getString(R.string.notice_tag_no_books), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(0, Host.rows(a).size());
	}

	@Test
	public void vanishedFileIsToastedAndDropped() throws Exception {
		File gone = Host.book(Host.folder(0), "a.ptd", "甲", 0, 0xFF0000);
		Host.book(Host.folder(0), "b.ptd", "乙", 0, 0x00FF00);
		Activity a = Host.launch(null).get();
		assertEquals(2, Host.rows(a).size());
		// The test assumes no row order, so the row is found by its title before its file is
		// deleted.
		int row = Host.rows(a).indexOf("甲+cover");
		assertTrue(gone.delete());
		// Clicking the stale row toasts that the file doesn't exist, removes the row and starts
		// nothing.
		click(a, row);
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("乙+cover"), Host.rows(a));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void fileThatIsNoBookShowsTheDialog() throws Exception {
		File f = Host.book(Host.folder(0), "a.ptd", "甲", 0, 0xFF0000);
		Activity a = Host.launch(null).get();
		// The book was listed before being overwritten with 64 zero bytes, so the click reaches a
		// file that doesn't parse.
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[64]);
		out.close();
		click(a, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("文件格式错误！", shadowOf(dialog).getMessage().toString());
		// The positive button closes the dialog, and a second click builds a new dialog instead of
		// reshowing the old one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		click(a, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void bookRowOpensBookActivityWhichSwitchingSubjectCloses() throws Exception {
		File f = Host.book(Host.folder(0), "a.ptd", "甲", 0, 0xFF0000);
		ActivityController<? extends Activity> c = Host.launch(null);
		click(c.get(), 0);
		// The intent carries the path as data, type rbfile/ptd, appType 0, chapter index -1 and
		// the chapter catalog. Host.book writes one chapter, so the catalog has one section
		// address.
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("com.dralatro.tutor.phone.activity.BookActivity", started.getComponent().getClassName());
		assertEquals(f.getPath(), started.getData().getPath());
		assertEquals("rbfile/ptd", started.getType());
		assertEquals(0, started.getIntExtra("appType", -2));
		assertEquals(-1, started.getIntExtra("chaperCatalogIdx", -2));
		TutorCatalog catalog = (TutorCatalog) started.getSerializableExtra("chapterCatalog");
		assertEquals(1, catalog.mSectAdr.length);

		// The book screen started from that intent finishes once the main screen switches subject.
		Activity book = Robolectric.buildActivity(BookActivity.class, started).setup().get();
		c.newIntent(number(1));
		Host.settle();
		assertTrue(book.isFinishing());
	}

	@Test
	public void rescansOnResumeMediaAndFinishedDownload() throws Exception {
		// All folders are empty at launch, so each book written afterwards can only appear through
		// a rescan. Pause and resume, a media-mounted broadcast for the folder, and the study
		// manager's message with flag upDate each add one row.
		ActivityController<? extends Activity> c = Host.launch(null);
		Host.book(Host.folder(0), "a.ptd", "甲", 0, 0xFF0000);
		c.pause().resume();
		Host.settle();
		assertEquals(1, Host.rows(c.get()).size());

		Host.book(Host.folder(0), "b.ptd", "乙", 0, 0xFF0000);
		c.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Host.folder(0))));
		Host.settle();
		assertEquals(2, Host.rows(c.get()).size());

		Host.book(Host.folder(0), "c.ptd", "丙", 0, 0xFF0000);
		c.get().sendBroadcast(new Intent("com.rb.studymanager.action.SENDMESSAGE").putExtra("flag", "upDate"));
		Host.settle();
		assertEquals(3, Host.rows(c.get()).size());
	}

	@Test
	public void downloadButtonOpensTheStudyManagerWhoseBookAppears() throws Exception {
		// The book goes into the study manager's store under the maths folder name, not into
		// external storage, so it can reach the list only through the study manager.
		Host.book(new File(StudyManagerActivity.sStore, "数学全解"), "d.ptd", "下载的数学", 1, 0x0000FF);
		Activity a = Host.launch(number(1)).get();
		a.findViewById(R.id.img_download).performClick();
		// The button sends the study manager's action and type, with the folder name and subject
		// of the current subject (maths here).
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("android.intent.action.DRALATRO", sent.getAction());
		assertEquals("rbapplication/downloadstudy", sent.getType());
		assertEquals("数学全解", sent.getStringExtra("layer"));
		assertEquals("数学", sent.getStringExtra("subject"));
		// Running the study manager with that intent and settling leaves its book in the main
		// list.
		Robolectric.buildActivity(StudyManagerActivity.class, sent).setup();
		Host.settle();
		assertEquals(Arrays.asList("下载的数学+cover"), Host.rows(a));
	}

	@Test
	public void exitBroadcastAndStageChangeCloseTrackedActivities() throws Exception {
		Activity a = Host.launch(null).get();
		// A plain activity tracked by App represents any other open screen, and the exit broadcast
		// closes it.
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		App.getInstance().addActivity(other);
		a.sendBroadcast(new Intent("personalInfo_exit", Uri.parse("file:///")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		App.getInstance().addActivity(next);
		ContentValues stage = new ContentValues();
		stage.put("stage", 1);
		// Writing stage 1 through the provider leaves tracked screens open, while stage 2 closes
		// them. Each change is seen only after the main looper idles.
		a.getContentResolver().update(UserInfoDb.CONTENT_URI, stage, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(next.isFinishing());
		stage.put("stage", 2);
		a.getContentResolver().update(UserInfoDb.CONTENT_URI, stage, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next.isFinishing());
	}

	@Test
	public void deviceCheckRefusesThisDevice() throws Exception {
		Activity a = Host.launch(null).get();
		// Right after launch the screen is already finishing, yet its layout with the book list
		// has been set.
		assertTrue(a.isFinishing());
		assertNotNull(a.findViewById(R.id.explorer));
	}

	@Test
	public void repeatedPathsComeOutOnce() throws Exception {
		Activity a = Host.launch(null).get();
		// compareItem and deleteItem are private, so they are reached through reflection.
		// deleteItem is given compareItem's result together with the same list.
		Method compare = MainActivity.class.getDeclaredMethod("compareItem", ArrayList.class);
		Method delete = MainActivity.class.getDeclaredMethod("deleteItem", List.class, ArrayList.class);
		compare.setAccessible(true);
		delete.setAccessible(true);
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList("a", "a", "b", "a", "c", "b", "a"));
		delete.invoke(a, compare.invoke(a, paths), paths);
		// Each path stays only at its last occurrence: from a a b a c b a, c (index 4), b (5) and
		// a (6) remain, in that order.
		assertEquals(Arrays.asList("c", "b", "a"), paths);
	}
}
