/*
 * Shows an inflated layout as a popup centred on an activity's window and keeps it in one static
 * field, so a later static dismiss() can close it without the caller holding the window.
 */
package com.dralatro.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dralatro.tutor.phone.R;

/**
 * One-time hint about the draft pad, kept here until dismiss().
 */
public class PopWindowDraft {
	private static PopupWindow sWindow;

	/**
	 * Each call builds and shows a new window and overwrites the static reference, so dismiss()
	 * reaches only the most recently shown one.
	 */
	public static void showSortDisWindow(PopupWindow pw, Activity activity) {
		View view = LayoutInflater.from(activity).inflate(R.layout.popwindow_draft, null);
		sWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public static void dismiss() {
		if (sWindow != null) {
			sWindow.dismiss();
			// Clearing the field makes a second dismiss() do nothing.
			sWindow = null;
		}
	}
}
