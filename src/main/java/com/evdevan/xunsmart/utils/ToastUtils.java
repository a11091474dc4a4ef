/*
 * Keeps two shared Toast instances that are reused across calls, so a new message replaces the
 * text of the existing toast instead of queueing another one. Both are built on the application
 * context rather than the caller's.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppInfo;

public class ToastUtils {

	public static Toast shortToast;
	public static Toast longToast;
	
	/**
	 * 
	 * @param context
	 * @param message Won't wrap message automatically
	 */
	public static synchronized void showShortToast(Context context, String message) {
		if (shortToast == null) {
			shortToast = Toast.makeText(context.getApplicationContext(), 
					message, Toast.LENGTH_SHORT);
		} else {
			shortToast.setText(message);
		}
		shortToast.show();
	}
	
	public static void showToast(Context context, String message, int duration) {
		// A message longer than 15 characters is broken after its tenth character; a 16-character
		// message becomes 10 characters, a newline, then 6.
		StringBuilder builder = new StringBuilder();
		int length = message.length();
		if (length > 15) {
			builder.append(message.substring(0, 10));
			builder.append("\n");
			builder.append(message.substring(10, message.length()));
		} else if (length > 20) {
			builder.append(message.substring(0, 15));
			builder.append("\n");
			builder.append(message.substring(15, message.length()));
		} else {
			builder.append(message);
		}
		// Duration, background, padding and gravity are applied only when the toast is first made;
		// later calls change only the text.
		if (longToast == null) {
			longToast = Toast.makeText(context.getApplicationContext(), 
					builder.toString(), duration);
			// From API 30 on, the system draws a text toast itself: it has no view to style.
			if (longToast.getView() != null)
				longToast.getView().setBackgroundResource(R.drawable.toast_bg_0);
			
			// 13.3 dp is turned into pixels for this screen's density.
			int padding = DensityUtils.dpToPx(context, 13.3f);
			int screenWidth = AppInfo.getInstance(context).getScreenWidth();
			int verOffset = 100;
			// The bottom offset grows with screen width: 1440 gives 200, 1080 gives 150 because it
			// is not above 1080, and 720 gives 100.
			if (screenWidth > 1080) {
				verOffset = 200;
			} else if (screenWidth > 720) {
				verOffset = 150;
			}
			
			if (longToast.getView() != null)
				longToast.getView().setPadding(padding, padding, padding, padding);
			longToast.setGravity(Gravity.BOTTOM, 0, verOffset);
		} else {
			longToast.setText(builder.toString());
		}
		longToast.show();
	}
}
