package com.dralatro.BookCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Both copies: com.dralatro.BookCase.SearchFiles and com.dralatro.tutor.phone.SearchFiles. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilesTest {

	private final List<String> msgs = new ArrayList<String>();
	private final ArrayList<String> found = new ArrayList<String>();
	private boolean ended;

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
		ended = msg.name().equals("MSG_SEARCH_END");
	}

	private void awaitEnd(List<String> expected) throws InterruptedException {
		for (int i = 0; i < 500 && !ended; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Collections.sort(found);
		assertEquals(expected, found);
		assertEquals("MSG_SEARCH_END:" + expected.size(), msgs.get(msgs.size() - 1));
		assertTrue(msgs.get(0), msgs.get(0).startsWith("MSG_SEARCHING:"));
		ended = false;
		msgs.clear();
	}

	@Test
	public void bookCaseCopySearchesExternalStorageFolders() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> expected = files(Environment.getExternalStorageDirectory(),
				"Books/a.ptd", "Books/sub/b.PTD", "Books/c.txt", "Books/x.ptd", "More/d.ptd", "Skip/e.ptd");
		SearchFiles sf = new SearchFiles(RuntimeEnvironment.getApplication()) {
			public void onSearchMsg(SearchMsg m, int total) { msg(m, total); }
		};
		sf.setOnCheckFileListener(p -> !p.endsWith("x.ptd"));
		sf.startSearch(found, "Books,More", ".ptd");
		awaitEnd(expected);
		sf.SetSearchMaxNum(2);
		sf.restart();
		awaitEnd(expected.subList(0, 2));
	}

	@Test
	public void phoneCopySearchesAgainOnRestart() throws Exception {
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
			sf.restart();
			awaitEnd(expected);
		} finally {
			delete(new File("mnt"));
		}
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}
}
