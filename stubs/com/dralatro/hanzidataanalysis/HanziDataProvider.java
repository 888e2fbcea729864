/*
 * Stand-in for the hanzi data app (package com.dralatro.hanzidataanalysis): its content provider,
 * authority com.dralatro.hanzidataanalysis, one path per table, over a small SQLite database it
 * builds on first use: a few characters with their strokes (stroke records of type, point count
 * and x/y points) and sounds (short plain tones), stroke-sound rows and the data version.
 */
package com.dralatro.hanzidataanalysis;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

public class HanziDataProvider extends ContentProvider {
	public static final String AUTHORITY = "com.dralatro.hanzidataanalysis";

	/** ID, GRADE, WORD, SPELL, SOUNDID, STROKEID, REMARK; the stroke id names the strokes below */
	private static final Object[][] WORDS = {
		{1, "1", "人", "rén", 1, 1, "人：两笔，先撇后捺。"},
		{2, "1", "大", "dà", 2, 2, "大：三笔，横、撇、捺。"},
		{3, "2", "长", "cháng", 3, 3, "长（cháng）：长短的长。"},
		{4, "2", "长", "zhǎng", 4, 3, "长（zhǎng）：生长的长。"},
	};
	/** per stroke id: strokes of {type, x0, y0, dx, dy, steps} */
	private static final int[][][] STROKES = {
		{{3, 130, 40, -1, 2, 60}, {4, 110, 80, 1, 2, 50}},
		{{1, 60, 90, 2, 0, 70}, {3, 130, 40, -1, 2, 70}, {4, 132, 100, 1, 2, 60}},
		{{2, 90, 40, 0, 2, 60}, {1, 60, 110, 2, 0, 60}, {4, 100, 120, 1, 2, 50}},
	};
	/** STROKENAME, STROKEENCODING, STROKESOUNDID (a HanziSound id), STROKESOUNDNAME */
	private static final Object[][] STROKE_SOUNDS = {
		{"横", 1, 11, "heng"}, {"竖", 2, 12, "shu"}, {"撇", 3, 13, "pie"}, {"捺", 4, 14, "na"},
	};

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The selection goes through as it is: callers put clauses such as "group by" in it.
		return mHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "hanzidata.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE HanziConfig (CONFIGNAME TEXT, CONFIGVALUE TEXT)");
			db.execSQL("CREATE TABLE HanziData (ID INTEGER, GRADE TEXT, WORD TEXT, SPELL TEXT,"
					+ " PINDU TEXT, STRUCT TEXT, WUBI TEXT, STRUCTRAD TEXT, JIEXING TEXT,"
					+ " STROKECOUNT INTEGER, EXPLAIN TEXT, WORDSTONE TEXT, SENTENCE TEXT,"
					+ " SOUNDID INTEGER, PINDUID INTEGER, STROKEID INTEGER, REMARK TEXT,"
					+ " CODENUM INTEGER)");
			db.execSQL("CREATE TABLE HanziSound (ID INTEGER, SOUNDNAME TEXT, SOUND BLOB)");
			db.execSQL("CREATE TABLE HanziPindu (ID INTEGER, SOUND BLOB)");
			db.execSQL("CREATE TABLE HanziStroke (ID INTEGER, STROKENAME TEXT, STROKE BLOB)");
			db.execSQL("CREATE TABLE HanziStrokeSound (STROKENAME TEXT, STROKEENCODING INTEGER,"
					+ " STROKESOUNDID INTEGER, STROKESOUNDNAME TEXT)");
			db.execSQL("INSERT INTO HanziConfig VALUES (?, ?)", new Object[] {"dataVersions", "1"});
			for (Object[] w : WORDS) {
				int id = (Integer) w[0];
				int strokeId = (Integer) w[5];
				db.execSQL("INSERT INTO HanziData (ID, GRADE, WORD, SPELL, PINDU, STRUCT, WUBI,"
						+ " STRUCTRAD, JIEXING, STROKECOUNT, EXPLAIN, WORDSTONE, SENTENCE, SOUNDID,"
						+ " PINDUID, STROKEID, REMARK, CODENUM) VALUES"
						+ " (?, ?, ?, ?, ?, '', '', '', '', ?, '', '', '', ?, ?, ?, ?, ?)",
						new Object[] {id, w[1], w[2], w[3], w[3], STROKES[strokeId - 1].length,
								w[4], id, strokeId, w[6], id});
				db.execSQL("INSERT INTO HanziSound VALUES (?, ?, ?)",
						new Object[] {w[4], w[3], tone(300 + 40 * id)});
				db.execSQL("INSERT INTO HanziPindu VALUES (?, ?)", new Object[] {id, tone(500 + 40 * id)});
			}
			for (int i = 0; i < STROKES.length; i++) {
				db.execSQL("INSERT INTO HanziStroke VALUES (?, ?, ?)",
						new Object[] {i + 1, "stroke" + (i + 1), strokeBlob(STROKES[i])});
			}
			for (Object[] s : STROKE_SOUNDS) {
				db.execSQL("INSERT INTO HanziStrokeSound VALUES (?, ?, ?, ?)", s);
				db.execSQL("INSERT INTO HanziSound VALUES (?, ?, ?)",
						new Object[] {s[2], s[3], tone(700 + 50 * (Integer) s[1])});
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * 16 unread bytes, stroke count (u32 LE), 4 unread bytes, then per stroke: type, point count
	 * (u16 LE), one unread byte, x/y bytes per point, two bytes of padding.
	 */
	static byte[] strokeBlob(int[][] strokes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[16], 0, 16);
		le(out, strokes.length, 4);
		le(out, 0, 4);
		for (int[] s : strokes) {
			int n = s[5] + 1;
			out.write(s[0]);
			le(out, n, 2);
			out.write(0);
			for (int k = 0; k < n; k++) {
				out.write(s[1] + k * s[3]);
				out.write(s[2] + k * s[4]);
			}
			le(out, 0, 2);
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int n) {
		for (int i = 0; i < n; i++) {
			out.write((v >> (8 * i)) & 0xFF);
		}
	}

	/** A 0.2 s sine tone as 8 kHz 16-bit mono WAV. */
	static byte[] tone(int hz) {
		int samples = 1600;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + samples * 2, 4);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 16000, 4);
		le(out, 2, 2); le(out, 16, 2);
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le(out, samples * 2, 4);
		for (int i = 0; i < samples; i++) {
			le(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)), 2);
		}
		return out.toByteArray();
	}
}
