/*
 * Opens a book written on the fly in BookActivity and checks its word-study pages. Setup writes a
 * two-chapter book with BookWriter, launches the activity with an intent pointing at the file, and
 * opens the first chapter; entry then picks a content row. The helpers run, tap, inked and
 * inkedSoon advance the main looper, send real touches and read panel pixels. With them the tests
 * check that the demo inks each stroke only after its sound, that the explanation pane opens and
 * closes, and that the word row scrolls. They also check that pinyin lessons redraw and their
 * sound replays, and that a lesson hidden during its sound carries on when shown again.
 */
package com.dralatro.chineseStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dralatro.WordStudyStandIns;
import com.dralatro.newasm.AnimView;
import com.dralatro.newasm.NewAsm;
import com.dralatro.parser.BookWriter;
import com.dralatro.parser.TutorParser;
import com.dralatro.tutor.phone.R;
import com.dralatro.tutor.phone.SpellWords;
import com.dralatro.tutor.phone.activity.BookActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** The word-study entries of a book: character tiles run HzBihua, pinyin tiles NewAsm's lesson. */
@RunWith(RobolectricTestRunner.class)
public class WordStudyBookTest {
	private static final int SOUND_MS = 300;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BookActivity act;

	@Before
	public void openWordStudyChapter() throws Exception {
		WordStudyStandIns.installHanziData();
		WordStudyStandIns.installLessonFile();
		WordStudyStandIns.soundsLast(SOUND_MS);
		BookWriter w = new BookWriter("识字课本").subject(0);
		BookWriter.Sect c = w.chapter(0, "第一课", 0x100, 0);
		c.section(0, "课文", 1026, 200).text("课文");
		// The content rows follow section order, so entry 1 opens the characters starting with 大
		// and entry 2 opens the pinyin tiles.
		c.section(0, "生字", 0x4021, 50).words(false, "大", "人", "天", "地", "日", "月");
		c.section(0, "拼音", 0x4021, 50).words(true, "b", "a");
		// The second chapter holds only a character section; the first test uses it to open a
		// chapter directly on a character page.
		w.chapter(0, "第二课", 0x100, 0).section(0, "生字", 0x4021, 50).words(false, "人", "大");
		File f = w.write(new File(tmp.getRoot(), "book.ptd"));
		Intent i = new Intent();
		i.setClassName("com.dralatro.tutor.phone", BookActivity.class.getName());
		i.setDataAndType(Uri.fromFile(f), "rbfile/ptd");
		i.putExtra("chaperCatalogIdx", -1);
		i.putExtra("contentCatalogIdx", -1);
		// The chapter catalog is parsed from the file just written, so it matches the book's
		// contents.
		i.putExtra("chapterCatalog", TutorParser.parserChapterCatalog(f.getPath(), 0));
		i.putExtra("appType", 0);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// setup takes the activity through create, start and resume, unlike the bare activity in
		// HzBihuaTest.
		act = Robolectric.buildActivity(BookActivity.class, i).setup().get();
		run(0);
		((ListView) act.findViewById(R.id.list_chapter)).performItemClick(null, 0, 0);
		run(0);
	}

	private void entry(int pos) throws InterruptedException {
		((ListView) act.findViewById(R.id.list_content)).performItemClick(null, pos, pos);
		run(0);
	}

	/** Lets the stroke timer's 50 ms ticks arrive and advances the clock by ms. */
	private void run(int ms) throws InterruptedException {
		// As in HzBihuaTest, the sleeps let a real timer thread post its ticks, and the last idle
		// runs them without moving the clock.
		Thread.sleep(120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(120);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the middle of v where it shows in the window, as a finger does. */
	private void tap(View v) throws InterruptedException {
		int[] at = new int[2];
		// The tap is sent through UiAutomation at window coordinates, so it reaches whatever view
		// lies on top at that point, unlike performClick, which calls one view directly.
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			InstrumentationRegistry.getInstrumentation().getUiAutomation().injectInputEvent(MotionEvent.obtain(t, t, action,
					at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0), true);
		}
		run(500);
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Stroke point (x, y) lands on pixel (x + 9, y + 22) of the 272-pixel panel. */
	private boolean inked(int x, int y) {
		HzBihuaView v = (HzBihuaView) act.findViewById(R.id.chi_study_draw_view);
		// A point counts only when its pixel is exactly opaque black.
		return v.getCurrentBitmap().getPixel(x + 9, y + 22) == Color.BLACK;
	}

	/** inked, once the real timer's ticks (fewer under load) have drawn that far; at most 5 s. */
	private boolean inkedSoon(int x, int y) throws InterruptedException {
		// Each round sleeps and then idles without moving the looper clock, so only ticks posted
		// by the real timer can advance the drawing.
		for (int i = 0; i < 250 && !inked(x, y); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return inked(x, y);
	}

	@Test
	public void characterTileShowsItAndTheDemoDrawsEachStrokeAfterItsSound() throws Exception {
		entry(1);
		assertEquals("大", text(R.id.chi_study_word_text));
		SpellWords tiles = (SpellWords) act.findViewById(R.id.spell_chinese);
		((ViewGroup) tiles.findViewById(R.id.content_layout)).getChildAt(1).performClick();
		assertEquals("人", text(R.id.chi_study_word_text));
		assertEquals("人：两笔，先撇后捺。", text(R.id.chi_study_word_explain));
		// Halfway through the sound nothing is inked; after the rest of it the first stroke
		// reaches (100, 100), and the second stroke's point (135, 130) stays blank until another
		// sound's length has passed.
		run(SOUND_MS / 2);
		assertFalse(inked(100, 100));
		run(SOUND_MS / 2);
		assertTrue(inkedSoon(100, 100));
		assertFalse(inked(135, 130));
		run(SOUND_MS);
		assertTrue(inkedSoon(135, 130));

		act.findViewById(R.id.tv_explain).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.chi_words_explain_layout).getVisibility());
		// Both the back key and a tap on the pane itself hide the open explanation.
		act.onBackPressed();
		assertEquals(View.INVISIBLE, act.findViewById(R.id.chi_words_explain_layout).getVisibility());
		act.findViewById(R.id.tv_explain).performClick();
		act.findViewById(R.id.chi_words_explain_layout).performClick();
		assertEquals(View.INVISIBLE, act.findViewById(R.id.chi_words_explain_layout).getVisibility());

		// the word row's next arrow, at the top right beside the contents key
		tap(tiles.findViewById(R.id.next_btn));
		View row = tiles.findViewById(R.id.scroll_view);
		row.computeScroll();        // as drawing the next frame does
		// The row scrolled to the right, and the tap did not open the drawer on the left.
		assertTrue(row.getScrollX() > 0);
		assertFalse(((DrawerLayout) act.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.START));

		// a chapter that opens on a character page, before its first layout
		act.onBackPressed();
		run(450);        // the chapter list takes clicks 400 ms apart
		((ListView) act.findViewById(R.id.list_chapter)).performItemClick(null, 1, 1);
		run(0);
		assertEquals("人", text(R.id.chi_study_word_text));
	}

	@Test
	public void pinyinTileDrawsItsLessonAndTheTabsAndHornReplay() throws Exception {
		entry(2);
		// Two seconds let the pinyin lesson play through before its pixels are read.
		run(2000);
		SpellWords tiles = (SpellWords) act.findViewById(R.id.spell_pinyin);
		// The private letter lookup is called through reflection with a NUL-terminated "b" to find
		// where that letter's scene is drawn.
		Method idx = SpellWords.class.getDeclaredMethod("getPinYinLetterIdx", char[].class);
		idx.setAccessible(true);
		int letter = (Integer) idx.invoke(tiles, (Object) "b\0".toCharArray());
		// the stand-in lesson draws letter i's scene s in colour s at (20 + 50(i%10), 20 + 40(i/10))
		int x = 25 + 50 * (letter % 10), y = 25 + 40 * (letter / 10);
		AnimView panel = (AnimView) act.findViewById(R.id.newasmanim);
		assertEquals(0xFFF80000, panel.getCurrentBitmap().getPixel(x, y));
		assertEquals(View.VISIBLE, act.findViewById(R.id.newasm).getVisibility());

		// The pronounce tab replays the lesson, which redraws the same point in another colour.
		tap(act.findViewById(R.id.tv_pronounce));
		run(2000);
		assertEquals(0xFF00FC00, panel.getCurrentBitmap().getPixel(x, y));
		int sounds = WordStudyStandIns.played.size();
		// The horn button plays exactly one more sound.
		act.findViewById(R.id.btn_horn).performClick();
		assertEquals(sounds + 1, WordStudyStandIns.played.size());
	}

	@Test
	public void pinyinLessonHiddenWhileItsSoundPlaysGoesOnWhenShownAgain() throws Exception {
		entry(2);
		run(50);        // the square's loop has run; the tone plays on
		// The fragment's private mNewAsm field is read from whatever fragment fills
		// book_container.
		Object page = act.getSupportFragmentManager().findFragmentById(R.id.book_container);
		Field f = page.getClass().getDeclaredField("mNewAsm");
		f.setAccessible(true);
		NewAsm asm = (NewAsm) f.get(page);
		// The lesson stays hidden for twice the sound's length, so the sound ends while it is
		// hidden; once it is shown again, the lesson must still reach its end.
		asm.newAsmSetVisibility(false);
		run(SOUND_MS * 2);
		asm.newAsmSetVisibility(true);
		run(2000);
		// letter 0 (b) ends with a white marker at (40, 20)
		AnimView panel = (AnimView) act.findViewById(R.id.newasmanim);
		assertEquals(0xFFF8FCF8, panel.getCurrentBitmap().getPixel(42, 22));
	}
}
