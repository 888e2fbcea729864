package com.dralatro.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dralatro.tutor.phone.Utility;

@RunWith(RobolectricTestRunner.class)
public class TutorParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] TONE = BookWriter.tone(50);
	private static final String MD5 = "0123456789abcdef0123456789abcdef";
	private String book;

	@Before
	public void writeBook() throws Exception {
		BookWriter w = new BookWriter("测试课本").subject(1).grade(4).dataVersion(7).publish(2, 3, 9, 8, 7, 6)
				.cover(BookWriter.png(6, 4, 0x00FF00)).sound(TONE).json("{\"sn\":\"abc\"}").md5(MD5);
		BookWriter.Sect ch = w.chapter(0, "第一章", 0x100, 0).sound(TONE);
		ch.section(0, "课文", 1026, 200).text("你好");
		ch.section(1, "练习", 1027, 201).question(23, "1+1=", "2", "因为").question(21, "选|A|B", "A", "");
		ch.section(0, "习题", 1025, 200).section(0, "习题一", 1027, 201).question(26, "1>2", "×", "");
		ch.section(0, "游戏", 1794, 200).game(new byte[] {5});
		ch.section(0, "拼音", 0x4021, 50).words(true, "ba", "ma");
		w.chapter(1, "附录", 0x100, 0).clickable(false);
		w.chapter(0, "测验", 0x100, 20).text("题干").section(0, "一", 1027, 201).question(25, "写", "", "");
		book = w.write(tmp.newFile("a.ptd")).getPath();
	}

	@Test
	public void identifiesTheBook() throws Exception {
		assertEquals(1, TutorParser.getSubject(book));
		assertEquals("测试课本", TutorParser.getFileTitle(book));
		byte[] png = TutorParser.getBookCover(book);
		Bitmap cover = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(6, cover.getWidth());
		assertArrayEquals(TONE, TutorParser.getBookSound(book));

		String missing = new File(tmp.getRoot(), "none.ptd").getPath();
		assertEquals(missing, TutorParser.getFileTitle(missing));
		assertEquals(-1, TutorParser.getSubject(missing));
		String bare = new BookWriter("x").write(tmp.newFile("b.ptd")).getPath();
		assertNull(TutorParser.getBookCover(bare));
		assertNull(TutorParser.getBookSound(bare));
		assertNull(TutorParser.getJsonValue(bare));
	}

	@Test
	public void readsTheHeaderFields() {
		assertArrayEquals(new String[] {"数学", "4年级", "人教版", "1", "人民教育出版社"},
				TutorParser.getBookInfoStr(book));
		assertEquals(4, TutorParser.getGrade(book));
		PublishInfo p = TutorParser.getPublishInfo(book);
		assertEquals(1, p.id_subject);
		assertEquals(4, p.id_grade);
		assertEquals(2, p.id_publish_version);
		assertEquals(3, p.id_print_version);
		assertArrayEquals(new short[] {9, 8, 7, 6}, p.id_publish_firm);
		assertEquals(7, TutorParser.getDataVersion(book));
		assertEquals(MD5 + "\0", new String(TutorParser.getFileMd5(book)));
		assertEquals("{\"sn\":\"abc\"}", TutorParser.getJsonValue(book));
	}

	@Test
	public void parsesTheCatalogs() {
		TutorCatalog chapters = TutorParser.parserChapterCatalog(book, 1);
		assertEquals(3, chapters.mSectAdr.length);
		assertArrayEquals(new int[] {0, 1, 0}, chapters.mLevel);
		assertArrayEquals(new boolean[] {true, false, true}, chapters.mClickable);
		assertArrayEquals(new short[] {0, 0, 20}, chapters.mType);
		assertEquals("附录", Utility.getCatalogName(chapters, 1));
		assertEquals("测验", Utility.getCatalogName(chapters, 2));
		assertEquals(7, chapters.mTextBuf.length);

		TutorCatalog content = TutorParser.parserContentCatalog(book, 1, chapters.mSectAdr[0]);
		assertArrayEquals(new short[] {1026, 1027, 1025, 1794, 0x4021}, content.mModuleId);
		assertArrayEquals(new short[] {200, 201, 200, 200, 50}, content.mType);
		assertArrayEquals(new int[] {0, 1, 0, 0, 0}, content.mLevel);
		assertEquals("习题", Utility.getCatalogName(content, 2));
		assertEquals(content.mSectAdr.length, content.mTextOffset.length);
		assertEquals(TutorParser.getSect(book, content.mSectAdr[0]).mDataSize, content.mSectSize[0]);

		TutorCatalog exercises = TutorParser.parserExerciseCatalog(book, 1, content.mSectAdr[2]);
		assertEquals("习题一", Utility.getCatalogName(exercises, 0));
		assertEquals(201, TutorParser.getSect(book, exercises.mSectAdr[0]).mType);

		// a sect with no sub-sect table, a bad address and a bad mode give no catalog
		assertNull(TutorParser.parserExerciseCatalog(book, 1, content.mSectAdr[0]));
		assertNull(TutorParser.parserContentCatalog(book, 1, 1 << 30));
		assertNull(TutorParser.parserChapterCatalog(new File(tmp.getRoot(), "none").getPath(), 0));
	}

	@Test
	public void readsSectionsAsTheContentPageDoes() {
		TutorCatalog chapters = TutorParser.parserChapterCatalog(book, 1);
		int chAdr = chapters.mSectAdr[0];
		TutorSect ch = TutorParser.getSect(book, chAdr);
		assertTrue(ch.mSubSectTableAdr != 0);
		assertEquals(TONE.length, TutorParser.readInt(book, ch.mSndAdr));    // absolute
		assertArrayEquals(TONE, TutorParser.readBytes(book, ch.mSndAdr + 4, TONE.length));

		TutorCatalog content = TutorParser.parserContentCatalog(book, 1, chAdr);
		int s = content.mSectAdr[0];
		TutorSect text = TutorParser.getSect(book, s);
		assertEquals(4, text.mNameSize);
		int len = TutorParser.readInt(book, s + text.mContentAdr);         // relative
		assertEquals("\uF001\uF000你好\uF002\0", new String(TutorParser.readChars(book, s + text.mContentAdr + 4, len)));
		assertEquals("\uF001\uF000你好\uF002\0", new String(TutorParser.getBrainsContent(book, s)));

		int q = content.mSectAdr[1];
		TutorSect qs = TutorParser.getSect(book, q);
		int table = q + qs.mQstTableAdr;
		assertEquals(2, TutorParser.readInt(book, table));
		TutorQstInfo info = new TutorQstInfo(TutorParser.readShorts(book, table + 4, 2 * 24));
		assertArrayEquals(new short[] {23, 21}, info.mType);
		assertArrayEquals(info.mQstAdr, TutorParser.getExamInfo(book, q, 0, 0).mQstAdr);
		int run = 0;
		for (int i = 0; i < 2; i++) {
			run += info.mQstSize[i] + info.mAnsSize[i] + info.mExplainSize[i];
		}
		String all = new String(TutorParser.readChars(book, table + info.mQstAdr[0], run));
		assertTrue(all.startsWith("\uF014\uF001\uF0001+1=\uF002\uF00C\u0102\u00042     \uF00D\uF015\uF016"));
		assertTrue(all.endsWith("\uF016\uF001\uF000A\uF002\uF017"));
		assertEquals(2, TutorParser.readInt(book, qs.mExamAnsTable + 4));   // absolute
		TutorQstTypeInfo types = new TutorQstTypeInfo(TutorParser.readBytes(book, qs.mExamAnsTable + 8, 8));
		assertArrayEquals(new short[] {23, 21}, types.mType);
		assertArrayEquals(new short[] {1, 1}, types.mFillNum);

		TutorSect game = TutorParser.getSect(book, content.mSectAdr[3]);
		assertEquals(102, TutorParser.readInt(book, content.mSectAdr[3] + game.mContentAdr + 4));
		char[] words = TutorParser.getBrainsContent(book, content.mSectAdr[4]);
		assertEquals('d', words[1]);
		assertEquals("ba|ma\0", new String(words, 4, words.length - 4));

		TutorSect exam = TutorParser.getSect(book, chapters.mSectAdr[2]);
		assertEquals(20, exam.mType);
		assertEquals(1, TutorParser.readInt(book, exam.mExamAnsTable + 4));
		assertArrayEquals(new short[] {0}, new TutorQstTypeInfo(TutorParser.readBytes(book, exam.mExamAnsTable + 8, 4)).mFillNum);
		assertNull(TutorParser.getExamInfo(book, chapters.mSectAdr[2], 0, 0));
	}

	@Test
	public void readsStopAtTheEndOfTheFile() {
		int end = (int) new File(book).length();
		assertEquals(4, TutorParser.readBytes(book, end - 4, 4).length);
		assertEquals(0, TutorParser.readBytes(book, end, 0).length);
		assertNull(TutorParser.readBytes(book, end - 3, 4));
		assertNull(TutorParser.readBytes(book, -1, 4));
		assertNull(TutorParser.readBytes(book, 0, -1));
		assertNull(TutorParser.readChars(book, end - 2, 4));
		assertNull(TutorParser.readShorts(book, end, 2));
		assertEquals(-1, TutorParser.readInt(book, end - 2));
		assertArrayEquals(new short[] {(short) 0x0201, (short) 0xFF00},
				TutorParser.readShorts(writeBytes(1, 2, 0, 255), 0, 4));
		assertArrayEquals(new char[] {'\u0201'}, TutorParser.readChars(writeBytes(1, 2, 0), 0, 3));
		assertNull(TutorParser.getSect(book, end - 35));
	}

	@Test
	public void trainParserMatchesCompanionFiles() throws Exception {
		String sn = "0123456789abcdef0123456789abcdef";
		String ftl = BookWriter.companion(tmp.newFile("a.ftl"), 0, sn).getPath();
		String fte = BookWriter.companion(tmp.newFile("a.fte"), 1, sn).getPath();
		assertTrue(TrainParser.searchCheck(ftl, 0));
		assertFalse(TrainParser.searchCheck(ftl, 1));
		assertEquals(sn, TrainParser.getSnValue(ftl, 0));
		assertEquals(sn, TrainParser.getSnValue(fte, 1));
		assertNull(TrainParser.getSnValue(fte, 0));
		assertNull(TrainParser.getSnValue(book, 0));
		assertFalse(TrainParser.searchCheck(new File(tmp.getRoot(), "none.ftl").getPath(), 0));
		assertArrayEquals(TutorParser.readBytes(book, 16, 20), TrainParser.simpleRead(book, 16, 20));
		assertArrayEquals(TutorParser.readChars(book, 17, 20), TrainParser.simpleReadEx(book, 17, 20));
		assertNull(TrainParser.simpleRead(book, (int) new File(book).length() - 1, 2));
		assertNull(TrainParser.simpleReadEx(book, -2, 2));
	}

	private String writeBytes(int... b) {
		try {
			File f = tmp.newFile();
			byte[] d = new byte[b.length];
			for (int i = 0; i < b.length; i++) {
				d[i] = (byte) b[i];
			}
			java.nio.file.Files.write(f.toPath(), d);
			return f.getPath();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
