package com.dralatro.classTeaching;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwCodePageTest {

	@Test
	public void charsMapIntoTheFontsPrivateRange() {
		// table chars take 0xE250 + their first index; others stay
		assertEquals("\uE250\uE26D\uE257?\u4E2D", SwCodePage.toDefineString("baj?\u4E2D"));
		// old data codes 0x0550..0x05BA shift onto the same range
		assertEquals('\uE250', SwCodePage.checkDefineChar('\u0550'));
		assertEquals('\uE2BA', SwCodePage.checkDefineChar('\u05BA'));
		assertEquals('\u05BB', SwCodePage.checkDefineChar('\u05BB'));
		assertEquals("\uE251\uE250\u05BB", SwCodePage.checkAndToDefineString("\u0551b\u05BB"));
	}
}
