/*
 * Turns an error object, typically a Volley error, into one of four fixed user-facing messages.
 * The checks run in order: timeout first, then server or auth failures, then network or
 * no-connection failures, with the generic message for anything else.
 */
package com.android.volley.neitapi;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

public class VolleyErrorHelper {
	
	public static String TimoutError = "连接超时";
	public static String NoInternet = "网络连接失败";
	public static String ServerProblem = "服务器连接出错";
	public static String Generic_error = "未知错误";

	/**
	 * A null or unrecognised error matches no instanceof test and gets Generic_error; an
	 * AuthFailureError is reported with the server message.
	 */
	public static String getMessage(Object error, Context context) {
		 if (error instanceof TimeoutError) {
			return  TimoutError;
		}else if (isServerProbllem(error)) {
			return handleServerError(error, context);
		}else if (isNetworkProblem(error)) {
			return NoInternet;
		}
		return Generic_error;
	}
	private static boolean isNetworkProblem(Object error) {
		return (error instanceof NetworkError) || (error instanceof NoConnectionError);
	}
	private static boolean isServerProbllem(Object error) {
		return (error instanceof ServerError) || (error instanceof AuthFailureError);
	}
	private static String handleServerError(Object err, Context cntext) {
		return ServerProblem;

	}
}
