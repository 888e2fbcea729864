/*
 * Drives HzBihua directly inside a window that is built by hand and holds only the views it looks
 * up by id, laid out at 480x800. Sound length is fixed at SOUND_MS, and run advances the main
 * looper, so steps that wait on sounds or timers happen at known points. The tests cover a lookup
 * with the reading in brackets, closing an open explanation when a new word loads, and reading a
 * little-endian number at a file offset. They also trace the target circles, which circles reads
 * by reflection from HzBihua's private fields and trace hits with touch events at their centres.
 */
package com.dralatro.chineseStudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralatro.WordStudyStandIns;
import com.dralatro.tutor.phone.R;
import com.dralatro.tutor.phone.activity.BookActivity;
import com.dralatro.widget.DralatroTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * HzBihua driven directly in a book screen's window holding the character panel's views.
 * Stroke point (x, y) lands on view pixel (x + 9, y + 22) at the 272-pixel panel.
 */
@RunWith(RobolectricTestRunner.class)
public class HzBihuaTest {
	private static final int SOUND_MS = 300;
	private BookActivity act;
	private HzBihua hz;
	private HzBihuaView draw;

	@Before
	public void setUp() {
		// The hanzi data and the sound length are installed before the activity and HzBihua exist,
		// so both see them from the start.
		WordStudyStandIns.installHanziData();
		WordStudyStandIns.soundsLast(SOUND_MS);
		// The activity is only constructed and never taken through its lifecycle, so the content
		// set below is the whole window.
		act = Robolectric.buildActivity(BookActivity.class).get();
		FrameLayout root = new FrameLayout(act);
		root.addView(view(new TextView(act), R.id.tv_explain));
		FrameLayout study = new FrameLayout(act);
		draw = new HzBihuaView(act);
		draw.setId(R.id.chi_study_draw_view);
		// The drawing view is fixed at 272x272, the panel size for which the class comment's
		// stroke-to-pixel mapping holds.
		study.addView(draw, new FrameLayout.LayoutParams(272, 272));
		study.addView(view(new TextView(act), R.id.chi_study_btn_demo));
		study.addView(view(new TextView(act), R.id.chi_study_btn_draw));
		ScrollView scroll = view(new ScrollView(act), R.id.chi_study_scroll_view);
		scroll.addView(view(new DralatroTextView(act), R.id.chi_study_word_text));
		study.addView(scroll);
		study.addView(view(new DralatroTextView(act), R.id.chi_study_word_text1));
		FrameLayout pane = view(new FrameLayout(act), R.id.chi_words_explain_layout);
		ScrollView content = view(new ScrollView(act), R.id.chi_words_explain_content);
		content.addView(view(new DralatroTextView(act), R.id.chi_study_word_explain));
		pane.addView(content);
		study.addView(pane);
		root.addView(study);
		act.getWindow().setContentView(root);
		// Measuring and laying out before HzBihua is created gives every view its size and
		// position when HzBihua first reads them.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		hz = new HzBihua(act, act, study, null, "title");
		// The listener reports that the activity is never paused, and its callbacks do nothing.
		hz.setOnOpenExplainLayoutListener(new HzBihua.OpenExplainLayoutListener() {
			public boolean isPauseState() { return false; }
			public void onOpen(boolean what) { }
			public void startExplain() { }
			public void exitExplain() { }
		});
	}

	/**
	 * Sets the id and returns the same view with its own type, so a view can be made, tagged and
	 * added in one expression.
	 */
	private <T extends View> T view(T v, int id) {
		v.setId(id);
		return v;
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Lets the stroke timer's 50 ms ticks arrive and advances the clock by ms. */
	private void run(int ms) throws InterruptedException {
		// The real sleeps give the timer's thread wall-clock time to post ticks before and after
		// the looper clock moves; the last idle runs whatever they posted without moving the clock
		// further.
		Thread.sleep(120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(120);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lookupTakesTheReadingInBracketsAndRefusesUnknownCharacters() {
		// The reading in brackets picks which entry's explanation is shown for a character with
		// more than one reading.
		assertTrue(hz.updateContent("长(zhǎng)"));
		assertEquals("长（zhǎng）：生长的长。", text(R.id.chi_study_word_explain));
		// An unknown character returns false and leaves the word text empty.
		assertFalse(hz.updateContent("马"));
		assertEquals("", text(R.id.chi_study_word_text));
	}

	@Test
	public void anotherWordClosesAnOpenExplanation() {
		assertTrue(hz.updateContent("长(zhǎng)"));
		// Clicking tv_explain opens the explanation, and statusExplain then reports it as open.
		act.findViewById(R.id.tv_explain).performClick();
		assertTrue(hz.statusExplain());
		assertTrue(hz.updateContent("人"));
		assertFalse(hz.statusExplain());
		assertEquals(View.VISIBLE, act.findViewById(R.id.tv_explain).getVisibility());
	}

	@Test
	public void numberIsReadAtItsOffsetInTheFile() throws Exception {
		File f = File.createTempFile("hzbh", ".bin");
		f.deleteOnExit();
		RandomAccessFile file = new RandomAccessFile(f, "rw");
		// Two filler bytes come first, then 0x34 and 0x12; reading 2 bytes from offset 2 yields
		// 0x1234, which shows that the low byte comes first.
		file.write(new byte[] {9, 9, 0x34, 0x12});
		assertEquals(0x1234, HzBihuaUtil.hzbhReadNBytesToNum(file, 2, 2));
		file.close();
	}

	@Test
	public void tracingThroughTheCirclesInOrderMovesToTheNextStroke() throws Exception {
		assertTrue(hz.updateContent("人"));
		// The first run lets the word's sound finish; after the draw button, a further sound's
		// length and a settling run let the first stroke's circles be placed.
		run(SOUND_MS);
		act.findViewById(R.id.chi_study_btn_draw).performClick();
		run(SOUND_MS);
		run(0);
		Rect[] circles = circles();
		assertTrue(circles.length >= 2);
		int sounds = WordStudyStandIns.played.size();

		// Tracing the circles out of order, second then first, plays one sound, and the circles
		// stay on the same stroke.
		trace(circles[1], circles[0]);
		assertEquals(sounds + 1, WordStudyStandIns.played.size());
		run(0);
		assertEquals(circles[0], circles()[0]);

		// Tracing every circle in order completes the stroke and moves the circles on to the next
		// one.
		trace(circles);
		run(0);
		Rect next = circles()[0];
		// the first circle now sits on the second stroke, which starts at (110, 80)
		assertTrue(next.contains(110 + 9 + 5, 80 + 22 + 10));
		sounds = WordStudyStandIns.played.size();
		// Tracing the new stroke's circles plays one sound as well.
		trace(circles());
		assertEquals(sounds + 1, WordStudyStandIns.played.size());
	}

	/** The target circles HzBihua placed on the stroke being practised. */
	private Rect[] circles() throws Exception {
		// Reflection reaches HzBihua's private circle count and circle array; each element's
		// private rect is copied so that later moves cannot change the returned snapshot.
		Field num = HzBihua.class.getDeclaredField("mCircleNum");
		Field arr = HzBihua.class.getDeclaredField("mCircle");
		num.setAccessible(true);
		arr.setAccessible(true);
		Object[] all = (Object[]) arr.get(hz);
		// Only the first mCircleNum entries of the array are read as circles in use.
		Rect[] out = new Rect[num.getInt(hz)];
		for (int i = 0; i < out.length; i++) {
			Field r = all[i].getClass().getDeclaredField("rect");
			r.setAccessible(true);
			out[i] = new Rect((Rect) r.get(all[i]));
		}
		return out;
	}

	private void trace(Rect... through) {
		// Every event shares one timestamp; the press lands on the first rect, a move visits each
		// rect including the first, and the release lands on the last.
		long t = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, t, through[0]);
		for (Rect r : through) {
			send(MotionEvent.ACTION_MOVE, t, r);
		}
		send(MotionEvent.ACTION_UP, t, through[through.length - 1]);
	}

	private void send(int action, long t, Rect r) {
		// Each event is aimed at the exact centre of its rect, dispatched to the drawing view, and
		// recycled because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0);
		draw.dispatchTouchEvent(e);
		e.recycle();
	}
}
