/*
 * Tests the app's small helpers under Robolectric: font code mapping and array reading in Utility,
 * merging a module's catalog into its parent with TutorCatalog.mergeTwoCatalog, saving and reading
 * resume points with LastEnterInfo, building a word row with SpellWords, and finding game packages
 * with GamePackage. The private catalog builder makes the catalogs that the merge and resume tests
 * share. The resume and game tests work on the test application's preferences and its shadow
 * package manager.
 */
package com.dralatro.tutor.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.dralatro.parser.TutorCatalog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void utilityMapsFontCodesAndReadsArrays() {
		// 1360 and 1466 both move up by 56576, while 1467 stays as it is. The reverse maps 58042
		// back and leaves 58043, so these lines pin both ends of the mapped range.
		assertEquals((char) 57936, Utility.oldCodeToNewCode((char) 1360));
		assertEquals((char) 58042, Utility.oldCodeToNewCode((char) 1466));
		assertEquals((char) 1467, Utility.oldCodeToNewCode((char) 1467));
		assertEquals((char) 1466, Utility.newCodeToOldCode((char) 58042));
		assertEquals((char) 58043, Utility.newCodeToOldCode((char) 58043));
		// The first four bytes are read low byte first, so 01 02 02 FF gives 0xFF020201, and the
		// fifth byte, 9, is not read.
		assertEquals(0xFF020201, Utility.fourBytesToInt(new byte[] {1, 2, 2, (byte) 0xFF, 9}));
		char[] text = {'a', 'b', 0, 'c'};
		// The length counts the chars before the first 0, so "ab\0c" gives 2, and
		// getStringFromArray stops at the same place. With no 0, the whole array length, 4, is
		// returned.
		assertEquals(2, Utility.getElementLen(text));
		assertEquals("ab", Utility.getStringFromArray(text));
		assertEquals(4, Utility.getElementLen(new char[] {'a', 'b', 'c', 'd'}));
	}

	/**
	 * Row i starts at offsets[i] in text and gets section address 100 × (i + 1), and even rows are
	 * clickable, so each merged row can be traced back to its source by these values.
	 */
	private static TutorCatalog catalog(String text, int[] offsets, int[] levels, int[] modules) {
		TutorCatalog c = new TutorCatalog(offsets.length, text.length());
		c.mTextBuf = text.toCharArray();
		c.mTextOffset = offsets;
		c.mLevel = levels;
		for (int i = 0; i < offsets.length; i++) {
			c.mModuleId[i] = (short) modules[i];
			c.mSectAdr[i] = 100 * (i + 1);
			c.mClickable[i] = i % 2 == 0;
		}
		return c;
	}

	@Test
	public void mergeReplacesTheModuleRowWithTheChildRows() {
		// The parent rows are Unit, L1 and L2, and L1 (level 1) carries module 0x20, the id passed
		// to the merge. The child has rows ab and cde, both at level 0.
		TutorCatalog parent = catalog("UnitL1L2", new int[] {0, 4, 6}, new int[] {0, 1, 1}, new int[] {1, 0x20, 3});
		TutorCatalog child = catalog("abcde", new int[] {0, 2}, new int[] {0, 0}, new int[] {7, 7});
		TutorCatalog m = TutorCatalog.mergeTwoCatalog(parent, child, 0x20);
		assertEquals("Unit", Utility.getCatalogName(m, 0));
		assertEquals("ab", Utility.getCatalogName(m, 1));
		assertEquals("L2", Utility.getCatalogName(m, 3));
		// L1 is replaced by both child rows. They take level 2, one below the replaced level-1
		// row, and module id 0x4021, but keep the child's section addresses 100 and 200 and its
		// clickable flags true and false. L2 moves to index 3 unchanged.
		assertArrayEquals(new int[] {0, 2, 2, 1}, m.mLevel);
		assertArrayEquals(new short[] {1, 0x4021, 0x4021, 3}, m.mModuleId);
		assertArrayEquals(new int[] {100, 100, 200, 300}, m.mSectAdr);
		assertArrayEquals(new boolean[] {true, true, false, true}, m.mClickable);
	}

	@Test
	public void resumePointKeepsTheNearestHeadingTheClickableModulesAndTheSlotTurn() {
		Application app = RuntimeEnvironment.getApplication();
		TutorCatalog chapters = catalog("UABx", new int[] {0, 1, 2, 3}, new int[] {0, 1, 1, 2}, new int[] {1, 1, 1, 1});
		TutorCatalog content = catalog("abc", new int[] {0, 1, 2}, new int[] {0, 0, 0}, new int[] {0x11, 0x22, 0x33});
		// Saves a resume point at entry 3 of a chapter catalog whose rows U, A, B and x sit at
		// levels 0, 1, 1 and 2, then reads it back for the same book.
		LastEnterInfo.saveLastEnterInfo(app, 0, "/b.ptd", chapters, content, 3, 0, 0);
		LastEnterInfo last = LastEnterInfo.parseLastEnter(app, 0, "/b.ptd");
		assertEquals("B", last.mCatalog2String);        // the level-1 heading nearest above entry 3
		assertArrayEquals(new int[] {0x11, 0x33}, last.mModuleId);        // rows 0 and 2 are clickable

		// Fifteen saves of fourteen names: 0 to 12 fill the slots and wrap once, 5 is saved again,
		// then 13 follows.
		for (String name : "0 1 2 3 4 5 6 7 8 9 10 11 12 5 13".split(" "))
			LastEnterInfo.saveLastEnterInfo(app, 1, name, chapters, content, 3, 0, 0);
		// 12 slots: book 12 takes book 0's, reopening book 5 keeps the turn, so book 13 takes book 1's
		assertNull(LastEnterInfo.parseLastEnter(app, 1, "1"));
		assertNotNull(LastEnterInfo.parseLastEnter(app, 1, "12"));
	}

	@Test
	public void wordRowTakesALastItemOfTwentyCharsAndAPinyinWithoutImage() {
		SpellWords row = new SpellWords(RuntimeEnvironment.getApplication());
		final List<String> words = new ArrayList<String>();
		SpellWords.WordCallback cb = new SpellWords.WordCallback() {
			public void word(int pinyinIdx, String hanzi) { words.add(pinyinIdx + hanzi); }
			public void update(boolean first, boolean last, boolean touch) {}
		};
		String twenty = "一二三四五六七八九十一二三四五六七八九十";
		// The row is built from a 0-separated char array whose last item, after the |, is twenty
		// characters long.
		assertTrue(row.setContent(("\0e\0\0大|" + twenty + "\0").toCharArray(), cb));
		ViewGroup items = (ViewGroup) row.findViewById(R.id.content_layout);
		// Child 1 of the content layout is that last item. Clicking it hands the callback pinyin
		// index -1 and the whole word, which the callback stores as "-1" followed by the word.
		items.getChildAt(1).performClick();
		assertEquals("-1" + twenty, words.get(words.size() - 1));
		assertTrue(row.setContent("\0d\0\0b|zhuang\0".toCharArray(), cb));        // zhuang has no image
		// Reusing the row for new content still gives two items, so the pinyin item is added even
		// though no image exists for it.
		assertEquals(2, items.getChildCount());
	}

	@Test
	public void gamePackagePrefersThePlainNameThenThePhoneOne() {
		Application app = RuntimeEnvironment.getApplication();
		for (String pkg : new String[] {"com.dralatro.angryradish", "com.dralatro.angryradish.phone", "com.dralatro.cattlefish.phone"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			// Only the package name is set, which is enough for the lookups below to find the
			// package.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// angryradish is installed under both names and the plain one wins. cattlefish has only
		// the ".phone" name, which is returned. sheeppkwolf has neither, which gives null.
		assertEquals("com.dralatro.angryradish", GamePackage.getPackName(app, "com.dralatro.angryradish"));
		assertEquals("com.dralatro.cattlefish.phone", GamePackage.getPackName(app, "com.dralatro.cattlefish"));
		assertNull(GamePackage.getPackName(app, "com.dralatro.sheeppkwolf"));
		assertFalse(GamePackage.checkPackage(app, ""));
		// getAllGamesPackage takes no context, and it returns four entries here although only two
		// games are installed.
		assertEquals(4, GamePackage.getAllGamesPackage().size());
	}
}
