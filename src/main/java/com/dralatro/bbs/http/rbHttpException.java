/*
 * Checked exception that carries an integer code alongside the usual message and cause. The named
 * codes fall into three numbered ranges, and AbsHttpResponseHandler also stores raw HTTP statuses
 * here. getStatusString maps a code to a fixed user-facing text, falling back to a generic
 * default, and toString appends both the code and that text.
 */
package com.dralatro.bbs.http;

public class rbHttpException extends Exception {

	private static final long serialVersionUID = 475022994858770424L;

	// 网络错误
	public static final int UNKNOWN_ERROR = 1000;
	public static final int NETWORK_ERROR = 1001;
	public static final int CONNECT_ERROR = 1002;
	public static final int TIMEOUT_ERROR = 1003;
	public static final int UNKNOWNHOST_ERROR = 1004;
	public static final int RESPONSEDATA_ERROR = 1005;
	public static final int LOCALACCOUNT_ERROR = 1006;
	public static final int LOCALSTORAGE_ERROR = 1007;

	// 熔断错误
	public static final int FETAL_NONE = 6000;
	public static final int FETAL_SERVICE_OFF = 6001;
	public static final int FETAL_CLIENT_NOT_SUPPORT = 6002;
	public static final int FETAL_UNAUTH = 6003;
	public static final int FETAL_BLACKLIST = 6004;

	// 服务器错误
	public static final int ERROR_UNKNOWN = 7000;
	public static final int ERROR_SYSTEM = 7001;
	public static final int ERROR_DATABASE = 7002;
	public static final int ERROR_BUSY = 7003;
	public static final int ERROR_PARAM = 7004;
	public static final int ERROR_TOOFAST = 7005;
	public static final int ERROR_ALREADY_EXISTS = 7006;
	public static final int ERROR_NOT_FOUND = 7007;
	public static final int ERROR_BAD_REQUEST = 7008;
	public static final int ERROR_ACCESS = 7009;
	public static final int ERROR_NOT_PERMIT = 7010;
	public static final int ERROR_IO_ERROR = 7011;
	public static final int ERROR_LIMIT = 7012;
	public static final int ERROR_EMPTY_DATA = 7013;
	public static final int ERROR_NO_MONEY = 7014;
	public static final int ERROR_BAD_STATE = 7015;
	public static final int ERROR_BAD_CONTENT = 7016;
	public static final int ERROR_BAD_TOKEN = 7200;

	// error code
	private int statusCode = UNKNOWN_ERROR;

	public rbHttpException() {
		super();
	}

	public rbHttpException(String detailMessage) {
		super(detailMessage);
	}

	public rbHttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public rbHttpException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Codes are not checked against the constants; any int, such as HTTP status 404, is stored as
	 * given.
	 */
	public rbHttpException(int code) {
		this();
		this.statusCode = code;
	}

	public rbHttpException(int code, String detailMessage) {
		this(detailMessage);
		this.statusCode = code;
	}

	public rbHttpException(int code, Throwable throwable) {
		this(throwable);
		this.statusCode = code;
	}

	public rbHttpException(int code, String detailMessage, Throwable throwable) {
		this(detailMessage, throwable);
		this.statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The text depends only on the code, never on the detail message. Codes without a case keep
	 * the default text: UNKNOWN_ERROR, ERROR_NOT_FOUND (7007), ERROR_BAD_TOKEN (7200), the other
	 * unlisted ERROR_ codes and raw HTTP statuses.
	 */
	public String getStatusString() {

		String ret = "未知网络错误";
		getMessage();

		switch (statusCode) {
			case NETWORK_ERROR:
				ret = "网络不可用";
				break;
			case CONNECT_ERROR:
				ret = "无法连接到服务器";
				break;
			case TIMEOUT_ERROR:
				ret = "网络连接超时";
				break;
			case UNKNOWNHOST_ERROR:
				ret = "无法解析服务器";
				break;
			case RESPONSEDATA_ERROR:
				ret = "服务器数据错误";
				break;

			case ERROR_PARAM:
				ret = "参数错误";
				break;
			case ERROR_BAD_REQUEST:
				ret = "错误请求";
				break;
			case ERROR_SYSTEM:
				ret = "系统错误";
				break;
			case ERROR_DATABASE:
				ret = "数据库错误";
				break;
			case ERROR_EMPTY_DATA:
				ret = "空数据";
				break;
			case ERROR_BUSY:
				ret = "系统繁忙";
				break;
			case ERROR_NO_MONEY:
				ret = "资金不足";
				break;
			case LOCALACCOUNT_ERROR:
				ret = "账户信息错误";
				break;
			case LOCALSTORAGE_ERROR:
				ret = "存储器不可用或空间不足";
				break;
			case ERROR_TOOFAST:
				ret = "频繁调用";
				break;

			case FETAL_NONE:
				ret = "无条件禁止";
				break;
			case FETAL_SERVICE_OFF:
				ret = "服务器关闭";
				break;
			case FETAL_BLACKLIST:
				ret = "已被列入黑名单";
				break;
			case FETAL_CLIENT_NOT_SUPPORT:
				ret = "非法或不支持的客户端";
				break;
			case FETAL_UNAUTH:
				ret = "未授权的机型";
				break;
		}

		return ret;
	}

	/**
	 * Lets callers re-tag an exception after construction; getStatusString and toString read the
	 * current value.
	 */
	public void setStatusCode(final int code) {
		statusCode = code;
	}

	/**
	 * Example: new rbHttpException(404, "Not Found") prints the class name and message, then
	 * "statusCode=404: statusStr=" followed by the default text, since 404 has no case.
	 */
	public String toString() {
		return super.toString() + "\nstatusCode=" + statusCode + ": statusStr=" + getStatusString();
	}
}
