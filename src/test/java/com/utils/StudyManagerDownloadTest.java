package com.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dralatro.parser.TutorParser;
import com.dralatro.stubs.BbsServer;
import com.dralatro.tutor.phone.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudyManagerDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void callsGetTheirAnswersFromTheStudyManagerService() throws Exception {
		File store = tmp.newFolder("store");
		Host.install(store);
		Host.book(new File(store, "语文全解"), "a.ptd", "语文三上", 0, 0xFF0000);
		Host.book(new File(store, "语文全解"), "b.ptd", "数学放错", 1, 0x00FF00);
		Host.book(new File(store, "数学全解"), "c.ptd", "数学三上", 1, 0x0000FF);
		final List<String> got = new ArrayList<String>();
		// Keeps the Resource objects themselves, so the later download can use the id the service
		// gave.
		final List<StudyManagerDownload.Resource> found = new ArrayList<StudyManagerDownload.Resource>();
		new StudyManagerDownload(app, new StudyManagerDownload.studyManagerListener() {
			public void updateBookCase(String layer, String filename, boolean isOpen) {
				got.add("update " + layer + " " + new File(filename).getName());
			}

			public void addstate(boolean flag, int refId) {
				got.add("add " + flag + " " + refId);
			}

			public boolean getResource(String layer, List<StudyManagerDownload.Resource> res) {
				for (StudyManagerDownload.Resource r : res) {
					got.add("res " + layer + " " + r.getBookName() + " " + r.getFileName() + " " + r.getGrade() + " " + r.getPubInfo() + " " + r.getStatus());
				}
				found.addAll(res);
				return true;
			}

			public boolean getBookName(String layer, String[] bookNames) {
				got.add("names " + layer + " " + String.join(",", bookNames));
				return true;
			}
		});
		StudyManagerDownload.getBookNameList(app, "语文全解", 5);
		StudyManagerDownload.getHelperMessage(app, "语文全解", "语文", "3年级", null, null, 5);
		Host.serve();
		// Book names come from every book in the 语文全解 folder, including the misfiled 数学放错. The
		// subject and grade query returns only a.ptd, with the publisher and status 0 the service
		// reports.
		assertEquals("[names 语文全解 语文三上,数学放错, res 语文全解 语文三上 a.ptd 3年级 人民教育出版社 0]", got.toString());
		// The save path is the file inside the first Host folder, not a path under the test's
		// store folder.
		assertEquals(new File(Host.folder(0), "a.ptd").getPath(), found.get(0).getSavePath());

		got.clear();
		int resId = found.get(0).getResId();
		// downButtonTimes is static and lasts across calls and tests, so it is set to 0 before
		// each download call.
		StudyManagerDownload.downButtonTimes = 0;
		StudyManagerDownload.downloadNativeFile(app, resId);
		StudyManagerDownload.downButtonTimes = 0;
		// Id 99 matches no resource the service returned, and is expected to come back as "add
		// false 99".
		StudyManagerDownload.downloadNativeFile(app, 99);
		File root = tmp.newFolder("server");
		Host.book(root, "d.ptd", "其他书", 0, 0xFF0000);
		// Port 0 lets the OS pick a free port, and getUrl reads the real one back.
		BbsServer server = new BbsServer(0, root);
		server.start();
		StudyManagerDownload.downButtonTimes = 0;
		StudyManagerDownload.downloadOtherFile(app, server.getUrl() + "/d.ptd", tmp.getRoot() + "/other", true, false);
		Host.serve();
		server.stop();
		// The order follows the calls: the bookcase update and success for the known id, then
		// failure for 99, then success with refId -1 for the file downloaded by URL.
		assertEquals("[update 语文全解 a.ptd, add true " + resId + ", add false 99, add true -1]", got.toString());
		// Reading each title back proves the bytes reached disk intact, not just that a callback
		// fired.
		assertEquals("语文三上", TutorParser.getFileTitle(new File(Host.folder(0), "a.ptd").getPath()));
		assertEquals("其他书", TutorParser.getFileTitle(tmp.getRoot() + "/other/d.ptd"));
	}

	@Test
	public void broadcastsWithoutFlagOrPayloadAreIgnored() {
		new StudyManagerDownload(app, null);
		String action = "com.rb.studymanager.action.SENDMESSAGE";
		app.sendBroadcast(new Intent(action));
		app.sendBroadcast(new Intent(action).putExtra("flag", "getbookname"));
		app.sendBroadcast(new Intent(action).putExtra("flag", "getresources").putExtra("resources", ""));
		// Broadcasts are only delivered when the main looper runs, so idling it makes the receiver
		// actually handle all three before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
