package com.dralatro.HanziManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dralatro.WordStudyStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HanziDataManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void updateCheckNeedsTheDataAppAndReportsItsData() {
		// A one-slot array, so the lambda can store the reported result.
		final Boolean[] ok = new Boolean[1];
		// Before the data app is installed, the check reports false at once, and its
		// install-request toast shows once the main looper is idled.
		HanziDataManager.updateCheck(ctx, s -> ok[0] = s, false);
		assertEquals(Boolean.FALSE, ok[0]);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("请安装汉字数据解析应用!!!", ShadowToast.getTextOfLatestToast());

		// With the package and provider in place, the same check reports true, and the version is
		// read from the provider.
		WordStudyStandIns.installHanziData();
		HanziDataManager.updateCheck(ctx, s -> ok[0] = s, false);
		assertEquals(Boolean.TRUE, ok[0]);
		assertEquals("1", HanziDataManager.getVersion(ctx));
	}

	@Test
	public void wordQueriesAnswerFromTheProvider() {
		WordStudyStandIns.installHanziData();
		// Word plus spell narrows 长 to its zhǎng entry; without a spell both readings come back,
		// and limiting them to grade 1 leaves none.
		ArrayList<HanziResource> r = HanziDataManager.getWordMessageByWordAndSpell(ctx, "长", "zhǎng", null);
		assertEquals(1, r.size());
		assertEquals(4, r.get(0).getId());
		assertEquals("长（zhǎng）：生长的长。", r.get(0).getRemark());
		assertEquals(2, HanziDataManager.getWordMessageByWordAndSpell(ctx, "长", null, null).size());
		assertEquals(0, HanziDataManager.getWordMessageByWordAndSpell(ctx, "长", null, new String[] {"1"}).size());
		ArrayList<HanziResource> grade1 = HanziDataManager.getWordMessageByWords(ctx,
				new ArrayList<>(Arrays.asList("人", "大", "长")), new String[] {"1"});
		assertEquals("大", grade1.get(1).getWord());
		assertEquals(2, grade1.size());
		assertEquals("cháng", HanziDataManager.getWordMessageById(ctx, 3).getSpell());
		// An id with no entry gives null, not an empty resource.
		assertNull(HanziDataManager.getWordMessageById(ctx, 9));
		// Grade 2's index list holds two entries, the second spelled zhǎng.
		ArrayList<HanziIndexRes> list = HanziDataManager.getResWordList(ctx, "2", HanziCfg.ID);
		assertEquals(2, list.size());
		assertEquals("zhǎng", list.get(1).getSpell());
	}

	@Test
	public void gradeInfoCountsAndStartsEachGrade() {
		WordStudyStandIns.installHanziData();
		// Four words over grades 1 and 2; grade index 1 holds 2 words and starts at index 2, right
		// after grade index 0's two.
		GradeInfo info = HanziDataManager.getGrideInfo(ctx);
		assertArrayEquals(new String[] {"1", "2"}, info.hanziGradeStr);
		assertEquals(4, info.numberOfHanzi);
		assertEquals(2, info.getHanziNumberOfGrade(1));
		assertEquals(0, info.getStartIndexOfGrade(0));
		assertEquals(2, info.getStartIndexOfGrade(1));
	}

	@Test
	public void strokesAndStrokeSoundsAnswerFromTheProvider() {
		WordStudyStandIns.installHanziData();
		// getStroke is looked up by number or by name, and getStrokes renders the result as a
		// digit string, "34" for stroke 1.
		assertEquals("34", HanziDataManager.getStrokes(HanziDataManager.getStroke(ctx, 1)));
		assertEquals("134", HanziDataManager.getStrokes(HanziDataManager.getStroke(ctx, "stroke2")));
		HanziStrokeSoundInfo pie = HanziDataManager.getStrokeSoundInfo(ctx, 3);
		assertEquals("撇", pie.getStrokeName());
		// getSound answers both for the stroke-sound id of 撇 with 0 as the last argument and for
		// id 1 with 1.
		assertNotNull(HanziDataManager.getSound(ctx, pie.getStrokeSoundId(), 0));
		assertNotNull(HanziDataManager.getSound(ctx, 1, 1));
		// The overload without an id lists all four stroke sounds.
		assertEquals(4, HanziDataManager.getStrokeSoundInfo(ctx).size());
	}
}
