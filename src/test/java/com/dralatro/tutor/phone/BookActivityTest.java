package com.dralatro.tutor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralatro.classTeaching.PageProbe;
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
		c.section(0, "练习", 1028, 201).sound(BookWriter.tone(300)).question(21, "一加一|A. 2|B. 3", "A", "一加一得二")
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

	private String page(int id) {
		return PageProbe.text((SimpleWordView) find(id));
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
	public void startedWithoutAFileReopensTheLastBook() throws Exception {
		open(book(0), 0);
		activity = Robolectric.buildActivity(BookActivity.class, new Intent()).setup().get();
		idle();
		assertEquals("春天的课本", activity.getTitle().toString());
		assertEquals(3, ((ListView) find(R.id.list_chapter)).getAdapter().getCount());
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
	public void chapterPageAndModuleSoundsPlay() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(head(BookWriter.tone(200)), played.get(played.size() - 1));
		openEntry(1);
		byte[] asset = Files.readAllBytes(new File("src/main/assets/sound/0x403.mp3").toPath());
		assertEquals(head(asset), played.get(played.size() - 1));
		openEntry(2);
		assertEquals(head(BookWriter.tone(300)), played.get(played.size() - 1));
	}

	private int showMode() {
		return PageProbe.showMode((SimpleWordView) find(R.id.main_content));
	}

	private void openEntry(int pos) {
		ListView drawer = find(R.id.list_content);
		drawer.performItemClick(null, pos, pos);
		idle();
	}

	@Test
	public void exerciseIsAnsweredHandedInRedoneAndParsed() throws Exception {
		open(book(0), 0);
		clickChapter(1);
		openEntry(2);
		TextView handin = find(R.id.tv_handin), redo = find(R.id.tv_redo);
		assertTrue(page(R.id.main_content).contains("一加一"));
		assertEquals(View.VISIBLE, find(R.id.img_draft).getVisibility());
		assertEquals(View.VISIBLE, handin.getVisibility());
		assertEquals(1, showMode());
		SimpleWordView v = find(R.id.main_content);
		PageProbe.tap(v, '\uF00A', 0);        // option A of the first question: right
		assertEquals("A", PageProbe.answer(v, 0));
		PageProbe.tap(v, '\uF00C', 1);        // the fill-in blank, typed on the soft keyboard: wrong
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo()).commitText("5", 1);
		assertEquals("5", PageProbe.answer(v, 1));
		handin.performClick();
		assertEquals(3, showMode());
		assertEquals(500, PageProbe.score(v));        // one of two questions right
		assertEquals(View.GONE, handin.getVisibility());
		assertEquals(View.VISIBLE, redo.getVisibility());
		redo.performClick();
		assertEquals(1, showMode());
		assertEquals("", PageProbe.answer(v, 0));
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
		PageProbe.tap((SimpleWordView) find(R.id.main_content), '\uF00E', 0);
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
