/*
 * Builds the AlertDialog in the constructor and keeps it only so dismiss() can close it. Every
 * listener forwards to the one callback, and a cancel such as back is reported the same way as the
 * cancel button, so the callback never has to tell the two apart.
 */
package com.dralatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog that shows itself when constructed. A button press or back calls the callback
 * with the pressed button and closes the dialog.
 */
public class DialogBox {
	public enum DlgButton {
		DLG_OK_BTN, DLG_OK_CANCEL_BTN, DLG_CANCEL_BTN
	}

	public interface ButtonCallback {
		void callback(DlgButton btn);
	}

	private AlertDialog mDialog;

	public DialogBox(Context context, String title, String message, DlgButton buttons, final ButtonCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.callback(DlgButton.DLG_OK_BTN);
			}
		});
		// Only DLG_OK_CANCEL_BTN adds a second button. Any other value, DLG_CANCEL_BTN included,
		// leaves just the OK button.
		if (buttons == DlgButton.DLG_OK_CANCEL_BTN) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.callback(DlgButton.DLG_CANCEL_BTN);
				}
			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.callback(DlgButton.DLG_CANCEL_BTN);
			}
		});
		// show() both creates and displays the dialog, so the box is already on screen when the
		// constructor returns.
		mDialog = builder.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
