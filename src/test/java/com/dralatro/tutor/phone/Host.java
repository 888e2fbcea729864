package com.dralatro.tutor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.parser.BookWriter;
import com.dream.personal.PersonalProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import download.studymanager.StudyManagerActivity;
import download.studymanager.service.StudyService;

/**
 * The app's host for the tests and the start: installs the stand-ins, writes books into the
 * subjects' folders and starts the activity that the manifest names as launcher.
 */
public class Host {
	public static final String[] FOLDERS = {"语文全解", "数学全解"};

	/** Mounts storage, installs the personal-info provider and the study-manager app (screen and service, serving store). */
	public static PersonalProvider install(File store) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonalProvider provider = Robolectric.setupContentProvider(PersonalProvider.class, "com.dream.personal.personalProvider");
		StudyManagerActivity.sStore = store;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName manager = new ComponentName("com.dralatro.tutor", StudyManagerActivity.class.getName());
		pm.addActivityIfNotPresent(manager);
		IntentFilter filter = new IntentFilter("android.intent.action.DRALATRO");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("rbapplication/downloadstudy");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(manager, filter);
		ComponentName service = new ComponentName("com.dralatro.tutor", StudyService.class.getName());
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter("com.dralatro.service.STUDY_SERVICE"));
		return provider;
	}

	/** The storage folder that holds the books of a subject (0 Chinese, 1 maths). */
	public static File folder(int subject) {
		File dir = new File(Environment.getExternalStorageDirectory(), FOLDERS[subject]);
		dir.mkdirs();
		return dir;
	}

	/** Writes a book of one chapter with a one-colour cover. */
	public static File book(File dir, String name, String title, int subject, int rgb) throws IOException {
		dir.mkdirs();
		BookWriter book = new BookWriter(title).subject(subject).cover(BookWriter.png(30, 40, rgb));
		book.chapter(0, "第一章", 0x100, 0).section(0, "课文", 1026, 200).text(title);
		return book.write(new File(dir, name));
	}

	/** Starts the launcher activity with the given extras, as the launcher does, and lets it settle. */
	public static ActivityController<? extends Activity> launch(Intent extras) throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	/** Runs each service the app started, as the system does: the one its intent resolves to gets the intent. */
	public static void serve() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the book searches to end and runs what they posted to the main thread. */
	public static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			for (Thread t : searches()) {
				try {
					t.join(5000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			main.idle();
		} while (!searches().isEmpty() || !main.isIdle());
	}

	private static List<Thread> searches() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("SearchFiles".equals(t.getName())) {
				threads.add(t);
			}
		}
		return threads;
	}

	/** The rows of the book list: title, then "+cover" when a cover is shown. */
	public static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.explorer);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView cover = (ImageView) row.findViewById(R.id.book_cover);
			rows.add(((TextView) row.findViewById(R.id.book_name)).getText() + (cover.getDrawable() != null ? "+cover" : ""));
		}
		return rows;
	}
}
