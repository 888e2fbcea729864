package com.dralatro.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes tutor book files and companion files for tests and the start, in the layout of
 * src/main/jni/TutorParser.c and TrainParser.c. Texts are stored in SimpleWordView's
 * command-character form, each ending with a NUL that the stored byte count includes.
 * <pre>
 * BookWriter book = new BookWriter("测试课本").subject(0).grade(3).cover(BookWriter.png(8, 8, 0xFF0000));
 * BookWriter.Sect ch = book.chapter(0, "第一章", 0x100, 0).sound(BookWriter.tone(200));
 * ch.section(0, "课文", 1026, 200).text("第一课。\n第二行").link("注释", "解释").image(BookWriter.png(4, 4, 0xFF));
 * ch.section(0, "练习", 1027, 201).question(21, "1+1=?|A. 2|B. 3", "A", "1+1=2");
 * ch.section(0, "习题", 1025, 200).section(0, "习题一", 1027, 201).question(23, "2+2=", "4", "");
 * ch.section(0, "游戏", 1794, 200).game(new byte[] {1, 2});
 * ch.section(0, "拼音", 0x4021, 50).words(true, "ba", "ma");
 * book.chapter(0, "测验", 0x100, 20).text("测验").section(0, "一", 1027, 201).question(26, "1>2", "×", "");
 * File f = book.write(new File(dir, "book.ptd"));
 * BookWriter.companion(new File(dir, "a.ftl"), 0, "0123456789abcdef0123456789abcdef");
 * </pre>
 * Types 20 (exam chapter) and 201 (questions) get a question-type table over their own and their
 * descendants' questions unless qstType sets one. question(type, ...) builds the text: for types 21
 * and 22 the stem is "stem|option|option...", for 23 to 25 a blank holding the answer follows it.
 */
public class BookWriter {

	private final String title;
	private int subject;
	private int grade = 3;
	private int dataVersion = 1;
	private int pubVer = 1, printVer = 1;
	private int[] firms = {1, 0, 0, 0};
	private String info, md5, json;
	private byte[] cover, sound;
	private final Sect root = new Sect(0, "", 0, 0);

	public BookWriter(String title) {
		this.title = title;
	}

	public BookWriter subject(int subject) { this.subject = subject; return this; }
	public BookWriter grade(int grade) { this.grade = grade; return this; }
	public BookWriter dataVersion(int version) { this.dataVersion = version; return this; }
	public BookWriter publish(int pubVer, int printVer, int... firms) {
		this.pubVer = pubVer; this.printVer = printVer; this.firms = firms; return this;
	}
	/** The 0x40 text, fields joined by &lt;SEP/&gt;; default subject, grade, version, print, publisher. */
	public BookWriter info(String info) { this.info = info; return this; }
	/** 32 hex digits; default the MD5 of the title. */
	public BookWriter md5(String md5) { this.md5 = md5; return this; }
	/** The 0x60 block; none by default. */
	public BookWriter json(String json) { this.json = json; return this; }
	public BookWriter cover(byte[] image) { this.cover = image; return this; }
	public BookWriter sound(byte[] audio) { this.sound = audio; return this; }

	/** Adds a chapter row (catalog mode 1) and returns it. */
	public Sect chapter(int level, String name, int module, int type) {
		return root.section(level, name, module, type);
	}

	/** One sect record: a catalog row of its parent, with its own rows, text, questions, sound. */
	public static class Sect {
		final int level, module, type;
		final String name;
		boolean clickable = true;
		StringBuilder text;
		byte[] game, sound;
		final List<byte[]> refs = new ArrayList<>();
		final List<Sect> rows = new ArrayList<>();
		final List<int[]> types = new ArrayList<>();
		final List<String[]> qsts = new ArrayList<>();
		final List<Integer> qstTypes = new ArrayList<>();

		Sect(int level, String name, int module, int type) {
			this.level = level; this.name = name; this.module = module; this.type = type;
		}

		/** Adds a row to this sect's catalog (mode 2 under a chapter, mode 3 under a content row). */
		public Sect section(int level, String name, int module, int type) {
			Sect s = new Sect(level, name, module, type);
			rows.add(s);
			return s;
		}
		public Sect clickable(boolean clickable) { this.clickable = clickable; return this; }
		/** Appends plain text; each line becomes one text run. */
		public Sect text(String text) {
			StringBuilder b = new StringBuilder();
			for (String line : text.split("\n", -1)) {
				b.append(b.length() > 0 ? "\n" : "").append(run(line));
			}
			return rawText((this.text != null ? "\n" : "") + b);
		}
		/** Appends text already in command-character form; the stored text ends with a NUL. */
		public Sect rawText(String text) {
			this.text = (this.text != null ? this.text : new StringBuilder()).append(text);
			return this;
		}
		/** Appends a blue link (mode 2) whose 10 digits are the absolute address of an explanation block. */
		public Sect link(String text, String explain) {
			return rawText("\uF00E\u0002" + ref(cat(le32(2 * explain.length() + 2), utf16(explain + "\0")))
					+ run(text) + "\uF00F");
		}
		/** Appends a PNG image: 10 digits, the absolute address of [i32 4+L][u16 w][u16 h][L bytes]. */
		public Sect image(byte[] png) {
			ByteBuffer ihdr = ByteBuffer.wrap(png, 16, 8);
			return rawText("\uF003" + ref(cat(le32(4 + png.length), le16(ihdr.getInt()), le16(ihdr.getInt()), png)));
		}
		private String ref(byte[] block) {
			refs.add(block);
			return String.format("@%09d", refs.size() - 1);
		}
		/** Game page data: int 102, then the bytes. */
		public Sect game(byte[] data) { game = cat(le32(102), data); return this; }
		/** Word-study list: a 4-char head whose 2nd char is 'd' (pinyin) or 'e' (characters). */
		public Sect words(boolean pinyin, String... words) {
			return rawText("\uF000" + (pinyin ? 'd' : 'e') + "\uF000\uF000" + String.join("|", words));
		}
		public Sect sound(byte[] audio) { sound = audio; return this; }
		public Sect question(int type, String stem, String answer, String explain) {
			String[] p = stem.split("\\|");
			StringBuilder q = new StringBuilder("\uF014").append(run(p[0]));
			if (type == 21 || type == 22) {
				q.append("\uF00C\u0101\u0001\uF00D");
				for (int i = 1; i < p.length; i++) {
					q.append("\n\uF00A").append(run(p[i])).append('\uF00B');
				}
			} else if (type >= 23 && type <= 25) {
				// a blank is as wide as its content less 2 chars: the answer padded to its length + 2
				int len = Math.max(4, answer.length());
				q.append("\uF00C\u0102").append((char) len)
						.append(String.format("%-" + (len + 2) + "s", type == 25 ? "" : answer)).append('\uF00D');
			}
			q.append('\uF015');
			String e = explain.isEmpty() ? "" : "\uF018" + run(explain) + "\uF019";
			return rawQuestion(type, q.toString(), "\uF016" + run(answer) + "\uF017", e);
		}
		/** A question whose three texts are stored as given. */
		public Sect rawQuestion(int type, String qst, String ans, String explain) {
			qsts.add(new String[] {qst, ans, explain});
			qstTypes.add(type);
			return this;
		}
		/** An explicit question-type table entry; without any, types 20 and 201 get one made. */
		public Sect qstType(int type, int fillNum) { types.add(new int[] {type, fillNum}); return this; }

		void allTypes(List<int[]> out) {
			for (int t : qstTypes) {
				out.add(new int[] {t, t == 25 ? 0 : 1});
			}
			for (Sect s : rows) {
				s.allTypes(out);
			}
		}
	}

	static String run(String s) {
		return "\uF001\uF000" + s + "\uF002";
	}

	/** Writes the book to f and returns f. */
	public File write(File f) throws IOException {
		return save(f, bytes());
	}

	public byte[] bytes() throws IOException {
		Out o = new Out();
		o.put(0x07, new byte[] {(byte) grade});
		byte[] pub = new byte[14];
		System.arraycopy(le16(subject), 0, pub, 0, 2);
		System.arraycopy(le16(grade), 0, pub, 2, 2);
		pub[4] = (byte) pubVer;
		pub[5] = (byte) printVer;
		for (int i = 0; i < 4 && i < firms.length; i++) {
			System.arraycopy(le16(firms[i]), 0, pub, 6 + 2 * i, 2);
		}
		o.put(0x10, pub);
		o.put(0x2C, le32(dataVersion));
		String in = info != null ? info : (subject == 1 ? "数学" : "语文") + "<SEP/>" + grade
				+ "年级<SEP/>人教版<SEP/>1<SEP/>人民教育出版社";
		o.put(0x40, le32(o.block(utf16(in))));
		o.put(0x44, le32(o.append(cat(le32(66), utf16((md5 != null ? md5 : md5Hex(title)) + "\0")))));
		o.put(0x48, le32(o.block(utf16(title))));
		o.put(0x4C, le32(cover != null ? o.block(cover) : 0));
		o.put(0x50, le32(sound != null ? o.block(sound) : 0));
		o.put(0x54, le32(writeSect(o, root)));
		o.put(0x60, le32(json != null ? o.block(utf16(json)) : 0));
		return o.b.toByteArray();
	}

	private static int writeSect(Out o, Sect s) throws IOException {
		int[] rows = new int[s.rows.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = writeSect(o, s.rows.get(i));
		}
		int snd = s.sound != null ? o.block(s.sound) : 0;
		List<int[]> types = new ArrayList<>(s.types);
		if (types.isEmpty() && (s.type == 20 || s.type == 201)) {
			s.allTypes(types);
		}
		int exam = 0;
		if (!types.isEmpty()) {
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			t.write(le32(0));
			t.write(le32(types.size()));
			for (int[] e : types) {
				t.write(le16(e[0]));
				t.write(le16(e[1]));
			}
			exam = o.append(t.toByteArray());
		}
		String text = s.text != null ? s.text + "\0" : null;
		for (int i = 0; i < s.refs.size(); i++) {
			text = text.replace(String.format("@%09d", i), String.format("%010d", o.append(s.refs.get(i))));
		}
		byte[] contentBytes = s.game != null ? s.game : text != null ? utf16(text) : null;
		byte[] name = utf16(s.name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[36]);
		b.write(name);
		int sub = 0, content = 0, qst = 0;
		if (rows.length > 0) {
			sub = pad(b);
			b.write(le32(rows.length));
			for (int i = 0; i < rows.length; i++) {
				Sect r = s.rows.get(i);
				b.write(le32(rows[i]));
				b.write(le16(r.level));
				b.write(le16(r.clickable ? 1 : 0));
			}
		}
		if (contentBytes != null) {
			content = pad(b);
			b.write(le32(contentBytes.length));
			b.write(contentBytes);
		}
		if (!s.qsts.isEmpty()) {
			qst = pad(b);
			int n = s.qsts.size();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			b.write(le32(n));
			for (int i = 0; i < n; i++) {
				byte[][] t = new byte[3][];
				for (int j = 0; j < 3; j++) {
					t[j] = utf16(s.qsts.get(i)[j]);
				}
				b.write(le32(4 + 24 * n + data.size()));
				for (byte[] x : t) {
					b.write(le32(x.length));
				}
				b.write(le16(s.qstTypes.get(i)));
				b.write(le16(0));
				b.write(le32(0));
				for (byte[] x : t) {
					data.write(x);
				}
			}
			b.write(data.toByteArray());
		}
		byte[] r = b.toByteArray();
		byte[] head = cat(le32(r.length), le16(s.type), le16(s.module), le32(sub), le32(snd),
				le32(content), le16(0), le16(0), le32(qst), le32(exam), le32(name.length));
		System.arraycopy(head, 0, r, 0, 36);
		return o.append(r);
	}

	private static int pad(ByteArrayOutputStream b) {
		while (b.size() % 4 != 0) {
			b.write(0);
		}
		return b.size();
	}

	/** A companion file (.ftl for readerType 0, .fte for 1) holding the serial at 0x60. */
	public static File companion(File f, int readerType, String serial) throws IOException {
		Out o = new Out();
		o.put(0x5C, le16(40 + readerType));
		o.put(0x60, le32(o.block(utf16(serial))));
		return save(f, o.b.toByteArray());
	}

	/** A PNG of w x h pixels in one colour (0xRRGGBB). */
	public static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw.toByteArray());
			d.finish();
			byte[] z = new byte[raw.size() + 64];
			z = Arrays.copyOf(z, d.deflate(z));
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(p, "IHDR", cat(be32(w), be32(h), new byte[] {8, 2, 0, 0, 0}));
			chunk(p, "IDAT", z);
			chunk(p, "IEND", new byte[0]);
			return p.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A WAV of a plain 440 Hz tone, 8 kHz 8-bit mono, ms milliseconds long. */
	public static byte[] tone(int ms) {
		int n = 8 * ms;
		byte[] pcm = new byte[n];
		for (int i = 0; i < n; i++) {
			pcm[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		return cat("RIFF".getBytes(StandardCharsets.US_ASCII), le32(36 + n),
				"WAVEfmt ".getBytes(StandardCharsets.US_ASCII), le32(16), le16(1), le16(1), le32(8000),
				le32(8000), le16(1), le16(8), "data".getBytes(StandardCharsets.US_ASCII), le32(n), pcm);
	}

	private static void chunk(ByteArrayOutputStream p, String type, byte[] data) throws IOException {
		byte[] td = cat(type.getBytes(StandardCharsets.US_ASCII), data);
		CRC32 crc = new CRC32();
		crc.update(td);
		p.write(be32(data.length));
		p.write(td);
		p.write(be32((int) crc.getValue()));
	}

	/** File image: a 128-byte zero header, then blocks appended at 4-aligned offsets. */
	private static class Out {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		Out() {
			b.write(new byte[0x80], 0, 0x80);
		}

		void put(int off, byte[] v) {
			byte[] all = b.toByteArray();
			System.arraycopy(v, 0, all, off, v.length);
			b.reset();
			b.write(all, 0, all.length);
		}

		int append(byte[] data) {
			int off = pad(b);
			b.write(data, 0, data.length);
			return off;
		}

		/** [i32 nbytes][data] */
		int block(byte[] data) {
			return append(cat(le32(data.length), data));
		}
	}

	private static File save(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static byte[] le16(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8)};
	}

	static byte[] le32(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static byte[] be32(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}

	private static String md5Hex(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				h.append(String.format("%02x", x));
			}
			return h.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
