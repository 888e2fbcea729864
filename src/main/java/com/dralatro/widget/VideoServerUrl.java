/*
 * Builds request URLs for lesson videos. A resource id is joined with fixed tokens, hashed with
 * MD5 into 32 lowercase hex characters, and placed after the server's vCode parameter. The public
 * methods cover plain point videos and numbered exercise videos, each with a play form and a
 * download form. The download form adds the encryption flag before the shared suffix. That suffix,
 * DOWNLOAD_URL_END, is computed once when the class loads and is appended to every URL. An empty
 * id, or an exercise number outside 0 to 2, yields null.
 */
package com.dralatro.widget;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dralatro.tutor.phone.App;
import com.dralatro.tutor.phone.Utility;

import java.net.URLEncoder;
import java.security.MessageDigest;

public class VideoServerUrl {

	private final static String TAG = VideoServerUrl.class.getSimpleName();
	
	public static final String MICRO_VIDEO_DOWNLOAD_SERVER = "http://wkt.video-server.example/MacAPI/vikotom.php?vCode=";//微课堂下载地址
	public static final String MICRO_VIDEO_PLAY_SERVER = "http://wkt.video-server.example/MacAPI/vikotom.php?vCode=";//微课堂在线播放地址
	public static final String VIDEO_DOWNLOAD_APPEND = "&isEncrypt=1";
	/**
	 * Runs during class initialization, so App.getInstance() must already work the first time this
	 * class is touched; if it fails, the suffix stays an empty string.
	 */
	public static final String DOWNLOAD_URL_END = getDownloadUrlEnd();
	public static final String MD5_APPEND = "vendor";
	public static final String SEPARATOR_UL = "_";
	public static final String MD5_TYPE_INDEX = "typeindex";
	
	public static final int RESTYPE_KP_VIDEO = 1;//知识点讲解视频
	public static final int RESTYPE_KP_EXERCISE_VIDEO = 2;//知识点典型例题视频

	/**
	 * 获得微课堂知识点视频在线播放步骤：
	 * 1、串连 id+md5_type_index+restype_kp_video+md5_append，再对其进行md5加密；
	 * 2、将md5加密后的串连+DOWNLOAD_URL_END，再加上微课堂在线服务器接口地址MICRO_VIDEO_PLAY_SERVER
	 * 3、其中，DOWNLOAD_URL_END根据情况而定，如果是离线下载，则url后面需要加上VIDEO_DOWNLOAD_APPEND，
	 * 但是用于在线播放，则无需加VIDEO_DOWNLOAD_APPEND
	 * @param id
	 * @return
	 */
	public static String getMicroVideoUrlForRequest(String id){
		String url = null;
		if(!TextUtils.isEmpty(id)){
			// combine with an empty separator is plain concatenation, so this gives prefix + hash
			// + suffix, without the encryption flag.
			url = combine(MICRO_VIDEO_PLAY_SERVER, md5(getPointVideoPath(id)), "")+DOWNLOAD_URL_END;
		}
		return url;
	}
	
	/**
	 * 获得后续服务器端支持的知识点讲解完整下载地址
	 * @param id
	 * @return
	 */
	public static String getMcVideoCompleteDownloadUrl(String id){
		String url = null;
		if(TextUtils.isEmpty(id)){
			Log.e(TAG, "-getMcCompleteDownloadUrl-------guid参数为空");
		}else {
			// The hash already carries the encryption flag, so the result is prefix + hash + flag
			// + suffix; the prefix literal has the same text as MICRO_VIDEO_DOWNLOAD_SERVER.
			String downloadurl = getPointVideoDownloadUrl(id) + DOWNLOAD_URL_END;
			url = "http://wkt.video-server.example/MacAPI/vikotom.php?vCode=" + downloadurl;
		}
		return url;
	}
	
	/**
	 * 获取微课典型例题视频在线播放地址
	 */
	public static String getMicroExeVideoUrlForRequest(String id,int num){
		String url = null;
		// Only exercise numbers 0, 1 and 2 pass; others return null here without logging, unlike
		// the download variant.
		if(!TextUtils.isEmpty(id) && num>=0 && num<=2){
			url = combine(MICRO_VIDEO_PLAY_SERVER, md5(getPointExerciseVideoPath(id,num)), "")+DOWNLOAD_URL_END;
		}
		return url;
	}
	
	/**
	 * 获取微课典型例题视频离线下载地址
	 * @param id
	 * @return
	 */
	public static String getMcExerciseCompleteDownloadUrl(String id,int num){
		String url = null;
		if(TextUtils.isEmpty(id)){
			Log.e(TAG, "-getMcExerciseCompleteDownloadUrl-------guid参数为空");
		}else if(num < 0 || num > 2){
			Log.e(TAG, "微课堂知识点例题只有3道，请传入正确(0,1,2)的例题号");
		}else {
			String downloadurl = getPointExerciseVideoDownloadUrl(id, num) + DOWNLOAD_URL_END;
			url = "http://wkt.video-server.example/MacAPI/vikotom.php?vCode=" + downloadurl;
		}
		return url;
	}

	/**
	 * 知识点视频：(id+md5_type_index+restype_kp_video+md5_append)生成md5再+VIDEO_DOWNLOAD_APPEND
	 * @param id
	 * @return
	 */
	private static String getPointVideoDownloadUrl(String id){
		String url = null;
		if(!TextUtils.isEmpty(id)){
			url = md5(getPointVideoPath(id)) + VIDEO_DOWNLOAD_APPEND;
		}
		return url;
	}
	
	/**
	 * 知识点典型例题视频
	 */
	private static String getPointExerciseVideoDownloadUrl(String id, int num) {
		String url = null;
		if(!TextUtils.isEmpty(id)){
			if(num >= 0 && num <= 2)
			url = md5(getPointExerciseVideoPath(id,num)) + VIDEO_DOWNLOAD_APPEND;
			else{
				Log.e(TAG, "微课堂知识点例题只有3道，请传入正确(0,1,2)的例题号");
			}
		}
		return url;
	}
	
	/**
	 * 串连知识点视频：id+md5_type_index+restype_kp_video+md5_append
	 * @param id
	 * @return
	 */
	private static String getPointVideoPath(String id){
		StringBuffer sb = new StringBuffer();
		// For id "abc" this yields "abc_typeindex_1_vendor", which is the string that gets hashed.
		sb.append(id).append(SEPARATOR_UL);
		sb.append(MD5_TYPE_INDEX).append(SEPARATOR_UL);
		sb.append(RESTYPE_KP_VIDEO).append(SEPARATOR_UL);
		sb.append(MD5_APPEND);
		return sb.toString();
	}
	
	/**
	 * 串连知识点典型例题视频：id+md5_type_index+restype_kp_exercise_video+i+md5_append
	 * @param id
	 * @return
	 */
	private static String getPointExerciseVideoPath(String id,int num){
		StringBuffer sb = new StringBuffer();
		sb.append(id).append(SEPARATOR_UL);
		sb.append(MD5_TYPE_INDEX).append(SEPARATOR_UL);
		sb.append(RESTYPE_KP_EXERCISE_VIDEO).append(SEPARATOR_UL);
		// Shifted to one-based, so num 0 with id "abc" gives "abc_typeindex_2_1_vendor".
		sb.append(num + 1).append(SEPARATOR_UL);
		sb.append(MD5_APPEND);
		return sb.toString();
	}
	
	/**
	 * 对输入字符串进行md5加密
	 * @param code
	 * @return
	 */
	private static String md5(String code){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			md.reset(); 
			// getBytes() uses the platform default charset, so ids with non-ASCII characters hash
			// according to that charset.
			md.update(code.getBytes());
			byte bt[] = md.digest();  
			StringBuffer buffer = new StringBuffer();
			String temp;
			for (byte nextByte : bt) {
				/*
				 * 整数转成十六进制表示（负数8位）。以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式。
				 * 里面的0xff其实就是255，与之相与只保留低8位，把-128~127的byte转成0~255。
				 */
				temp = Integer.toHexString(0xff & nextByte);
				// 上面的操作可能会产生0-15的值，这样转成的16进制就只有1位，需要补0.
				if(temp.length() == 1){
					temp = "0" + temp;
				}
				buffer.append(temp);
			}
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned when any digest step throws; the exception is printed and not rethrown.
		return null;
	}
	
	
	/**
	 * 将两个字符串用指定字符串连接
	 * @param path
	 * @param radical
	 * @param separator
	 * @return
	 */
	private static String combine(String path, String radical, String separator){
		// With a separator, exactly one copy is kept at the join: combine("a/", "/b", "/") strips
		// both slashes and returns "a/b". Null parts count as empty.
		if(separator != null && !separator.isEmpty()){
			if(path == null){
				path = "";
			}
			if(radical == null){
				radical = "";
			}
			StringBuilder sb = new StringBuilder();
			if(path.endsWith(separator)){
				sb.append(path.substring(0, path.length() - separator.length()));
			}else{
				sb.append(path);
			}
			sb.append(separator);
			if(radical.startsWith(separator)){
				sb.append(radical.substring(separator.length()));
			}else{
				sb.append(radical);
			}
			return sb.toString();
		}else{
			// Without a separator the parts are joined as they are, and a null path just returns
			// radical.
			if(path == null){
				return radical;
			}else{
				return path.concat(radical);
			}
		}
	}
	
	private static String getDownloadUrlEnd() {

		String url = "";
		try {
			PackageManager pm = App.getInstance().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(App.getInstance()
					.getPackageName(), 0);
			int versioncode = pi.versionCode;

			String deviceModule = Utility.getFullMachineModule();

			try {
				// URL-encoding keeps spaces or symbols in the model name from breaking the query;
				// if encoding fails, the raw value is used.
				deviceModule = URLEncoder.encode(deviceModule, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Produces "&version=<code>&device=<model>&pkg=<package>", which comes after the hash,
			// or after the hash and flag, in every URL.
			url = String.format("&version=%s&device=%s&pkg=%s", versioncode,
					deviceModule, App.getInstance().getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}
}
