package com.dralatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dralatro.hanzidataanalysis.HanziDataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Puts the word-study stand-ins in place: the hanzi data app and the device's lesson file. */
public final class WordStudyStandIns {
	public static final String PIN_PATH = "/system/dralatro/Tutor/learnSpell.pin";
	/** Every data source the media players were given, in order. */
	public static final List<DataSource> played = new ArrayList<>();

	private WordStudyStandIns() {
	}

	/** The hanzi data app: its package and its provider. */
	public static void installHanziData() {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = HanziDataProvider.AUTHORITY;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		Robolectric.setupContentProvider(HanziDataProvider.class, HanziDataProvider.AUTHORITY);
	}

	/** Every sound lasts durationMs; sources are recorded in {@link #played}. */
	public static void soundsLast(final int durationMs) {
		played.clear();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		});
	}

	/** The stand-in lesson file, copied to the path NewAsm reads. */
	public static void installLessonFile() throws Exception {
		File f = new File(PIN_PATH);
		f.getParentFile().mkdirs();
		Files.copy(new File("stubs/learnSpell.pin").toPath(), f.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}
}
