package com.dralatro.classTeaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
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

	private Context ctx;
	private SimpleWordView view;
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Integer> heights = new ArrayList<Integer>();
	private int stopSoundCalls;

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
}
