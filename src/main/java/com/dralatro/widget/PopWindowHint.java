package com.dralatro.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dralatro.tutor.phone.R;

/**
 * One-time hint about the text view. The window is kept here, so a caller that holds none can
 * dismiss it later; a tap on its text goes to the caller's listener.
 */
public class PopWindowHint {
	private static PopupWindow sWindow;

	public static void showSortDisWindow(PopupWindow pw, Activity activity, View.OnClickListener listener) {
		View view = LayoutInflater.from(activity).inflate(R.layout.popwindow_hint, null);
		view.findViewById(R.id.pop_hint_txt).setOnClickListener(listener);
		sWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public static void dismiss() {
		if (sWindow != null) {
			sWindow.dismiss();
			sWindow = null;
		}
	}
}
