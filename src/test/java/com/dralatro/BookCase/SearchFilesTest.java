/*
 * Tests two search classes of the same shape, one in this package and one in the phone package.
 * Each test creates files on disk, starts a background search and pumps the main looper until the
 * end message. Each anonymous subclass routes onSearchMsg into msg(), which logs every message
 * with its count and sets the ended flag. awaitEnd then compares the sorted results with the
 * expected paths and resets the log for the next search. Cases cover folder lists, a result cap,
 * restart, the media store when no folders are given, and a restart issued mid-search.
 */
package com.dralatro.BookCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Both copies: com.dralatro.BookCase.SearchFiles and com.dralatro.tutor.phone.SearchFiles. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilesTest {

	/**
	 * Every search message as name:total, in arrival order; awaitEnd clears it.
	 */
	private final List<String> msgs = new ArrayList<String>();
	/**
	 * The list handed to startSearch, which the search fills with matching paths; the test never
	 * clears it between searches.
	 */
	private final ArrayList<String> found = new ArrayList<String>();
	/**
	 * Written by msg() and read by the polling loops; awaitEnd resets it.
	 */
	private boolean ended;
	/**
	 * Opened by slowFirstFile once the search thread is inside the filter, so the test knows a
	 * search is under way before restarting it.
	 */
	private CountDownLatch inside = new CountDownLatch(1);

	/**
	 * Creates empty files under root, making folders as needed, and returns the paths a search
	 * should report: a .ptd suffix in any case, not in the Skip folder, which no search lists, and
	 * not ending in x.ptd, which the filters reject. So Books/sub/b.PTD is kept, while Books/x.ptd
	 * and Skip/e.ptd are not.
	 */
	private static List<String> files(File root, String... names) throws IOException {
		List<String> kept = new ArrayList<String>();
		for (String name : names) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
			if (name.toLowerCase().endsWith(".ptd") && !name.startsWith("Skip") && !name.endsWith("x.ptd"))
				kept.add(f.getPath());
		}
		return kept;
	}

	private void msg(Enum<?> msg, int total) {
		msgs.add(msg + ":" + total);
		// Set again on every message, so it is true only while the latest message is the end one.
		ended = msg.name().equals("MSG_SEARCH_END");
	}

	/**
	 * Waits up to about 5 s for the end, then checks the results, that the last message carries
	 * the expected count and that the first was a searching message.
	 */
	private void awaitEnd(List<String> expected) throws InterruptedException {
		for (int i = 0; i < 500 && !ended; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The expected lists are built in sorted path order, so sorting here makes the check
		// ignore the order the search found files in.
		Collections.sort(found);
		assertEquals(expected, found);
		assertEquals("MSG_SEARCH_END:" + expected.size(), msgs.get(msgs.size() - 1));
		assertTrue(msgs.get(0), msgs.get(0).startsWith("MSG_SEARCHING:"));
		ended = false;
		msgs.clear();
	}

	/**
	 * Storage is mounted so this package's class finds the comma-separated folders under the
	 * external storage directory.
	 */
	@Test
	public void bookCaseCopySearchesExternalStorageFolders() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> expected = files(Environment.getExternalStorageDirectory(),
				"Books/a.ptd", "Books/sub/b.PTD", "Books/c.txt", "Books/x.ptd", "More/d.ptd", "Skip/e.ptd");
		SearchFiles sf = new SearchFiles(RuntimeEnvironment.getApplication()) {
			public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
		};
		// The filter drops Books/x.ptd although its suffix matches.
		sf.setOnCheckFileListener(p -> !p.endsWith("x.ptd"));
		sf.startSearch(found, "Books,More", ".ptd");
		awaitEnd(expected);
		sf.SetSearchMaxNum(2);
		// found isn't cleared, so for the check below to hold, the restart must start from an
		// empty list; with a cap of 2 only the two Books files are expected.
		sf.restart();
		awaitEnd(expected.subList(0, 2));
	}

	@Test
	public void phoneCopySearchesAgainOnRestart() throws Exception {
		// The phone class is given files under relative mnt/sdcard and mnt/extsd: Books is found
		// on the first, More on the second. The finally block removes the whole mnt tree.
		File sd = new File("mnt/sdcard"), ext = new File("mnt/extsd");
		try {
			List<String> expected = files(ext, "More/d.ptd", "Skip/e.ptd");
			expected.addAll(files(sd, "Books/a.ptd", "Books/sub/b.PTD", "Books/c.txt", "Books/x.ptd"));
			com.dralatro.tutor.phone.SearchFiles sf = new com.dralatro.tutor.phone.SearchFiles(RuntimeEnvironment.getApplication()) {
				public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
			};
			sf.setOnCheckFileListener(p -> !p.endsWith("x.ptd"));
			sf.startSearch(found, "Books,More", ".ptd");
			awaitEnd(expected);
			// The same three paths must come back again, not added to the first search's results.
			sf.restart();
			awaitEnd(expected);
		} finally {
			delete(new File("mnt"));
		}
	}

	/** The media store's audio files: one with the searched suffix, one without. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the projection and selection and returns both rows each time, so the suffix
		 * check is left to the search.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Audio.Media.DATA});
			c.addRow(new Object[] {"/music/a.mp3"});
			c.addRow(new Object[] {"/music/b.ogg"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void bookCaseCopyWithoutFoldersSearchesTheMediaStore() throws Exception {
		// Registered under the media store authority, so the search's media query reaches this
		// provider.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		SearchFiles sf = new SearchFiles(RuntimeEnvironment.getApplication()) {
			public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
		};
		// With no folders, this package's class reads the media store, and only a.mp3 has the
		// searched suffix.
		sf.startSearch(found, null, ".mp3");
		for (int i = 0; i < 500 && !ended; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("/music/a.mp3"), found);
		// In this mode the end message is the only one, with no searching message first, which is
		// why awaitEnd isn't used here.
		assertEquals(Arrays.asList("MSG_SEARCH_END:1"), msgs);
	}

	/** Holds the search thread 300 ms on the first file it is asked about. */
	private boolean slowFirstFile(String path) {
		// Only the first call holds; later calls pass straight through, and every path is
		// accepted.
		if (inside.getCount() > 0) {
			inside.countDown();
			// parkNanos may return early, so the hold lasts at most 300 ms.
			LockSupport.parkNanos(300_000_000L);
		}
		return true;
	}

	@Test
	public void restartWhileSearchingKeepsNothingOfTheOldSearch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> expected = files(Environment.getExternalStorageDirectory(), "Books/a.ptd", "Books/b.ptd");
		SearchFiles sf = new SearchFiles(RuntimeEnvironment.getApplication()) {
			public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
		};
		sf.setOnCheckFileListener(this::slowFirstFile);
		sf.startSearch(found, "Books", ".ptd");
		// Blocks until the first search is inside the filter, so the restart lands mid-search.
		inside.await();
		// The old search is still held on its first file; awaitEnd then checks that nothing of it
		// is added to or doubled in the new search's list.
		sf.restart();
		awaitEnd(expected);

		try {
			expected = files(new File("mnt/sdcard"), "Books/a.ptd", "Books/b.ptd");
			com.dralatro.tutor.phone.SearchFiles phone = new com.dralatro.tutor.phone.SearchFiles(RuntimeEnvironment.getApplication()) {
				public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
			};
			// A fresh latch, since the first one is already at zero and would not hold the phone
			// class's search.
			inside = new CountDownLatch(1);
			phone.setOnCheckFileListener(this::slowFirstFile);
			phone.startSearch(found, "Books", ".ptd");
			inside.await();
			phone.restart();
			awaitEnd(expected);
		} finally {
			delete(new File("mnt"));
		}
	}

	/**
	 * Deletes children first, because File.delete fails on a folder that isn't empty.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}
}
