/*
 * Opens an external study-material download component and relays its broadcast replies to the
 * caller. The static openDownload overloads all end in openStudyManager, which launches an
 * activity by action and MIME type with the query in a bundle. downloadOtherFile,
 * downloadNativeFile, getHelperMessage and getBookNameList build one intent and either start the
 * download service by explicit class name or, when isServiceRunning finds it, broadcast to it
 * instead. Each instance registers a StuSerReceiver on construction that forwards replies to a
 * Handler or a studyManagerListener until unRegister is called. A static timestamp shared by every
 * caller limits the open and download calls to one per 1500 ms.
 */
package com.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyManagerDownload {

	/* 配置参数 */
	/** 下载服务action */
	private static final String DOWNLOAD_SERVICE_ACTION = "com.dralatro.service.STUDY_SERVICE";
	/** 下载服务className */
	private static final String DOWNLOAD_SERVICE_CLASSNAME = "download.studymanager.service.StudyService";
	/** 下载服务包名 */
	private static final String DOWNLOAD_SERVICE_PACKAGENAME = "com.dralatro.tutor";
	/** 教材推荐服务action */
	private static final String STUSER_ACTION = "com.dralatro.eden.action.STUSERVICE";
	/** 云同步sdcard通知action */
	private static final String EXTERNAL_SYNCHRONIZED_ACTION_NAME = "com.rb.studymanager.action.SENDMESSAGE";
	/**
	 * Used both to register the receiver and, later, in unRegister, so the same context must still
	 * be usable when unRegister runs.
	 */
	Context context;
	/**
	 * When non-null this takes priority over smListener for "upDate" broadcasts; the listener
	 * constructor leaves it null.
	 */
	Handler handler = null;
	/**
	 * Static, so the click throttle is shared by all instances and all static calls; holds the
	 * time in milliseconds of the last accepted call.
	 */
	static long downButtonTimes = 0;
	/**
	 * Set to null after a successful unregister so a second unRegister call does nothing.
	 */
	StuSerReceiver SerReceiver;
	/**
	 * Copied into Message.what for every "upDate" message sent to the handler.
	 */
	int messageId = -1;
	/** 下载管理回调接口对象 */
	private studyManagerListener smListener = null;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param handler
	 *            根据StuSerReceiver收到的广播事件进行更新
	 * @param messageId
	 *            消息ID
	 */
	public StudyManagerDownload(Context context, Handler handler, int messageId) {
		this.context = context;
		this.handler = handler;
		this.messageId = messageId;
		// The receiver is registered immediately for the sync action only, so each instance keeps
		// receiving until unRegister is called.
		SerReceiver = new StuSerReceiver();
		// 注册广播组件，动态过滤器
		IntentFilter filter = new IntentFilter();
		// 添加过滤的Action值
		filter.addAction(EXTERNAL_SYNCHRONIZED_ACTION_NAME);
		// 注册广播
		context.registerReceiver(SerReceiver, filter);
	}

	/**
	 * 构造函数，传入接口对象，通过studyManagerListener接口回调操作结果。
	 * 
	 * @param context
	 *            上下文
	 * @param smListener
	 *            回调接口对象
	 */
	public StudyManagerDownload(Context context, studyManagerListener smListener) {
		this.context = context;

		// With only a listener, every broadcast type reaches the caller, whereas the handler path
		// only ever receives "upDate" events.
		this.smListener = smListener;
		SerReceiver = new StuSerReceiver();// 广播

		// 注册广播组件，动态过滤器
		IntentFilter filter = new IntentFilter();
		// 添加过滤的Action值
		filter.addAction(EXTERNAL_SYNCHRONIZED_ACTION_NAME);
		// 注册广播
		context.registerReceiver(SerReceiver, filter);
	}

	/**
	 * 启动下载教辅管理
	 * 
	 * @param context
	 *            上下文
	 * @param subject
	 *            学科 "语文"，"数学"等 传null 默认显示为"全部科目"
	 * @param isPortrait
	 *            首页是否竖屏显示，true是竖屏，false是横屏
	 */
	public static void openDownload(Context context, String[] layers,
			String subject, boolean isPortrait) {
		// Multiple layers with no single default layer; grade, publisher and book name are left
		// null.
		openStudyManager(context, null, layers, subject, null, null, null,isPortrait);
	}

	/**
	 * 启动下载教辅管理，横屏显示
	 * 
	 * @param context
	 *            上下文
	 * @param subject
	 *            学科 "语文"，"数学"等 传null 默认显示为"全部科目"
	 */
	public static void openDownload(Context context, String[] layers,
			String subject) {
		// Same as the previous overload with the home screen fixed to landscape.
		openStudyManager(context, null, layers, subject, null, null, null, false);
	}

	/**
	 * 启动下载教辅管理库，精确查询书名
	 * 
	 * @param context
	 *            Context 上下文
	 * @param bookName
	 *            书名
	 */
	public static void openDownload(Context context, String layer,
			String bookName) {
		// A non-null bookName makes openStudyManager add the "seekbook" flag for an exact title
		// search.
		openStudyManager(context, layer, null, null, null, null, bookName, false);
	}

	/**
	 * 启动下载教辅管理
	 * 
	 * @param context
	 *            上下文
	 * @param layer
	 *            默认选中的层
	 * @param subject
	 *            学科 "语文"，"数学"等 传null 默认显示为"全部科目"
	 * @param pubCompany
	 *            出版社
	 * @param bookName
	 *            书名
	 * @param isPortrait
	 *            首页是否竖屏显示，true是竖屏，false是横屏
	 */
	public static void openDownload(Context context, String layer,
			String subject, String pubCompany, String bookName,
			boolean isPortrait) {
		// The single layer is passed and layers stays null; grade is not set by this overload.
		openStudyManager(context, layer, null, subject, null, pubCompany,
				bookName, isPortrait);
	}

	/**
	 * 启动下载教辅管理，竖屏显示
	 * 
	 * @param context
	 *            上下文
	 * @param layer
	 *            默认选中的层
	 * @param subject
	 *            学科 "语文"，"数学"等 传null 默认显示为"全部科目"
	 * @param pubCompany
	 *            出版社
	 * @param bookName
	 *            书名
	 */
	public static void openDownload(Context context, String layer,
			String subject, String pubCompany, String bookName) {
		// Identical to the previous overload except the home screen is forced to portrait.
		openStudyManager(context, layer, null, subject, null, pubCompany,
				bookName, true);
	}

	/**
	 * 启动下载教辅管理
	 * 
	 * @param context
	 *            上下文
	 * @param layer
	 *            默认选中的层
	 * @param subject
	 *            学科 "语文"，"数学"等 传null 默认显示为"全部科目"
	 * @param bookName
	 *            书名
	 */
	public static void openDownload(Context context, String layer,
			String subject, String bookName) {
		// Landscape, with no publisher, grade or layers.
		openStudyManager(context, layer, null, subject, null, null, bookName,
				false);
	}

	/**
	 * 启动下载教辅管理，各集合中的非空项用"-"拼接后传递
	 * 
	 * @param context
	 *            Context 上下文
	 * @param subjects
	 *            学科集合 "语文"，"数学"等
	 * @param grades
	 *            年级集合 如"一年级"
	 * @param pubCompanys
	 *            出版社集合
	 * @param isPortrait
	 *            首页是否竖屏显示，true是竖屏，false是横屏
	 */
	public static void openDownload(Context context, String[] layers,
			String[] subjects, String[] grades, String[] pubCompanys,
			boolean isPortrait) {
		// Each array is joined with "-", skipping null and empty entries: {"A", null, "", "B"}
		// appends "A-" and "B-" to give "A-B-", and the trailing dash is cut to leave "A-B". A
		// non-null array with no usable entries yields "" rather than null, so the "all subjects"
		// default in openStudyManager is not applied.
		String subject = null;
		String grade = null;
		String pubCompany = null;
		StringBuffer buffer = new StringBuffer();
		if (subjects != null) {

			for (int i = 0; i < subjects.length; i++) {
				if (subjects[i] != null && !subjects[i].isEmpty()) {
					buffer.append(subjects[i]);
					buffer.append("-");
				}
			}
			// Removes only the last dash, which is always the separator appended after the final
			// entry.
			if (buffer.lastIndexOf("-") > 0) {
				buffer.delete(buffer.lastIndexOf("-"), buffer.length());
			}
			subject = buffer.toString();
		}

		// The one buffer is reused for all three arrays, so it is cleared first; otherwise the
		// joined subjects would prefix the grades.
		buffer.delete(0, buffer.length());
		if (grades != null) {

			for (int i = 0; i < grades.length; i++) {
				if (grades[i] != null && !grades[i].isEmpty()) {
					buffer.append(grades[i]);
					buffer.append("-");
				}
			}
			if (buffer.lastIndexOf("-") > 0) {
				buffer.delete(buffer.lastIndexOf("-"), buffer.length());
			}
			grade = buffer.toString();
		}

		buffer.delete(0, buffer.length());
		if (pubCompanys != null) {

			for (int i = 0; i < pubCompanys.length; i++) {
				if (pubCompanys[i] != null && !pubCompanys[i].isEmpty()) {
					buffer.append(pubCompanys[i]);
					buffer.append("-");
				}
			}
			if (buffer.lastIndexOf("-") > 0) {
				buffer.delete(buffer.lastIndexOf("-"), buffer.length());
			}
			pubCompany = buffer.toString();
		}

		// Joined strings go out as single values; no default layer or book name is set here.
		openStudyManager(context, null, layers, subject, grade, pubCompany, null,isPortrait);
	}

	/**
	 * 启动下载教辅管理
	 * 
	 * @param context
	 *            上下文
	 * @param layer
	 *            默认选中的层
	 * @param layers
	 *            多个标签
	 * @param subject
	 *            学科 ”语文”等
	 * @param grade
	 *            年级 “一年级”
	 * @param pubCompany
	 *            出版社
	 * @param bookName
	 *            书名
	 * @param isPortrait
	 *            首页是否竖屏显示，true是竖屏，false是横屏
	 */
	private static void openStudyManager(Context context, String layer,
			String[] layers, String subject, String grade, String pubCompany,
			String bookName, boolean isPortrait) {
		// A throttled call returns silently, with no toast or log.
		if (!isDownButtonFree()) {
			return;
		}
		// Asks whatever listens on the service action to close its dialog before the download
		// screen opens.
		Intent intentCloseDialog = new Intent(STUSER_ACTION);
		if (intentCloseDialog != null) {
			intentCloseDialog.putExtra("dialogClose", true);
			context.sendBroadcast(intentCloseDialog);
		}
		// 启动下载教辅管理组件
		Intent intent = new Intent();
		// The target is resolved implicitly from this action plus the MIME type below, not from a
		// named component.
		intent.setAction("android.intent.action.DRALATRO");
		intent.setType("rbapplication/downloadstudy");
		Bundle bundle = new Bundle();
		// A null subject becomes the "all subjects" label; an empty string is passed through
		// unchanged.
		if (subject == null) {
			subject = "全部科目";
		}
		bundle.putString("layer", layer);
		bundle.putStringArray("layers", layers);
		bundle.putString("subject", subject);
		bundle.putString("grade", grade);
		bundle.putString("pubCompany", pubCompany);
		bundle.putBoolean("isPortrait", isPortrait);
		// The flag switches the receiving screen to searching for the given title.
		if (bookName != null) {
			// 书柜显示的书名
			bundle.putString("flag", "seekbook");
			bundle.putString("bookName", bookName);
		}
		intent.putExtras(bundle);
		// An Activity context uses startActivityForResult with request code -1; under the Android
		// rule for negative codes, no result is delivered back.
		if (context instanceof Activity) {
			try {
				((Activity) context).startActivityForResult(intent, -1);
			} catch (Exception e) {
				// Any launch failure, such as no matching activity, is logged and shown as a short
				// toast saying the program is not installed or is disabled.
				Log.e("studyManagerDownload", e.toString());
				Toast.makeText(context, "程序未安装或被停用", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e("studyManagerDownload", e.toString());
				Toast.makeText(context, "程序未安装或被停用", Toast.LENGTH_SHORT)
						.show();
			}
		}
		return;
	}

	/**
	 * 下载其他文件
	 * 
	 * @param context
	 *            上下文
	 * @param downloadUrl
	 *            文件下载数据源
	 * @param savePath
	 *            下载文件保存路径，需保存绝对路径
	 */
	public static void downloadOtherFile(Context context, String downloadUrl,
			String savePath, boolean bringForward, boolean closeToast) {
		// Throttled the same way as openStudyManager; a rejected call sends nothing.
		if (!isDownButtonFree()) {
			return;
		}
		// The action is set only below, once it is known whether the service must be started or is
		// already running.
		Intent intent = new Intent();
		intent.putExtra("otherLayer", "其他");
		intent.putExtra("flag", "downloadotherFile");
		intent.putExtra("downloadOtherUrl", downloadUrl);
		intent.putExtra("otherSaveDir", savePath);
		intent.putExtra("bringForward", bringForward);
		intent.putExtra("closeToast", closeToast);
		// Not running: start it explicitly by package and class name. Running: deliver the same
		// extras as a broadcast on the service action.
		if (!isServiceRunning(context)) {
			intent.setAction(DOWNLOAD_SERVICE_ACTION);
			intent.setClassName(DOWNLOAD_SERVICE_PACKAGENAME,
					DOWNLOAD_SERVICE_CLASSNAME);
			context.startService(intent);
		} else {
			intent.setAction(STUSER_ACTION);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 下载软件中预加载的文件
	 * 
	 * @param context
	 *            上下文
	 * @param resId
	 *            资源id
	 */
	public static void downloadNativeFile(Context context, int resId) {
		if (!isDownButtonFree()) {
			return;
		}
		// Only the flag and the resource id are sent; routing follows the same
		// started-or-broadcast rule as downloadOtherFile.
		Intent intent = new Intent();
		intent.putExtra("flag", "downloadnativeFile");
		intent.putExtra("resId", resId);
		if (!isServiceRunning(context)) {
			intent.setAction(DOWNLOAD_SERVICE_ACTION);
			intent.setClassName(DOWNLOAD_SERVICE_PACKAGENAME,
					DOWNLOAD_SERVICE_CLASSNAME);
			context.startService(intent);
		} else {
			intent.setAction(STUSER_ACTION);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 判断按钮的双击时间差,防止用户快速点击,两个事件响应间的时间差要大于1500毫秒
	 * 
	 * @return 是则允许点击，否则忽略此事件
	 */
	private static boolean isDownButtonFree() {
		// If the last accepted call was at 10000 ms, a call at 11000 ms differs by 1000 and is
		// refused without moving the timestamp. A call at 11600 ms differs by 1600, is accepted,
		// and becomes the new timestamp. Math.abs also refuses calls when the clock has moved back
		// by less than 1500 ms.
		boolean isFree = true;
		if (Math.abs(System.currentTimeMillis() - downButtonTimes) < 1500) {
			isFree = false;
		} else {
			downButtonTimes = System.currentTimeMillis();
		}
		return isFree;
	}

	/**
	 * 获取相应查询条件下的书籍信息，可直接传向教辅管理进行下载
	 * 
	 * @param context
	 * @param layer
	 *            层信息
	 * @param subject
	 *            科目
	 * @param grade
	 *            年级
	 * @param pubCompany
	 *            出版社
	 * @param bookName
	 *            书名
	 * @param count
	 *            返回书籍信息数量
	 */
	public static void getHelperMessage(Context context, String layer,
			String subject, String grade, String pubCompany, String bookName,
			int count) {
		// Not throttled. The answer arrives as a "getresources" broadcast that StuSerReceiver
		// parses and passes only to a registered listener.
		Intent intent = new Intent();
		intent.putExtra("flag", "getresources");
		intent.putExtra("layer", layer);
		intent.putExtra("subject", subject);
		intent.putExtra("grade", grade);
		intent.putExtra("pubCompany", pubCompany);
		intent.putExtra("bookName", bookName);
		intent.putExtra("count", count);
		if (!isServiceRunning(context)) {
			intent.setAction(DOWNLOAD_SERVICE_ACTION);
			intent.setClassName(DOWNLOAD_SERVICE_PACKAGENAME,
					DOWNLOAD_SERVICE_CLASSNAME);
			context.startService(intent);
		} else {
			intent.setAction(STUSER_ACTION);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 获取指定层的书名列表
	 * 
	 * @param context
	 * @param layer
	 *            层信息
	 * @param count
	 *            返回书籍信息数量
	 */
	public static void getBookNameList(Context context, String layer, int count) {
		// Not throttled; the reply comes back as a "getbookname" broadcast carrying Base64-encoded
		// JSON.
		Intent intent = new Intent();
		intent.putExtra("flag", "getbookname");
		intent.putExtra("layer", layer);
		intent.putExtra("count", count);
		if (!isServiceRunning(context)) {
			intent.setAction(DOWNLOAD_SERVICE_ACTION);
			intent.setClassName(DOWNLOAD_SERVICE_PACKAGENAME,
					DOWNLOAD_SERVICE_CLASSNAME);
			context.startService(intent);
		} else {
			intent.setAction(STUSER_ACTION);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 判断服务是否开启
	 * 
	 * @param context
	 *            上下文
	 * @return true: 已开启 false: 未开启
	 */
	private static boolean isServiceRunning(Context context) {

		// Only the first 30 running services are examined, and a match is made on class name
		// alone, without the package.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		// An empty list means the service is treated as not running.
		if (serviceList.size() <= 0 || serviceList == null) {
			return isRunning;
		}
		for (ActivityManager.RunningServiceInfo si : serviceList) {
			// The loop keeps going after a match; the result is true if any listed service has the
			// download service class name.
			if (si.service.getClassName().equals(DOWNLOAD_SERVICE_CLASSNAME)) {
				isRunning = true;
			}
		}

		return isRunning;

	}

	/**
	 * @describe 获取机器的模块版本信息
	 * @return String 如T12
	 */
	public static String getMachineModule() {
		// Returns the trailing run of ASCII letters and digits in the device model. Empty on
		// entry; any exception while reading or scanning falls back to "G12".
		String machineModel = "";
		try {
			Field field = Build.class.getField("MODEL");
			// MODEL is a static field, so Field.get ignores the Build instance it is handed.
			machineModel = (String) field.get(new Build());
			// 从末尾向前找到最后一个非字母数字字符
			int charIndex = machineModel.length() - 1;
			// For "ABC-T12" the scan passes '2', '1' and 'T' and stops at '-' with charIndex 3, so
			// substring(4) gives "T12". An all-alphanumeric model ends at -1 and is returned
			// whole. A model ending in a space or other symbol gives "".
			for (; charIndex >= 0; --charIndex) {
				char indexC = machineModel.charAt(charIndex);
				if (((indexC >= 'a') && (indexC <= 'z')) || ((indexC >= 'A') && (indexC <= 'Z'))
						|| ((indexC >= '0') && (indexC <= '9'))) {
				} else {
					break;
				}
			} // for.
			machineModel = machineModel.substring(charIndex + 1);
		} catch (Exception ex) {
			machineModel = "G12";
		}
		return machineModel;
	}

	/**
	 * 广播接收，获取书籍相关的一些操作信息
	 * 
	 */
	private class StuSerReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the "flag" extra. Only "upDate" uses the handler; every other flag is
		 * ignored when no listener is set.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("upDate".equals(intent.getStringExtra("flag"))) {
				// 操作成功结束后更新书柜
				if (handler != null) {
					Message msg = new Message();
					msg.what = messageId;
					Bundle bundle = new Bundle();
					bundle.putString("filename",
							intent.getStringExtra("filename"));
					bundle.putBoolean("isOpen",
							intent.getBooleanExtra("isOpen", false));
					msg.obj = intent.getStringExtra("layer");
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else if (smListener != null) {
					smListener.updateBookCase(intent.getStringExtra("layer"),
							intent.getStringExtra("filename"),
							intent.getBooleanExtra("isOpen", false));
				} else {
					// Neither a handler nor a listener is set, so the update is only logged.
					Log.e("handler", "handler is null !!!");
				}

			} else if ("addfail".equals(intent.getStringExtra("flag"))) {
				// 操作失败的广播
				if (smListener != null) {
					// refId is -1 when the broadcast omits it, for both failure and success.
					smListener.addstate(false, intent.getIntExtra("refId", -1));
				}
			} else if ("addsuccess".equals(intent.getStringExtra("flag"))) {
				// 操作成功的广播
				if (smListener != null) {
					smListener.addstate(true, intent.getIntExtra("refId", -1));
				}
			} else if ("getbookname".equals(intent.getStringExtra("flag"))) {

				// The payload is Base64-encoded JSON. A null, empty, or literal "null" string
				// drops the broadcast without a callback.
				String hellper = intent.getStringExtra("bookNames");
				if (hellper != null && !hellper.isEmpty()
						&& !hellper.equals("null")) {
					hellper = new String(Base64.decode(hellper, Base64.DEFAULT));
				} else {
					return;
				}

				try {
					// Expected shape is {"layer": ..., "bookNames": [{"name": ...}, ...]}.
					// Malformed JSON or a missing key is printed and no callback is made.
					JSONObject jsonObject = new JSONObject(hellper);
					String layers = jsonObject.getString("layer");
					JSONArray bookArray = jsonObject.getJSONArray("bookNames");
					String[] bookNames = new String[bookArray.length()];
					for (int i = 0; i < bookArray.length(); i++) {
						// 取出书名
						JSONObject book = bookArray.getJSONObject(i);
						bookNames[i] = (String) book.get("name");
					}
					if (smListener != null) {
						smListener.getBookName(layers, bookNames);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("getresources".equals(intent.getStringExtra("flag"))) {

				String hellper = intent.getStringExtra("resources");
				if (hellper != null && !hellper.isEmpty()
						&& !hellper.equals("null")) {
					hellper = new String(Base64.decode(hellper, Base64.DEFAULT));
				} else {
					return;
				}

				try {
					// Each element needs bookName, resId, savePath, ClassId, teacher, fileName,
					// status and pubInfo. resId and status are read as Integer, and grade comes
					// from the ClassId key.
					JSONObject jsonObject = new JSONObject(hellper);
					String layers = jsonObject.getString("layer");
					// 解析出所有的资源
					JSONArray layerAarry = jsonObject.getJSONArray("resources");
					// Built in array order. A JSONException on any element drops the whole list,
					// since the callback only runs after the loop.
					List<Resource> rslist = new ArrayList<Resource>();
					for (int i = 0; i < layerAarry.length(); i++) {
						// 产生资源对象
						JSONObject rs = layerAarry.getJSONObject(i);
						Resource res = new Resource();
						res.setBookName((String) rs.get("bookName"));
						res.setResId((Integer) rs.get("resId"));
						res.setSavePath((String) rs.get("savePath"));
						res.setGrade((String) rs.get("ClassId"));
						res.setTeacher((String) rs.get("teacher"));
						res.setFileName((String) rs.get("fileName"));
						res.setStatus((Integer) rs.get("status"));
						res.setPubInfo((String) rs.get("pubInfo"));
						rslist.add(res);
					}
					if (smListener != null) {
						smListener.getResource(layers, rslist);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 接口回调，用户若需要某操作结果，需实现该接口的所有方法
	 * 
	 */
	public interface studyManagerListener {
		/**
		 * 书柜更新，layer 代表用户选择的是哪一层，isOpen代表书籍是否打开
		 * 
		 * @param layer
		 * @param filename
		 * @param isOpen
		 */
		public void updateBookCase(String layer, String filename, boolean isOpen);

		/**
		 * 添加操作的结果
		 * 
		 * @param flag
		 *            是否成功
		 * @param refId
		 *            资源id
		 */
		public void addstate(boolean flag, int refId);

		/**
		 * 获取书籍信息
		 * 
		 * @param layer
		 *            层
		 * @param resources
		 *            书籍信息列表
		 */
		public boolean getResource(String layer, List<Resource> resources);

		/**
		 * @param layer
		 *            层
		 * @param bookNames
		 *            书籍名数组
		 */
		public boolean getBookName(String layer, String[] bookNames);
	}

	/**
	 * An inner non-static class, so each Resource belongs to an enclosing StudyManagerDownload.
	 * The receiver fills one from each element of the "resources" array.
	 */
	public class Resource {

		int resId;
		String savePath;
		String grade;
		String teacher;
		String fileName;
		String bookName;
		String pubInfo;
		int status;

		public void setBookName(String bookName) {
			this.bookName = bookName;
		}

		public String getBookName() {
			return bookName;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}

		public int getResId() {
			return resId;
		}

		public void setSavePath(String savePath) {
			this.savePath = savePath;
		}

		public String getSavePath() {
			return savePath;
		}

		public void setGrade(String grade) {
			this.grade = grade;
		}

		public String getGrade() {
			return grade;
		}

		public void setTeacher(String teacher) {
			this.teacher = teacher;
		}

		public String getTeacher() {
			return teacher;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getPubInfo() {
			return pubInfo;
		}

		public void setPubInfo(String pubInfo) {
			this.pubInfo = pubInfo;
		}

		public int getStatus() {
			return status;
		}

	}

	/**
	 * 注销广播接收器
	 */
	public void unRegister() {
		// Both must be present. An unregister failure, such as a receiver already removed, is only
		// logged, and the field is then left set.
		if (SerReceiver != null && context != null) {
			try {
				context.unregisterReceiver(SerReceiver);
				// Cleared only after a successful unregister, which makes later calls no-ops.
				SerReceiver = null;
			} catch (Exception e) {
				Log.e("unRegister()", e.toString());
			}
		}
	}
}
