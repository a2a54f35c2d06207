/*
 * Gives one answer on every Android version for permission checks, permission requests and colour
 * lookups: below API 23 (M) a permission counts as granted and a request does nothing, and colours
 * fall back to the Resources call. checkPermission and requestPermissions work as a pair, and the
 * result reaches the activity's onRequestPermissionsResult under REQUEST_PERMISSIONS.
 */
package com.calvovo.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Calls that differ between Android versions.
 */
public class CompatibleUtils {
	
	/**
	 * Request code of requestPermissions, handled by the caller's onRequestPermissionsResult.
	 */
	public static final int REQUEST_PERMISSIONS = 0x0272AA00;
	
	public static final int PERMISSION_GRANTED = 0;
	public static final int PERMISSION_SHOW_RATIONALE = 1;
	public static final int PERMISSION_DENIED = 2;
	
	/**
	 * 0 when granted or not needed on this Android version,<br>
	 * 1 when a rationale should be shown, 2 otherwise.
	 */
	public static int checkPermission(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return PERMISSION_GRANTED;
		}
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return PERMISSION_GRANTED;
		}
		// The platform returns false here both before the first request and after the user chose
		// not to be asked again, so both cases end as PERMISSION_DENIED.
		if (activity.shouldShowRequestPermissionRationale(permission)) {
			return PERMISSION_SHOW_RATIONALE;
		}
		return PERMISSION_DENIED;
	}
	
	public static void requestPermissions(Activity activity, String permission) {
		// Below API 23 nothing is requested and no result callback arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(new String[] { permission }, REQUEST_PERMISSIONS);
		}
	}
	
	public static Drawable getDrawable(Context context, int resId) {
		return context.getDrawable(resId);
	}
	
	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int resId) {
		// Context.getColor exists from API 23 only, so older versions use the Resources call,
		// whose deprecation warning the annotation hides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(resId);
		}
		return context.getResources().getColor(resId);
	}
}
