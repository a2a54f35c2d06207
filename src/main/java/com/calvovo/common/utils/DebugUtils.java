package com.calvovo.common.utils;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.calvovo.dss.BuildConfig;

import java.io.File;

/**
 * Debug switches. All of them are off in a release build.
 */
public class DebugUtils {
	
	public static final boolean isDebugMode = BuildConfig.DEBUG;
	
	public static final boolean isSuperUser = false;
	
	/**
	 * True when a flag file of this name is at the external storage root; honoured only in debug mode.
	 */
	public static boolean checkExternalSetting(String name) {
		if (!isDebugMode || name == null) {
			return false;
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		return file.exists();
	}
	
	/**
	 * In debug mode a long press on the view shows the build information and the given text.
	 */
	public static void setDeveloperConsole(final View view, final String extra) {
		if (!isDebugMode || view == null) {
			return;
		}
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String message = BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME
						+ " (" + BuildConfig.VERSION_CODE + ")\n" + CommonUtils.getUniqueId()
						+ (extra != null ? "\n" + extra : "");
				new AlertDialog.Builder(v.getContext()).setMessage(message).show();
				return true;
			}
		});
	}
}
