/*
 * Holds string constants and no logic. The first groups are user-facing Chinese texts for update
 * prompts, download progress, download and network errors, notices and dialog buttons. The last
 * group holds the key names read when parsing the version-info JSON.
 */
package com.dralatro.updatechecker;

public class Constants {

	// 提示文本
	public final static String NO_APP_NAME = "未知文件";
	public final static String NO_NEW_VERSION = "没有发现新版本";
	public final static String FIND_NEW_VERSION = "发现新版本,建议您及时更新!";
	public final static String DOWNLOAD_ING = "新版本下载中，稍后哦~";
	/**
	 * A format pattern: %1$d takes the first argument as an integer and %% prints a literal
	 * percent sign, so formatting with 42 gives "正在下载:42%".
	 */
	public final static String DOWNLOAD_PROGRESS = "正在下载:%1$d%%";
	public final static String DOWNLOAD_SUCCESS = "下载完成，点击安装!";
	public final static String DOWNLOAD_ERROR = "网络连接失败!";
	public final static String DOWNLOAD_ERROR_UNKNOW = "下载异常!";
	public final static String DOWNLOAD_SOCKET_TIMEOUT = "网络连接不稳定!";

	public final static String DOWNLOAD_ERROR_CONTENT = "下载失败，请连接网络后重试!";
	public final static String DOWNLOAD_ERROR_UNKNOW_CONTENT = "若多次下载异常，请清除数据后，重新下载!";
	public final static String DOWNLOAD_SOCKET_TIMEOUT_CONTENT = "网络连接超时，请重试!";

	/**
	 * Offers to resume an unfinished download.
	 */
	public final static String DOWNLOAD_CONTINUE = "发现未完成下载，是否继续下载!"; // 断点续传

	public final static String CALBACK_NOTICE_NET_ERR_UNKNOW = "未知错误";
	public final static String CALBACK_NOTICE_NET_SOCKET = "网络连接不稳定";
	public final static String CALBACK_NOTICE_NET_SOCKETTIMEOUT = "网络连接超时";

	public final static String CALBACK_NOTICE_NO_NET = "没有网络";

	public final static String BUTTON_FLAG_UPDATE = "现在更新";
	public final static String BUTTON_FLAG_LATER = "以后再说";
	public final static String BUTTON_FLAG_NO = "忽略该版本";
	public final static String BUTTON_FLAG_OK = "确定";
	public final static String BUTTON_FLAG_INSTALL = "安装";

	public final static String CHECKER_TITLE = "新版本升级";

	// json解析中的键
	public final static String APK_VERSION_NAME = "ver";
	/**
	 * Keys are case-sensitive JSON names and must match the server's field names exactly.
	 */
	public final static String APK_UPDATE_NAME = "apkname";
	public final static String APK_DOWNLOAD_URL = "url";
	public final static String APK_UPDATE_CONTENT = "update_info";
	public final static String APK_VERSION_CODE = "versioncode";
	public final static String APK_FORCE_UPDATE = "force_update";
	public final static String APK_POP_INSTALLPROPERTY = "popinstall";

	/**
	 * Kept as a String, so it matches the force_update value only when that value is text.
	 */
	public final static String FORCE_UPDATE_YES = "1";

}
