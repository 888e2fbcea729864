package com.dralatro.tutor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dralatro.parser.BookWriter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Installs the game stand-ins (stubs/, GameApp) in the shadow package manager: each package gets
 * its game activity and a resource package with the drawable icon_in_tutor, a one-colour
 * placeholder, built once by aapt under target/games.
 */
public class GameApps {
	/** Installs the game of class cls as package pkg (the game's package or its ".phone" one). */
	public static void install(String pkg, String cls, int rgb) throws IOException, InterruptedException {
		File dir = new File("target/games/" + pkg);
		File apk = new File(dir, "game.apk");
		if (!apk.exists()) {
			File icon = new File(dir, "res/drawable/icon_in_tutor.png");
			icon.getParentFile().mkdirs();
			write(icon, BookWriter.png(16, 16, rgb));
			write(new File(dir, "AndroidManifest.xml"), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
					+ " package=\"" + pkg + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
			Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
					"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
			if (aapt.waitFor() != 0) {
				throw new IOException("aapt failed for " + pkg);
			}
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = cls;
		activity.applicationInfo = info.applicationInfo;
		info.activities = new ActivityInfo[] {activity};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void write(File f, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
