package com.dorbero.car4s.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * DialogUtil 显示一条提示信息
 */
public class DialogUtil {

	/**
	 * Shows the message with one OK button. With leave true, OK also finishes the activity that
	 * shows it, for the screens that go away after the message.
	 */
	public static void showDialog(final Context ctx, String message, boolean leave) {
		// Not cancelable, so only OK closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message).setCancelable(false);
		if (leave) {
			// ctx must be an Activity when leave is true.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((Activity) ctx).finish();
				}
			});
		} else {
			// A null listener just closes the dialog.
			builder.setPositiveButton("确定", null);
		}
		builder.create().show();
	}
}
