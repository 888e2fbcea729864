/*
 * Runs the learnSpell.pin asset lesson through NewAsmAssets inside a Robolectric activity that
 * shows activity_book. Each test calls newAsmSetDataPath, newAsmInit, newAsmSetVisibility(true)
 * and then newAsmInitUI. It then advances the paused main looper with idle and reads pixels from
 * the AnimView's current bitmap. The third test checks instead that the file descriptor handed to
 * the media layer was closed.
 */
package com.dralatro.newasm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.dralatro.WordStudyStandIns;
import com.dralatro.tutor.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NewAsmAssets over the lesson asset (a copy of the stand-in lesson file). The lesson draws, for letter i and scene s, image s at (20 + 50·(i%10), 20 + 40·(i/10))
 * with a sound, a loop and waits, then a white marker 20 to its right after a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAsmAssetsTest {
	/**
	 * These are the exact ARGB values expected from the lesson's image and marker pixels.
	 */
	private static final int RED = 0xFFF80000, WHITE = 0xFFF8FCF8;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		WordStudyStandIns.soundsLast(100);
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
		act = c.get();
		act.setContentView(R.layout.activity_book);
		c.start().resume().visible();
		// A zero-length idle runs the tasks that are already due without moving the clock.
		idle(0);
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int pixel(int x, int y) {
		Bitmap b = ((AnimView) act.findViewById(R.id.newasmanim)).getCurrentBitmap();
		return b.getPixel(x, y);
	}

	@Test
	public void assetsLessonRunsTheSameScript() {
		NewAsmAssets asm = new NewAsmAssets(act);
		asm.newAsmSetDataPath("learnSpell.pin");
		asm.newAsmInit();
		asm.newAsmSetVisibility(true);
		assertTrue(asm.newAsmInitUI(30));
		idle(2000);
		// Letter 30 is drawn at (20 + 50·0, 20 + 40·3) = (20, 140), so (25, 145) lies inside its
		// image. Its white marker at (40, 140) covers (42, 142).
		assertEquals(RED, pixel(25, 145));
		assertEquals(WHITE, pixel(42, 142));
		assertEquals(View.VISIBLE, act.findViewById(R.id.tv_practice).getVisibility());
	}

	@Test
	public void lessonHiddenWhileItsSoundPlaysGoesOnWhenShownAgain() {
		NewAsmAssets asm = new NewAsmAssets(act);
		asm.newAsmSetDataPath("learnSpell.pin");
		asm.newAsmInit();
		asm.newAsmSetVisibility(true);
		assertTrue(asm.newAsmInitUI(30));
		idle(50);        // the square's loop has run; its sound plays on
		// Hiding the lesson while the sound is still playing must pause the script, not end it.
		asm.newAsmSetVisibility(false);
		idle(500);
		asm.newAsmSetVisibility(true);
		idle(2000);
		assertEquals(WHITE, pixel(42, 142));
	}

	@Test
	public void eachSoundClosesItsAssetDescriptor() {
		List<FileDescriptor> given = new ArrayList<>();
		// The transform records every FileDescriptor that Robolectric's data source receives.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			given.add(fd);
			return "fd" + offset;
		});
		NewAsmAssets asm = new NewAsmAssets(act);
		asm.newAsmSetDataPath("learnSpell.pin");
		asm.newAsmInit();
		asm.newAsmSetVisibility(true);
		assertTrue(asm.newAsmInitUI(30));
		// An invalid descriptor shows the lesson closed the asset descriptor after handing it
		// over.
		assertFalse(given.get(0).valid());
	}
}
