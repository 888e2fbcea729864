package com.dralatro.classTeaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SimpleWordView set up as ContentFragment sets it up. Under Robolectric's legacy graphics every
 * char measures 1 px, so a view 60 px wide has rows from x 20 to 40: 20 chars.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleWordViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String FILL = "\uF014\uF001\uF0001+1=\uF002\uF00C\u0102\u0004 abcd \uF00D\uF015\n"
			+ "\uF016\uF001\uF000Answer: abcd\uF002\uF017\n";
	private static final String CHOICE = "\uF014\uF001\uF000Pick:\uF002\uF00C\u0101\u0001\uF00D\n"
			+ "\uF00A\uF001\uF000A. red\uF002\uF00B\n\uF00A\uF001\uF000B. blue\uF002\uF00B\uF015\n"
			+ "\uF016\uF001\uF000B\uF002\uF017";
	private static final String MULTI = "\uF014\uF001\uF000Both:\uF002\uF00C\u0101\u0001\uF00D\n"
			+ "\uF00A\uF001\uF000A. one\uF002\uF00B\n\uF00A\uF001\uF000B. two\uF002\uF00B\uF015\n"
			+ "\uF016\uF001\uF000AB\uF002\uF017";
	private static final String JUDGE = "\uF014\uF001\uF000Is it?\uF002\uF00C\u0101\u0001\uF00D\uF015\n"
			+ "\uF016\uF001\uF000\u221a\uF002\uF017";
	private static final String ESSAY = "\uF014\uF001\uF000Write.\uF002\n\uF016\uF001\uF000Any\uF002\uF017";
	private static final String LINKS = "\uF001\uF000See \uF002\uF00E\u00020000001234\uF001\uF000this\uF002\uF00F"
			+ " \uF00E\u00040000004321\uF00F\n";

	private Context ctx;
	private SimpleWordView view;
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Integer> heights = new ArrayList<Integer>();
	private int stopSoundCalls;
	private final List<Integer> scrolls = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		view = newView(bookWithImage());
	}

	// The calls ContentFragment.init makes
	private SimpleWordView newView(File book) throws Exception {
		SimpleWordView v = new SimpleWordView(ctx, null);
		v.swInit(new RandomAccessFile(book, "r"));
		v.swSet(SimpleWordView.SwParam.SW_PARAM_MSGHANDLER, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		v.swSet(SimpleWordView.SwParam.SW_PARAM_FONTSIZE, 40);
		v.swSet(SimpleWordView.SwParam.SW_PARAM_FONTTYPE, Typeface.DEFAULT);
		v.setSoundCallBack(new SimpleWordView.SwCallBackStopSound() {
			@Override
			public void stopSound() {
				stopSoundCalls++;
			}
		});
		v.swSet(SimpleWordView.SwParam.SW_PARAM_WND_HEIGHT, 1800);
		v.swSet(SimpleWordView.SwParam.SW_PARAM_LAYOUT_PARAMS, true);
		v.swSet(SimpleWordView.SwParam.SW_PARAM_PHONETIC, true);
		v.setCommonCallBack(new SimpleWordView.SwCallBackCommon() {
			@Override
			public void showFormulaBtn(boolean isvisible) {
			}

			@Override
			public void getViewHeight(int height) {
				heights.add(height);
			}

			@Override
			public void onScrollTo(int dest) {
				scrolls.add(dest);
			}

			@Override
			public int getViewVisualHeight() {
				return 900;
			}
		});
		return v;
	}

	// A plain book file: an 8-byte head, then at 0x10 an image record [u32 4+L][4 bytes][L bytes PNG]
	private File bookWithImage() throws Exception {
		byte[] png;
		InputStream is = ctx.getAssets().open("qst_wrong.png");
		png = new byte[is.available()];
		is.read(png);
		is.close();
		File f = tmp.newFile("book.bin");
		RandomAccessFile w = new RandomAccessFile(f, "rw");
		w.write(new byte[16]);
		int n = 4 + png.length;
		w.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24), 0, 0, 0, 0});
		w.write(png);
		// two sound records [u32 length][bytes] at 0x4000 and 0x4100
		for (int adr = 0x4000; adr <= 0x4100; adr += 0x100) {
			w.seek(adr);
			w.write(new byte[] {16, 0, 0, 0});
			w.write(new byte[16]);
		}
		w.close();
		return f;
	}

	static void show(SimpleWordView v, int width) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, width, v.getMeasuredHeight());
	}

	// Draws every item; returns the texts drawn, and the canvas descriptions in desc
	static List<String> draw(SimpleWordView v, List<String> desc) {
		List<String> texts = new ArrayList<String>();
		for (int k = 0; k < v.mItemInfos.size(); k++) {
			Canvas canvas = new Canvas();
			v.getChildAt(k).draw(canvas);
			ShadowCanvas sc = Shadows.shadowOf(canvas);
			for (int t = 0; t < sc.getTextHistoryCount(); t++) {
				texts.add(sc.getDrawnTextEvent(t).text);
			}
			if (desc != null) {
				desc.add(sc.getDescription());
			}
		}
		return texts;
	}

	private void loadQuestions(int showMode) {
		view.swSet(SimpleWordView.SwParam.SW_PARAM_ANS_INDEX, new short[] {0, 1, 2}, 3);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_TYPE, new short[] {23, 21, 21}, 3);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, showMode);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_QSTINDEX, 0);
		view.swCreateWnd(("<SECT><T>Unit</T></SECT>" + FILL + CHOICE).toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
	}

	@Test
	public void pageOfTextAndImageLaysOutInRowsAndItemsAndDraws() {
		String doc = "\uF001\uF000The quick brown fox jumps over the lazy dog\uF002\n"
				+ "\uF0030000000016\uF001\uF000After\uF002";
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
		view.swCreateWnd(doc.toCharArray(), (short) 0, (short) 1);
		show(view, 80);

		// rows run from x 20 to 60: the word that does not fit starts row 1, the 131x361 image is
		// scaled to the 40 px row and sets its height, and the text after it goes to the next row
		assertEquals(4, view.mRowNum);
		assertEquals(doc.indexOf("dog"), view.mRowInfo[1].index);
		assertEquals(doc.indexOf('\uF003'), view.mRowInfo[2].index);
		assertEquals(doc.indexOf("After"), view.mRowInfo[3].index);
		assertEquals(60, view.mRowInfo[2].x2);
		assertEquals(361 * 40 / 131 + view.mLineSpacing, view.mRowInfo[2].height);
		assertEquals(doc.length(), view.mRowInfo[view.mRowNum].index);

		// cut after the line break: one item per paragraph, stacked at their document y
		assertEquals(2, view.mItemInfos.size());
		assertEquals(2, view.mItemInfos.get(1).row);
		assertEquals(view.mRowInfo[1].curTotal_h, view.mItemInfos.get(1).y);
		assertEquals(view.mItemInfos.get(1).y, view.getChildAt(1).getTop());
		int total = view.mRowInfo[view.mRowNum - 1].curTotal_h;
		assertEquals(total + 1800 / 3, (int) heights.get(heights.size() - 1));
		assertTrue(view.getChildAt(2) instanceof SwBlankView);

		List<String> desc = new ArrayList<String>();
		List<String> texts = draw(view, desc);
		assertEquals("[The quick brown fox jumps over the lazy , dog, After]", texts.toString());
		assertTrue(desc.get(1).contains("Bitmap"));
	}

	@Test
	public void questionsHideAnswersInMode1AndDrawAnswerBoxesInMode3() {
		loadQuestions(1);

		// control table: the fill-in blank, the choice blank and its two options
		assertEquals(4, view.mCrNum);
		SimpleWordView.CrInfo blank = view.mCr[0];
		assertEquals('\uF00C', blank.cmd);
		assertEquals(23, blank.type);
		assertEquals(0, blank.index);
		assertEquals(4, blank.num);
		assertEquals('\uF00C', view.mCr[1].cmd);
		assertEquals(21, view.mCr[1].type);
		assertEquals(1, view.mCr[1].index);
		for (int k = 2; k < 4; k++) {
			assertEquals('\uF00A', view.mCr[k].cmd);
			assertEquals(21, view.mCr[k].type);
			assertEquals(k - 2, view.mCr[k].num);
			assertTrue(view.mCr[k].row1 > view.mCr[1].row1);
		}
		assertEquals(2, view.mUserAns.length);
		assertEquals(2, view.mQstNum);
		// an exam paper (types given) starts with the head row
		assertTrue(view.mIsExam);
		assertEquals(view.mRowInfo[0].index, view.mRowInfo[1].index);

		List<String> texts = draw(view, null);
		assertTrue(texts.contains("Pick:"));
		assertTrue(texts.contains("B. blue"));
		assertFalse(texts.contains("Answer: abcd"));
		assertFalse(texts.contains("试题解析"));

		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 3);
		view.swUpdateWnd(0);
		show(view, 1080);
		texts = draw(view, null);
		assertTrue(texts.contains("Answer: abcd"));
		assertTrue(texts.indexOf("试题解析") < texts.lastIndexOf("试题解析"));
		int boxRows = 0;
		for (int r = 0; r < view.mRowNum; r++) {
			if (view.mRowInfo[r].bAnsArea) {
				boxRows++;
				assertEquals(20 + 50, view.mRowInfo[r].x1);
			}
		}
		assertEquals(4, boxRows);
	}

	@Test
	public void titleAsContentFragmentWritesItIsDrawnAsText() {
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
		view.swCreateWnd("<SECT><T>Unit 1</T></SECT>\uF001\uF000Text\uF002".toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
		assertEquals("[Unit 1, Text]", draw(view, null).toString());
		assertEquals(2, view.mRowNum);
	}

	@Test
	public void swChangeToFinalDataConvertsTagsInPlaceAndEndsWithNul() {
		char[] buf = "<SECT><T>Name</T></SECT>d|ab<X>|".toCharArray();
		SimpleWordView.swChangeToFinalData(buf, true, (short) 1);
		String out = new String(buf, 0, 18);
		assertEquals("\uF01A\uF001\uF000Name\uF002\nd|ab<X>|\0", out);

		// word-study data without tags keeps its chars and gets no terminator past its end
		char[] words = "xxd |apple|".toCharArray();
		SimpleWordView.swChangeToFinalData(words, true, (short) 1);
		assertEquals("xxd |apple|", new String(words));
	}

	@Test
	public void attributeCodesOutsideTheListedOnesAreSkipped() throws Exception {
		// a size code among the text attributes, a code 3 among the paragraph attributes
		view.mPaint.setTextScaleX(10);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
		view.swCreateWnd("\uF01E\u0003x\uF000\uF001\u0002x\uF000Text here\uF002".toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
		final List<String> texts = new ArrayList<String>();
		final Point at = new Point(85, 10);
		// on its own thread, so that a loop that never ends shows as a failure
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				texts.addAll(draw(view, null));
				swGetWord.checkRect(view, 1080, at, at);
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
		assertEquals("[Text here]", texts.toString());
		assertEquals("here", swGetWord.getWrods(view));
	}

	@Test
	public void buttonImageWithoutAFileIsNotDrawn() {
		// of hl_sr_ only the normal state is in the assets
		assertFalse(SimpleWordFunc.drawResBtnImageToDCEx(ctx, new Canvas(), 0, 0, SimpleWordFunc.ResId.ID_BTN_SR,
				SimpleWordFunc.BtnState.SW_BTN_SEL));
	}

	// ---- answering (issue 7) ----

	// Exam paper: links, then fill-in, single choice, multiple choice, true/false and an essay
	private void loadAll(int showMode) {
		view.swSet(SimpleWordView.SwParam.SW_PARAM_ANS_INDEX, new short[] {0, 1, 2, 3, 4, 4}, 6);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_TYPE, new short[] {23, 21, 22, 26, 25, 25}, 6);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, showMode);
		view.swCreateWnd(("<SECT><T>Unit</T></SECT>" + LINKS + FILL + CHOICE + MULTI + JUDGE + ESSAY).toCharArray(),
				(short) 0, (short) 1);
		show(view, 1080);
	}

	// index of the n-th control entry with this command
	private int cr(char cmd, int n) {
		for (int k = 0; k < view.mCrNum; k++) {
			if (view.mCr[k].cmd == cmd && n-- == 0) {
				return k;
			}
		}
		throw new AssertionError("no control " + Integer.toHexString(cmd));
	}

	// a touch in the middle of control k, sent to the item that shows its first row
	private void touch(int k, int action) {
		SimpleWordView.CrInfo c = view.mCr[k];
		int item = 0;
		while (item + 1 < view.mItemInfos.size() && view.mItemInfos.get(item + 1).row <= c.row1) {
			item++;
		}
		int top = c.row1 == 0 ? view.mMagTop : view.mRowInfo[c.row1 - 1].curTotal_h;
		float y = top + view.mRowInfo[c.row1].height / 2f - view.mItemInfos.get(item).y;
		view.getChildAt(item).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (c.x1 + c.x2) / 2f, y, 0));
	}

	private void tap(int k) {
		touch(k, MotionEvent.ACTION_DOWN);
		touch(k, MotionEvent.ACTION_UP);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private String ans(int blk) {
		return view.mUserAns[blk].str;
	}

	private static String typed(String s) {
		return SwCodePage.toDefineString(s);
	}

	private boolean keyboardShown() {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		return Shadows.shadowOf(imm).isSoftInputVisible();
	}

	private static void playFor(int ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void soundsLast100ms() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
	}

	@Test
	public void tapsChangeAnswersFocusBlanksAndSendMessages() {
		loadAll(1);
		int si = cr('\uF00A', 0);
		tap(si + 1);
		assertEquals("B", ans(1));
		tap(si);
		assertEquals("A", ans(1));

		// multiple choice toggles letters and keeps them in order
		int multi = cr('\uF00A', 2);
		tap(multi + 1);
		tap(multi);
		assertEquals("AB", ans(2));
		tap(multi + 1);
		assertEquals("A", ans(2));

		tap(cr('\uF01F', 1));
		assertEquals("\u00d7", ans(3));
		tap(cr('\uF01F', 0));
		assertEquals("\u221a", ans(3));

		// a cancelled touch drops the pressed state and changes nothing
		touch(si + 1, MotionEvent.ACTION_DOWN);
		assertTrue(view.mDownPosition >= 0);
		touch(si + 1, MotionEvent.ACTION_CANCEL);
		touch(si + 1, MotionEvent.ACTION_UP);
		assertEquals(-1, view.mDownPosition);
		assertEquals("A", ans(1));

		// a fill-in blank takes the input and opens the keyboard; another control closes it
		tap(cr('\uF00C', 0));
		assertTrue(keyboardShown());
		assertEquals(0, view.mSwInput.getBlk());
		assertTrue(view.mCursorState);
		assertEquals(1, scrolls.size());
		tap(si + 1);
		assertFalse(keyboardShown());
		assertFalse(view.mCursorState);
		assertEquals("B", ans(1));

		// links: text link 4098, button link 4099 with its mode
		tap(cr('\uF00E', 0));
		tap(cr('\uF00E', 1));
		assertEquals(2, messages.size());
		assertEquals(4098, messages.get(0).what);
		assertEquals(1234, messages.get(0).arg1);
		assertEquals(4099, messages.get(1).what);
		assertEquals(4321, messages.get(1).arg1);
		assertEquals(4, messages.get(1).arg2);
	}

	@Test
	public void typingFillsBlankUpToItsLengthOnce() {
		soundsLast100ms();
		loadAll(1);
		tap(cr('\uF00C', 0));
		SwInput in = view.mSwInput;

		in.setComposingText("ab", 1);
		assertEquals(typed("ab"), ans(0));
		in.commitText("ab", 1);
		in.finishComposingText();
		assertEquals(typed("ab"), ans(0));

		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
		in.commitText("d", 1);
		assertEquals(typed("abcd"), ans(0));
		assertFalse(view.mSound.isPlaying());

		// the blank holds 4 chars: a fifth is refused with the "input full" sound
		in.commitText("e", 1);
		assertEquals(typed("abcd"), ans(0));
		assertTrue(view.mSound.isPlaying());

		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals(typed("abc"), ans(0));
	}

	@Test
	public void choiceOnTheFirstRowAndASecondBlankTakeTheirOwnAnswers() {
		// no types given: no head row, so the first option sits on row 0
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 1);
		view.swCreateWnd(("\uF014\uF00C\u0101\u0001\uF00D\uF00A\uF001\uF000A. red\uF002\uF00B"
				+ "\uF00A\uF001\uF000B. blue\uF002\uF00B\uF015\n" + FILL + FILL).toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
		assertEquals(0, view.mCr[cr('\uF00A', 0)].row1);
		tap(cr('\uF00A', 0));
		assertEquals("A", ans(0));

		// text still composing when another blank takes the input stays out of it
		tap(cr('\uF00C', 1));
		view.mSwInput.setComposingText("b", 1);
		assertEquals(typed("b"), ans(1));
		tap(cr('\uF00C', 2));
		view.mSwInput.finishComposingText();
		view.mSwInput.commitText("c", 1);
		assertEquals(typed("c"), ans(2));
	}

	@Test
	public void soundButtonPlaysItsRecordsInTurnAndStops() {
		soundsLast100ms();
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
		view.swCreateWnd(("\uF001\uF000Listen\uF002\n\uF010\u00020000016384|0000016640\uF011"
				+ "\uF001\uF000two parts\uF002").toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
		int snd = cr('\uF010', 0);
		assertEquals(2, view.mCr[snd].num);

		tap(snd);
		assertEquals(1, stopSoundCalls);
		assertTrue(view.mIsPlaying);
		playFor(150);
		assertTrue(view.mSound.isPlaying());
		playFor(100);
		assertFalse(view.mIsPlaying);

		tap(snd);
		view.swCommand(SimpleWordView.SwCmd.SOUND_PAUSE, null);
		assertTrue(view.mSound.isPasused());
		view.swCommand(SimpleWordView.SwCmd.SOUND_RESUME, null);
		assertTrue(view.mSound.isPlaying());
		tap(snd);
		assertFalse(view.mIsPlaying);
		assertFalse(view.mSound.isPlaying());
	}

	@Test
	public void handInMarksAnswersAndTotalsTheScore() {
		loadAll(1);
		tap(cr('\uF00C', 0));
		view.mSwInput.commitText("abcd", 1);
		tap(cr('\uF00A', 0));
		tap(cr('\uF00A', 2));
		tap(cr('\uF00A', 3));
		tap(cr('\uF01F', 1));

		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 3);
		view.swUpdateWnd(0);
		show(view, 1080);
		boolean[] right = {true, false, true, false, false};
		for (int q = 0; q < 5; q++) {
			assertEquals(right[q], view.mQst[q].right);
			assertEquals(q < 4, view.mJudgePos[q].show);
		}
		assertEquals(2 * 1000 / 5, view.getTotalScore());

		// the essay is rated by hand: its rating button sends 4100 with the question
		tap(cr('\uF020', 0));
		assertEquals(4100, messages.get(0).what);
		assertEquals(4, messages.get(0).arg1);

		view.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 1);
		view.swUpdateWnd(0);
		assertEquals("", ans(1));
		assertEquals(0, view.getTotalScore());
	}

	@Test
	public void longPressSelectsTheWordAndDragSelectsASpan() {
		// chars 10 px wide (legacy text width is length x scale): "quick" spans x 60 to 110
		view.mPaint.setTextScaleX(10);
		view.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
		view.swCreateWnd("\uF001\uF000The quick brown fox\uF002".toCharArray(), (short) 0, (short) 1);
		show(view, 1080);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 85, 10, 0));
		playFor(ViewConfiguration.getLongPressTimeout() + 10);
		assertEquals("quick", view.mSelWords);

		assertEquals(60, view.mSelRects[0].left);
		assertEquals(110, view.mSelRects[0].right);

		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 145, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 145, 10, 0));
		assertEquals("ick br", view.mSelWords);
		assertEquals(80, view.mSelRects[0].left);
		assertEquals(140, view.mSelRects[0].right);
		// the long press cancels the tap the item would take on release
		assertFalse(view.mIsClickEvent);

		view.swCommand(SimpleWordView.SwCmd.EXIT_SOMETHING, null);
		assertEquals(null, view.mSelRects);

		// a pinyin run over rows: a press on the right half of a row's last item, dragged to the next row
		view.swCreateWnd("\uF001\uF000\uF008春(chun)天(tian)来(lai)了(le)春(chun)天(tian)来(lai)了(le)\uF009\uF002".toCharArray(), (short) 0, (short) 1);
		show(view, 200);
		int y0 = view.mRowInfo[0].curTotal_h - 5, y1 = view.mRowInfo[1].curTotal_h - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140, y0, 0));
		playFor(ViewConfiguration.getLongPressTimeout() + 10);
		assertEquals("来", view.mSelWords);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, y1, 0));
		assertEquals("了春", view.mSelWords);
	}
}
