package com.dralatro.tutor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dralatro.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;

/**
 * The start (README): runs the app from the manifest's launcher under Robolectric with native
 * graphics, with the stand-ins installed, the update server stand-in offering the installed version
 * and a few books in the subjects' folders, prints the rows the screen shows and saves the window as target/start-main.png. Its name keeps it out of the
 * normal test run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File work = new File("target/start");
		work.mkdirs();
		Host.install(new File(work, "store"));
		GameApps.install("com.dralatro.angryradish", "com.dralatro.angryradish.AngryRadishActivity", 0xCC3333);
		GameApps.install("com.dralatro.cattlefish", "com.dralatro.cattlefish.MainActivity", 0x3366CC);
		GameApps.install("com.dralatro.sheeppkwolf", "com.dralatro.sheeppkwolf.MainActivity", 0x33AA33);
		Host.book(Host.folder(0), "yuwen-3a.ptd", "语文 三年级上册", 0, 0xC62828);
		Host.book(Host.folder(0), "yuwen-3b.ptd", "语文 三年级下册", 0, 0xEF6C00);
		Host.book(Host.folder(1), "shuxue-3a.ptd", "数学 三年级上册", 1, 0x1565C0);

		File data = new File(work, "update.properties");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(data), "UTF-8")) {
			w.write("ver=1.0\nversioncode=1\napkname=tutor.apk\nupdate_info=\nforce_update=false\npopinstall=false\n");
		}
		String url = RuntimeEnvironment.getApplication().getString(R.string.update_check_url);
		UpdateServer server = new UpdateServer(Uri.parse(url).getPort(), data);
		server.start();
		Activity main;
		try {
			main = Host.launch(null).get();
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		} finally {
			server.stop();
		}
		System.out.println("Start: " + main.getClass().getName() + " shows " + Host.rows(main).size() + " rows:");
		for (String row : Host.rows(main)) {
			System.out.println("Start:   " + row);
		}

		Dialog update = ShadowDialog.getLatestDialog();
		System.out.println("Start: update dialog " + (update != null && update.isShowing() ? "shown" : "not shown"));

		View window = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/start-main.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start: window saved as " + png.getAbsolutePath());
	}
}
