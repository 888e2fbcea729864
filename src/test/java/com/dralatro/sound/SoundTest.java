/*
 * Plays short sources through Sound and SoundPlayer under Robolectric's shadow media player and
 * counts completion callbacks. The setup makes the shadow know each file descriptor by its first
 * bytes and gives those known sources a 100 ms length. play advances the main looper so that
 * length can run out and completion can fire.
 */
package com.dralatro.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennetec.media.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Completion callbacks seen in this test; JUnit makes a fresh instance per test, so it starts
	 * at zero.
	 */
	private int completed;

	/** The shadow player knows a source by the first bytes it is given, so only these play. */
	@Before
	public void knownTones() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer b = ByteBuffer.allocate(16);
				new FileInputStream(fd).getChannel().read(b, offset);
				// Only the bytes actually read are kept, so the 10-byte tone-bytes source becomes
				// exactly its registered key; ISO-8859-1 keeps one char per byte.
				return new String(b.array(), 0, b.position(), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// The last key is the first 16 bytes of a PNG file, so the png asset played in
		// soundPlayerPlaysBytesAndAsset is also a known source.
		for (String tone : new String[] {"tone-bytes", "tone-stream", "tone-file", "\u0089PNG\r\n\u001a\n\0\0\0\rIHDR"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new MediaInfo(100, 0));
	}

	private void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void soundPlaysBytesStreamAndPathAndReportsCompletion() throws Exception {
		Sound s = new Sound();
		s.setOnCompletionListener(x -> completed++);
		s.setDataSource("tone-bytes".getBytes(StandardCharsets.ISO_8859_1));
		s.start();
		assertTrue(s.isPlaying());
		// 150 ms passes the 100 ms length, so completion fires once.
		play(150);
		assertEquals(1, completed);

		s.setDataSource(new ByteArrayInputStream("tone-stream".getBytes(StandardCharsets.ISO_8859_1)));
		s.start();
		s.pause();
		assertTrue(s.isPasused());
		s.start();
		assertTrue(s.isPlaying());
		s.stop();
		assertFalse(s.isPlaying());

		File f = File.createTempFile("tone", ".mp3");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("tone-file".getBytes(StandardCharsets.ISO_8859_1));
		}
		s.setDataSource(f.getPath());
		s.start();
		play(150);
		assertEquals(2, completed);
		s.release();
	}

	@Test
	public void soundStartedAgainAfterItsEndPlaysAgain() {
		Sound s = new Sound();
		s.setOnCompletionListener(x -> completed++);
		s.setDataSource("tone-bytes".getBytes(StandardCharsets.ISO_8859_1));
		s.start();
		play(150);
		// Starting again after completion replays the source, which brings the count to two.
		s.start();
		assertTrue(s.isPlaying());
		play(150);
		assertEquals(2, completed);
		s.release();
	}

	@Test
	public void soundPlayerPlaysBytesAndAsset() throws Exception {
		SoundPlayer p = new SoundPlayer();
		p.setOnCompletionListener(mp -> completed++);
		p.setDataSource("tone-bytes".getBytes(StandardCharsets.ISO_8859_1));
		p.prepare();
		p.start();
		play(150);
		assertEquals(1, completed);

		p.reset();
		// The asset is looked up through the application context, and its PNG bytes match the key
		// registered in knownTones.
		p.setDataSource(RuntimeEnvironment.getApplication(), "1280/search.png");
		p.prepare();
		p.start();
		assertTrue(p.isPlaying());
		p.stop();
		assertFalse(p.isPlaying());
		p.release();
	}

	@Test
	public void soundPlayerLoopsWhenAskedTo() throws Exception {
		SoundPlayer p = new SoundPlayer();
		p.setOnCompletionListener(mp -> completed++);
		p.setLooping(true);
		p.setDataSource("tone-bytes".getBytes(StandardCharsets.ISO_8859_1));
		p.prepare();
		p.start();
		// 250 ms covers more than two 100 ms runs, yet with looping on no completion is reported
		// and the player keeps playing.
		play(250);
		assertEquals(0, completed);
		assertTrue(p.isPlaying());
		p.release();
	}
}
