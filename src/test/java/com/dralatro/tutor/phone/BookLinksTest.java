/*
 * Checks how the book screen reaches other programs and files. Each test writes a small book with
 * a games section in chapter 0 and a text page in chapter 1. It then starts BookActivity with the
 * intent MainActivity sends and may open a chapter. Game tiles are checked against stub game
 * activities, the video buttons against URLs built from the book's JSON, and the companion .ftl
 * and .fte paths against files written under external storage.
 */
package com.dralatro.tutor.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.parser.BookWriter;
import com.dralatro.parser.TutorParser;
import com.dralatro.stubs.GameApp;
import com.dralatro.tutor.phone.activity.BookActivity;
import com.dralatro.widget.VideoServerUrl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The book screen's links to other programs and files: games, videos and companion books. */
@RunWith(RobolectricTestRunner.class)
public class BookLinksTest {
	/**
	 * The serial numbers that the book's JSON names for its .ftl and .fte companions in the folder
	 * test.
	 */
	private static final String FTL_SN = "0123456789abcdef0123456789abcdef";
	private static final String FTE_SN = "fedcba9876543210fedcba9876543210";
	private static final String WORDS = "萝卜|墨鱼|羊";
	private static final String[] RADISH = {"com.dralatro.angryradish", "com.dralatro.angryradish.AngryRadishActivity"};
	private static final String[] FISH = {"com.dralatro.cattlefish", "com.dralatro.cattlefish.MainActivity"};
	private static final String[] SHEEP = {"com.dralatro.sheeppkwolf", "com.dralatro.sheeppkwolf.MainActivity"};
	/**
	 * There are four tile ids but only three name ids, because NAMES is only read for tiles
	 * expected to be visible and no test expects more than three.
	 */
	private static final int[] TILES = {R.id.relative_game1, R.id.relative_game2, R.id.relative_game3, R.id.relative_game4};
	private static final int[] NAMES = {R.id.tv_game_name1, R.id.tv_game_name2, R.id.tv_game_name3};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
		// AsyncTask work runs at once on the calling thread, so whatever the activity loads in the
		// background is in place once the looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Chapter 0: a games page; chapter 1: a text page. */
	private File book(String json) throws Exception {
		BookWriter w = new BookWriter("游戏课本").json(json);
		// The game bytes are WORDS in UTF-16LE, and each started game must read them back as that
		// same string.
		w.chapter(0, "游戏", 0x100, 0).section(0, "游戏", 1794, 200).game(WORDS.getBytes(StandardCharsets.UTF_16LE));
		w.chapter(0, "第一课", 0x100, 0).section(0, "课文", 1026, 200).text("春天");
		return w.write(new File(tmp.getRoot(), "b.ptd"));
	}

	/** Starts BookActivity as MainActivity does and opens a chapter (none for -1). */
	private static BookActivity open(File f, int chapter) {
		Intent i = new Intent();
		i.setClassName("com.dralatro.tutor.phone", BookActivity.class.getName());
		i.setDataAndType(Uri.fromFile(f), "rbfile/ptd");
		i.putExtra("chapterCatalog", TutorParser.parserChapterCatalog(f.getPath(), 0));
		i.putExtra("appType", 0);
		BookActivity a = Robolectric.buildActivity(BookActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		if (chapter >= 0) {
			((ListView) a.findViewById(R.id.list_chapter)).performItemClick(null, chapter, chapter);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/** The games page shows these games ({package, class}) as tiles in order, each starting its own game. */
	private void assertTiles(String[]... games) throws Exception {
		File f = book(null);
		BookActivity a = open(f, 0);
		for (int i = 0; i < TILES.length; i++) {
			View tile = a.findViewById(TILES[i]);
			// Tiles past the expected games must be hidden; with two games, tiles three and four
			// are GONE.
			assertEquals(i < games.length ? View.VISIBLE : View.GONE, tile.getVisibility());
			if (i < games.length) {
				// The expected label is chosen by the game's activity class, not its package, so a
				// sheep game under a changed package still shows game_name_3.
				int name = games[i][1].equals(RADISH[1]) ? R.string.game_name_1
						: games[i][1].equals(FISH[1]) ? R.string.game_name_2 : R.string.game_name_3;
				assertEquals(a.getString(name), ((TextView) a.findViewById(NAMES[i])).getText().toString());
				tile.performClick();
				Intent started = shadowOf(a).getNextStartedActivity();
				assertEquals(new ComponentName(games[i][0], games[i][1]), started.getComponent());
				assertEquals(f.getPath(), started.getStringExtra("file"));
				// Creating the stub game's activity from the started intent must leave WORDS in
				// its mWords.
				GameApp game = (GameApp) Robolectric.buildActivity(Class.forName(games[i][1]).asSubclass(Activity.class), started)
						.create().get();
				assertEquals(WORDS, game.mWords);
			}
		}
	}

	@Test
	public void gamesPageStartsEachInstalledGame() throws Exception {
		GameApps.install(RADISH[0], RADISH[1], 0xCC3333);
		GameApps.install(FISH[0], FISH[1], 0x3366CC);
		GameApps.install(SHEEP[0], SHEEP[1], 0x33AA33);
		assertTiles(RADISH, FISH, SHEEP);
	}

	@Test
	public void withTheFirstGameMissingTheTilesStillStartTheirOwnGames() throws Exception {
		GameApps.install(FISH[0], FISH[1], 0x3366CC);
		// The first game is not installed and the sheep game sits under a .phone package. Tile one
		// must therefore start the fish game, and tile two the sheep game's installed package.
		GameApps.install(SHEEP[0] + ".phone", SHEEP[1], 0x33AA33);
		assertTiles(FISH, new String[] {SHEEP[0] + ".phone", SHEEP[1]});
	}

	private static void assertVideo(BookActivity a, int button, String url) {
		a.findViewById(button).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(url, started.getDataString());
	}

	@Test
	public void videoButtonsSendTheChaptersVideoAndFirstKeyPoint() throws Exception {
		// Units are matched to chapters by position. The opened chapter 1 is the second unit: its
		// msv gives the micro video, and kp1, the first line of its keyps, goes to the other
		// button.
		BookActivity a = open(book("{\"units\": [{\"title\": \"游戏\"},"
				+ " {\"title\": \"第一课\", \"msv\": \"m1\", \"keyps\": \"kp1\\nkp2\"}]}"), 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_mssp).getVisibility());
		assertVideo(a, R.id.tv_mssp, VideoServerUrl.getMicroVideoUrlForRequest("m1"));
		assertVideo(a, R.id.tv_wsp, VideoServerUrl.getMicroVideoUrlForRequest("kp1"));
	}

	private static void assertPaths(BookActivity a, File ftl, File fte) {
		assertEquals(ftl.getAbsolutePath(), ReflectionHelpers.getField(a, "mFtlPath"));
		assertEquals(fte.getAbsolutePath(), ReflectionHelpers.getField(a, "mFtePath"));
	}

	@Test
	public void companionBooksFoundInTheirFoldersThenFromDataDb() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		new File(ext, "五三全解").mkdirs();
		new File(ext, "五三全练").mkdirs();
		// a.ftl sits in the same folder but carries the other serial, so the scan must match by
		// serial rather than take any .ftl file it finds.
		BookWriter.companion(new File(ext, "五三全解/a.ftl"), 0, FTE_SN);
		File ftl = BookWriter.companion(new File(ext, "五三全解/b.ftl"), 0, FTL_SN);
		File fte = BookWriter.companion(new File(ext, "五三全练/c.fte"), 1, FTE_SN);
		File f = book("{\"ftlSn\": \"" + FTL_SN + "\", \"fteSn\": \"" + FTE_SN + "\"}");
		BookActivity a = open(f, 1);
		// This book's JSON has no units, and the micro-video button stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.tv_mssp).getVisibility());
		assertPaths(a, ftl, fte);
		// A scan would no longer match the .ftl file; data.db still names it.
		BookWriter.companion(ftl, 0, "changed");
		assertPaths(open(f, -1), ftl, fte);
	}
}
