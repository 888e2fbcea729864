package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StudyManagerDownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	private Intent next(String flag) {
		Intent i = shadowApp.getNextStartedService();
		assertEquals("com.dralatro.service.STUDY_SERVICE", i.getAction());
		assertEquals(new ComponentName("com.dralatro.tutor", "download.studymanager.service.StudyService"), i.getComponent());
		assertEquals(flag, i.getStringExtra("flag"));
		return i;
	}

	@Test
	public void callsStartTheStudyServiceOrTellTheRunningOne() {
		StudyManagerDownload.downButtonTimes = 0;
		StudyManagerDownload.downloadOtherFile(app, "http://127.0.0.1/a.zip", "/sdcard/a", true, false);
		Intent i = next("downloadotherFile");
		assertEquals("http://127.0.0.1/a.zip", i.getStringExtra("downloadOtherUrl"));
		assertEquals("/sdcard/a", i.getStringExtra("otherSaveDir"));
		assertEquals("其他", i.getStringExtra("otherLayer"));
		assertEquals(true, i.getBooleanExtra("bringForward", false));

		// a second download within 1.5 s is dropped
		StudyManagerDownload.downloadNativeFile(app, 5);
		assertNull(shadowApp.getNextStartedService());
		StudyManagerDownload.downButtonTimes = 0;
		StudyManagerDownload.downloadNativeFile(app, 5);
		assertEquals(5, next("downloadnativeFile").getIntExtra("resId", 0));

		StudyManagerDownload.getHelperMessage(app, "语文全解", "语文", "三年级", "人教版", "书名", 3);
		i = next("getresources");
		assertEquals("语文全解|语文|三年级|人教版|书名|3", i.getStringExtra("layer") + "|" + i.getStringExtra("subject") + "|"
				+ i.getStringExtra("grade") + "|" + i.getStringExtra("pubCompany") + "|"
				+ i.getStringExtra("bookName") + "|" + i.getIntExtra("count", 0));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("com.dralatro.tutor", "download.studymanager.service.StudyService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		StudyManagerDownload.getBookNameList(app, "数学全解", 4);
		assertNull(shadowApp.getNextStartedService());
		i = shadowApp.getBroadcastIntents().get(0);
		assertEquals("com.dralatro.eden.action.STUSERVICE", i.getAction());
		assertEquals("getbookname|数学全解|4", i.getStringExtra("flag") + "|" + i.getStringExtra("layer") + "|" + i.getIntExtra("count", 0));
	}

	private void send(String flag, String key, String value) {
		Intent i = new Intent("com.rb.studymanager.action.SENDMESSAGE").putExtra("flag", flag);
		if (key != null)
			i.putExtra(key, Base64.encodeToString(value.getBytes(), Base64.DEFAULT));
		app.sendBroadcast(i);
	}

	@Test
	public void listenerGetsResultsUntilUnregistered() {
		final List<String> got = new ArrayList<String>();
		StudyManagerDownload smd = new StudyManagerDownload(app, new StudyManagerDownload.studyManagerListener() {
			public void updateBookCase(String layer, String filename, boolean isOpen) {
				got.add("update " + layer + " " + filename + " " + isOpen);
			}

			public void addstate(boolean flag, int refId) {
				got.add("add " + flag + " " + refId);
			}

			public boolean getResource(String layer, List<StudyManagerDownload.Resource> res) {
				StudyManagerDownload.Resource r = res.get(0);
				got.add("res " + layer + " " + r.getBookName() + " " + r.getResId() + " " + r.getSavePath() + " " + r.getGrade()
						+ " " + r.getTeacher() + " " + r.getFileName() + " " + r.getStatus() + " " + r.getPubInfo());
				return true;
			}

			public boolean getBookName(String layer, String[] bookNames) {
				got.add("names " + layer + " " + String.join(",", bookNames));
				return true;
			}
		});
		app.sendBroadcast(new Intent("com.rb.studymanager.action.SENDMESSAGE").putExtra("flag", "addsuccess").putExtra("refId", 7));
		app.sendBroadcast(new Intent("com.rb.studymanager.action.SENDMESSAGE").putExtra("flag", "addfail").putExtra("refId", 8));
		send("getbookname", "bookNames", "{\"layer\":\"语文全解\",\"bookNames\":[{\"name\":\"甲\"},{\"name\":\"乙\"}]}");
		send("getresources", "resources", "{\"layer\":\"语文全解\",\"resources\":[{\"bookName\":\"甲\",\"resId\":3,\"savePath\":\"/p\","
				+ "\"ClassId\":\"一年级\",\"teacher\":\"t\",\"fileName\":\"a.ptd\",\"status\":1,\"pubInfo\":\"人教\"}]}");
		app.sendBroadcast(new Intent("com.rb.studymanager.action.SENDMESSAGE").putExtra("flag", "upDate")
				.putExtra("layer", "语文全解").putExtra("filename", "/p/a.ptd").putExtra("isOpen", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[add true 7, add false 8, names 语文全解 甲,乙, res 语文全解 甲 3 /p 一年级 t a.ptd 1 人教, update 语文全解 /p/a.ptd true]",
				got.toString());

		smd.unRegister();
		send("addsuccess", null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, got.size());
	}
}
