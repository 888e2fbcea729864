package com.dralatro.tutor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.classTeaching.SimpleWordView;
import com.dralatro.parser.BookWriter;
import com.dralatro.parser.TutorParser;
import com.dralatro.tutor.phone.activity.BookActivity;
import com.dralatro.tutor.phone.fragment.ChapterFragment;
import com.dralatro.tutor.phone.fragment.ContentFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The book screen as MainActivity starts it: chapter list, content pages and their tools. */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<String> played = new ArrayList<>();
	private BookActivity activity;

	@Before
	public void recordSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
		// a played source is known by its first bytes
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer b = ByteBuffer.allocate(64);
				new FileInputStream(fd).getChannel().read(b, offset);
				String s = Arrays.toString(Arrays.copyOf(b.array(), b.position()));
				played.add(s);
				return s;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static String head(byte[] data) {
		return Arrays.toString(Arrays.copyOf(data, 64));
	}

	private File book(int subject) throws Exception {
		File f = book(subject, 0);
		// the link on the text page points at the word page's text
		int chapter = TutorParser.parserChapterCatalog(f.getPath(), subject).mSectAdr[1];
		int words = TutorParser.parserContentCatalog(f.getPath(), subject, chapter).mSectAdr[1];
		return book(subject, words + TutorParser.getSect(f.getPath(), words).mContentAdr);
	}

	private File book(int subject, int link) throws Exception {
		BookWriter w = new BookWriter("春天的课本").subject(subject);
		w.chapter(0, "第一单元", 0x100, 0).clickable(false);
		BookWriter.Sect c = w.chapter(1, "第一课", 0x100, 0).sound(BookWriter.tone(200));
		c.section(0, "课文", 1026, 200).rawText(String.format("\uF00E\u0002%010d春天\uF00F", link)
				+ "\uF001\uF000来了\uF002");
		c.section(0, "生字", 1027, 200).text("春天的生字");
		c.section(0, "练习", 1028, 201).question(21, "一加一|A. 2|B. 3", "A", "一加一得二")
				.question(23, "二加二", "4", "");
		BookWriter.Sect exam = w.chapter(1, "单元测验", 0x100, 20).text("测验说明");
		exam.section(0, "第一组", 1027, 201).question(26, "春天来了", "√", "");
		exam.section(0, "第二组", 1027, 201).question(23, "三加三", "6", "");
		return w.write(new File(tmp.getRoot(), "book" + subject + ".ptd"));
	}

	/** Starts BookActivity with the intent MainActivity's book row sends. */
	private BookActivity open(File f, int subject) {
		Intent i = new Intent();
		i.setClassName("com.dralatro.tutor.phone", BookActivity.class.getName());
		i.setDataAndType(Uri.fromFile(f), "rbfile/ptd");
		i.putExtra("chaperCatalogIdx", -1);
		i.putExtra("contentCatalogIdx", -1);
		i.putExtra("chapterCatalog", TutorParser.parserChapterCatalog(f.getPath(), subject));
		i.putExtra("appType", subject);
		activity = Robolectric.buildActivity(BookActivity.class, i).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.book_container);
	}

	private <T extends View> T find(int id) {
		return (T) activity.findViewById(id);
	}

	private static String rowText(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(R.id.content)).getText().toString();
	}

	/** The text the page view was given, without its command characters. */
	private String page(int id) throws Exception {
		SimpleWordView v = find(id);
		Field f = SimpleWordView.class.getDeclaredField("mData");
		f.setAccessible(true);
		char[] data = (char[]) f.get(v);
		StringBuilder b = new StringBuilder();
		for (int i = 0; data != null && i < data.length && data[i] != 0; i++) {
			if (data[i] < '\uf000') {
				b.append(data[i]);
			}
		}
		return b.toString();
	}

	private void clickChapter(int pos) {
		ListView list = find(R.id.list_chapter);
		list.performItemClick(null, pos, pos);
		idle();
	}

	@Test
	public void chapterListOpensContentAndBackReturns() throws Exception {
		File f = book(0);
		open(f, 0);
		assertTrue(shown() instanceof ChapterFragment);
		assertEquals("春天的课本", activity.getTitle().toString());
		ListView list = find(R.id.list_chapter);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(rowText(list, 1).startsWith("第一课"));

		clickChapter(0);        // a unit row opens nothing
		assertTrue(shown() instanceof ChapterFragment);
		Thread.sleep(450);      // the list takes clicks 400 ms apart (real time)
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);        // within 400 ms of the first: dropped
		idle();
		assertTrue(shown() instanceof ContentFragment);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(activity.getString(R.string.book_info), activity.getTitle().toString());
		assertTrue(page(R.id.main_content).endsWith("春天来了"));

		assertEquals(View.VISIBLE, find(R.id.btn_drawer_key).getVisibility());
		ListView drawer = find(R.id.list_content);
		assertEquals(3, drawer.getAdapter().getCount());
		assertTrue(rowText(drawer, 1).startsWith("生字"));
		drawer.performItemClick(null, 1, 1);
		idle();
		assertEquals("春天的生字", page(R.id.main_content));

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ChapterFragment);
		assertEquals("春天的课本", activity.getTitle().toString());
		LastEnterInfo last = LastEnterInfo.parseLastEnter(activity, 0, f.getPath());
		assertEquals(1, last.mChapaterCatalogIdx);
		assertEquals(1, last.mContentCatalogIdx);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mathsBookSavesItsResumePointAsMaths() throws Exception {
		File f = book(1);
		open(f, 1);
		clickChapter(1);
		activity.onBackPressed();
		idle();
		assertNull(LastEnterInfo.parseLastEnter(activity, 0, f.getPath()));
		assertEquals(1, LastEnterInfo.parseLastEnter(activity, 1, f.getPath()).mChapaterCatalogIdx);
	}

	@Test
	public void chapterSoundThenModuleAsset() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(head(BookWriter.tone(200)), played.get(played.size() - 1));
		ListView drawer = find(R.id.list_content);
		drawer.performItemClick(null, 1, 1);
		idle();
		byte[] asset = Files.readAllBytes(new File("src/main/assets/sound/0x403.mp3").toPath());
		assertEquals(head(asset), played.get(played.size() - 1));
	}

	private int showMode() throws Exception {
		Field f = SimpleWordView.class.getDeclaredField("mShowMode");
		f.setAccessible(true);
		return f.getInt(find(R.id.main_content));
	}

	private void openEntry(int pos) {
		ListView drawer = find(R.id.list_content);
		drawer.performItemClick(null, pos, pos);
		idle();
	}

	@Test
	public void exerciseIsHandedInRedoneAndParsed() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		openEntry(2);
		TextView handin = find(R.id.tv_handin), redo = find(R.id.tv_redo);
		assertTrue(page(R.id.main_content).contains("一加一"));
		assertEquals(View.VISIBLE, find(R.id.img_draft).getVisibility());
		assertEquals(View.VISIBLE, handin.getVisibility());
		assertEquals(1, showMode());
		handin.performClick();
		assertEquals(3, showMode());
		assertEquals(View.GONE, handin.getVisibility());
		assertEquals(View.VISIBLE, redo.getVisibility());
		redo.performClick();
		assertEquals(1, showMode());
		assertEquals(View.VISIBLE, handin.getVisibility());
		find(R.id.tv_parse).performClick();
		assertEquals(3, showMode());
		assertEquals(View.VISIBLE, redo.getVisibility());
	}

	@Test
	public void examChapterShowsAllItsGroups() throws Exception {
		open(book(0), 0);
		clickChapter(2);
		String text = page(R.id.main_content);
		assertTrue(text, text.startsWith("测验说明"));
		assertTrue(text, text.indexOf("第一组") < text.indexOf("第二组") && text.contains("三加三"));
		assertEquals(View.VISIBLE, find(R.id.tv_handin).getVisibility());
		assertEquals(View.INVISIBLE, find(R.id.btn_drawer_key).getVisibility());
	}

	@Test
	public void linkOpensExplainPanelAndCloseShutsIt() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		ViewGroup page = find(R.id.main_content);
		View row = page.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 21, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 21, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, find(R.id.explain_container).getVisibility());
		assertEquals("春天的生字", page(R.id.explain_content));
		find(R.id.btn_explain_esc).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, find(R.id.explain_container).getVisibility());
	}

	@Test
	public void hintsShowOnceAndDraftPadClosesWithBack() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		PopupWindow hint = app.getLatestPopupWindow();
		assertTrue(hint.isShowing());
		hint.getContentView().findViewById(R.id.pop_hint_txt).performClick();
		assertFalse(hint.isShowing());

		openEntry(2);
		DrawerLayout drawer = find(R.id.drawer_layout);
		ViewGroup layout = find(R.id.content_layout);
		find(R.id.img_draft).performClick();
		View pad = layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
		PopupWindow draftHint = app.getLatestPopupWindow();
		assertTrue(draftHint != hint && draftHint.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(draftHint.isShowing());

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof ContentFragment);
		assertEquals(View.GONE, pad.getVisibility());
		assertEquals(View.VISIBLE, find(R.id.btn_drawer_key).getVisibility());
		assertEquals(1, new File(activity.getFilesDir(), "draft").list().length);

		find(R.id.img_draft).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());
		activity.onBackPressed();
		openEntry(0);
		assertTrue(page(R.id.main_content).endsWith("春天来了"));
		assertTrue(app.getLatestPopupWindow() == draftHint);
	}
}
