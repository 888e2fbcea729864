// Stand-in for the study-manager app's download screen (intent android.intent.action.DRALATRO,
// type rbapplication/downloadstudy): downloads the first book of the requested layer that is not
// on storage yet from its store into the layer's folder, then reports it with the
// com.rb.studymanager.action.SENDMESSAGE broadcast (flag upDate, layer, filename).
package download.studymanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class StudyManagerActivity extends Activity {
	/** The books on offer, one folder per layer; set by whoever installs the stand-in. */
	public static File sStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String layer = getIntent().getStringExtra("layer");
		File[] offered = layer == null || sStore == null ? null : new File(sStore, layer).listFiles();
		if (offered != null) {
			Arrays.sort(offered);
			File folder = new File(Environment.getExternalStorageDirectory(), layer);
			folder.mkdirs();
			for (File book : offered) {
				File target = new File(folder, book.getName());
				if (!target.exists() && copy(book, target)) {
					Intent done = new Intent("com.rb.studymanager.action.SENDMESSAGE");
					done.putExtra("flag", "upDate");
					done.putExtra("layer", layer);
					done.putExtra("filename", target.getPath());
					sendBroadcast(done);
					break;
				}
			}
		}
		finish();
	}

	private static boolean copy(File from, File to) {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			to.delete();
			return false;
		}
	}
}
