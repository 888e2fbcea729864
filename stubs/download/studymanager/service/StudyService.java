// Stand-in for the study-manager app's service (action com.dralatro.service.STUDY_SERVICE, component
// com.dralatro.tutor/download.studymanager.service.StudyService): answers the app's calls from the
// download screen's store (StudyManagerActivity.sStore, one folder per layer; a book's resId is its
// place in the store, layers and books sorted by name, from 1) with the
// com.rb.studymanager.action.SENDMESSAGE broadcast:
//  - getbookname: the titles of the layer's books, at most count;
//  - getresources: the layer's books whose book info matches subject, grade, pubCompany and
//    bookName where given, at most count, each with its resId, file name, save path in the layer's
//    storage folder and status (1 when it is there);
//  - downloadnativeFile: copies the book with that resId into its layer's storage folder, then
//    sends upDate and addsuccess, or addfail for an unknown resId;
//  - downloadotherFile: fetches downloadOtherUrl into otherSaveDir, then addsuccess, or addfail.
package download.studymanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;

import com.dralatro.parser.TutorParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import download.studymanager.StudyManagerActivity;

public class StudyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String flag = intent.getStringExtra("flag");
		String layer = intent.getStringExtra("layer");
		int count = intent.getIntExtra("count", 0);
		List<File> books = books();
		try {
			if ("getbookname".equals(flag)) {
				JSONArray names = new JSONArray();
				for (File book : books) {
					if (names.length() < count && book.getParentFile().getName().equals(layer)) {
						names.put(new JSONObject().put("name", TutorParser.getFileTitle(book.getPath())));
					}
				}
				answer(flag, "bookNames", new JSONObject().put("layer", layer).put("bookNames", names));
			} else if ("getresources".equals(flag)) {
				JSONArray resources = new JSONArray();
				for (File book : books) {
					if (resources.length() == count || !book.getParentFile().getName().equals(layer)) {
						continue;
					}
					String title = TutorParser.getFileTitle(book.getPath());
					String[] info = TutorParser.getBookInfoStr(book.getPath());
					File target = new File(new File(Environment.getExternalStorageDirectory(), layer), book.getName());
					if (matches(intent, "subject", info[0]) && matches(intent, "grade", info[1])
							&& matches(intent, "pubCompany", info[4]) && matches(intent, "bookName", title)) {
						resources.put(new JSONObject().put("bookName", title).put("resId", books.indexOf(book) + 1)
								.put("savePath", target.getPath()).put("ClassId", info[1]).put("teacher", "")
								.put("fileName", book.getName()).put("status", target.exists() ? 1 : 0)
								.put("pubInfo", info[4]));
					}
				}
				answer(flag, "resources", new JSONObject().put("layer", layer).put("resources", resources));
			} else if ("downloadnativeFile".equals(flag)) {
				int resId = intent.getIntExtra("resId", 0);
				if (resId < 1 || resId > books.size()) {
					tell(new Intent().putExtra("flag", "addfail").putExtra("refId", resId));
				} else {
					File book = books.get(resId - 1);
					File folder = new File(Environment.getExternalStorageDirectory(), book.getParentFile().getName());
					folder.mkdirs();
					File target = new File(folder, book.getName());
					Files.copy(book.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					tell(new Intent().putExtra("flag", "upDate").putExtra("layer", folder.getName()).putExtra("filename", target.getPath()));
					tell(new Intent().putExtra("flag", "addsuccess").putExtra("refId", resId));
				}
			} else if ("downloadotherFile".equals(flag)) {
				File folder = new File(intent.getStringExtra("otherSaveDir"));
				folder.mkdirs();
				try {
					URL url = new URL(intent.getStringExtra("downloadOtherUrl"));
					try (InputStream in = url.openStream()) {
						Files.copy(in, new File(folder, new File(url.getPath()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					tell(new Intent().putExtra("flag", "addsuccess"));
				} catch (IOException e) {
					tell(new Intent().putExtra("flag", "addfail"));
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
		return START_NOT_STICKY;
	}

	/** The store's books, layers and books sorted by name; a book's resId is its index + 1. */
	private static List<File> books() {
		List<File> books = new ArrayList<File>();
		File[] layers = StudyManagerActivity.sStore.listFiles();
		Arrays.sort(layers);
		for (File layer : layers) {
			File[] inLayer = layer.listFiles();
			Arrays.sort(inLayer);
			books.addAll(Arrays.asList(inLayer));
		}
		return books;
	}

	private static boolean matches(Intent intent, String key, String value) {
		return intent.getStringExtra(key) == null || intent.getStringExtra(key).equals(value);
	}

	/** Sends the answer flag with key holding the Base64 of json. */
	private void answer(String flag, String key, JSONObject json) {
		tell(new Intent().putExtra("flag", flag).putExtra(key, Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)));
	}

	/** Sends the extras of answer as the SENDMESSAGE broadcast. */
	private void tell(Intent answer) {
		sendBroadcast(answer.setAction("com.rb.studymanager.action.SENDMESSAGE"));
	}
}
