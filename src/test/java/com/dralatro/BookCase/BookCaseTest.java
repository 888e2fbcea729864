package com.dralatro.BookCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.parser.BookWriter;
import com.dralatro.parser.TutorParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookCaseTest {

	@Test
	public void shelfShowsCoversOfFoundBooksAndGivesTheClickedPath() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Books");
		dir.mkdirs();
		String withCover = new BookWriter("甲").cover(BookWriter.png(8, 6, 0xFF0000)).write(new File(dir, "a.ptd")).getPath();
		String plain = new BookWriter("乙").write(new File(dir, "b.ptd")).getPath();
		// A subject-1 book, which the filter below rejects, so only two of the three files reach
		// the shelf.
		new BookWriter("丙").subject(1).write(new File(dir, "m.ptd"));

		// 1280 dp at mdpi is 1280 pixels, the width the row of five slots is checked against.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BookCase shelf = new BookCase(activity);
		final List<String> clicked = new ArrayList<String>();
		// Only subject-0 files are kept, and the cover listener gives null when a file holds no
		// cover, so the shelf falls back to its default picture.
		shelf.setOnCheckFileListener(p -> TutorParser.getSubject(p) == 0);
		shelf.setOnGetBookIconListener(p -> {
			byte[] cover = TutorParser.getBookCover(p);
			return cover == null ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
		});
		shelf.setOnBookCaseClickListener(p -> clicked.add(p));
		activity.setContentView(shelf);
		assertTrue(shelf.startSearch("Books", ".ptd"));
		assertEquals(2, shelf.getChildCount()); // the searching picture over the list

		ListView list = (ListView) shelf.getChildAt(0);
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper so the background
		// search's posts run, until the searching picture is gone and the list has a row.
		for (int i = 0; i < 500 && (shelf.getChildCount() > 1 || list.getChildCount() == 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, shelf.getChildCount());
		// Both books fit on one line, so the adapter holds a single row.
		assertEquals(1, list.getAdapter().getCount());
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		assertEquals(10, row.getChildCount()); // five slots a line at 1280 px
		for (int i = 0; i < 5; i++) {
			// Each slot is a button followed by its name label, so slot i is at children 2i and
			// 2i+1.
			ImageButton book = (ImageButton) row.getChildAt(2 * i);
			TextView name = (TextView) row.getChildAt(2 * i + 1);
			// Slots past the two found books stay in the row but are invisible.
			assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, book.getVisibility());
			if (i >= 2)
				continue;
			book.performClick();
			// Clicks are recorded in order, so this is the path of the slot just clicked; the
			// checks below accept either book in either slot.
			String path = clicked.get(i);
			int width = ((BitmapDrawable) book.getDrawable().getCurrent()).getBitmap().getWidth();
			// the book's own cover, or the default one with the file name over it
			assertEquals(path.equals(withCover) ? 8 : 42, width);
			assertEquals(path.equals(withCover) ? "" : "b.ptd", name.getText().toString());
		}
		// Both found paths were reported, whichever slot each took.
		assertTrue(clicked.contains(withCover) && clicked.contains(plain));
	}

	/**
	 * No screen qualifiers are set here, yet the row still has five slots, as on the 1280 layout.
	 */
	@Test
	public void shelfOnAScreenOfAnotherWidthTakesThe1280Layout() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Books");
		dir.mkdirs();
		new BookWriter("甲").write(new File(dir, "a.ptd"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();        // 320 px wide
		BookCase shelf = new BookCase(activity);
		activity.setContentView(shelf);
		shelf.startSearch("Books", ".ptd");
		ListView list = (ListView) shelf.getChildAt(0);
		for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(10, ((ViewGroup) list.getChildAt(0)).getChildCount());        // five slots a line
	}
}
