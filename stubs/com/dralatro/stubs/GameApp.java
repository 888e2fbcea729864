// Stand-in for the game apps that a book's games page starts (angryradish, cattlefish,
// sheeppkwolf): started with the extras "file" (the book) and "adr" (where the game data starts,
// just after the int 102 of the page's content block [i32 nbytes][i32 102][data]), it reads that
// data from the book and shows it, UTF-16LE text, as the game's words.
package com.dralatro.stubs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;

public class GameApp extends Activity {
	/** The words the game plays with, or null when the book or the address gives none. */
	public String mWords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWords = read(getIntent().getStringExtra("file"), getIntent().getIntExtra("adr", 0));
		TextView view = new TextView(this);
		view.setText(mWords != null ? mWords : "");
		setContentView(view);
	}

	private static String read(String file, int adr) {
		if (file == null || adr < 8) {
			return null;
		}
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			f.seek(adr - 8);
			int size = Integer.reverseBytes(f.readInt()) - 4;
			if (Integer.reverseBytes(f.readInt()) != 102 || size < 0 || adr + (long) size > f.length()) {
				return null;
			}
			byte[] data = new byte[size];
			f.readFully(data);
			return new String(data, "UTF-16LE");
		} catch (IOException e) {
			return null;
		}
	}
}
