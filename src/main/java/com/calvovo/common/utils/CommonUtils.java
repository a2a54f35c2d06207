package com.calvovo.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.calvovo.common.DSApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {
	
	/**
	 * Smallest screen width (dp) from which a device counts as a tablet.
	 */
	static final int TABLET_MIN_WIDTH_DP = 600;
	
	static String sUniqueId = null;
	
	/**
	 * Tablets follow the sensor (landscape allowed), phones stay in portrait.
	 */
	public static void setLandscapeSupport(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();
		if (config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * A toast in the middle of the screen.
	 */
	public static void centerToast(Context context, int resId, int duration) {
		centerToast(context, context.getString(resId), duration);
	}
	
	public static void centerToast(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * A stable id for this device, the same on every call and every start.
	 */
	public static synchronized String getUniqueId() {
		if (sUniqueId == null) {
			String androidId = null;
			DSApplication app = DSApplication.get();
			if (app != null) {
				androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			String source = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + "|"
					+ Build.BOARD + "|" + Build.HARDWARE + "|" + (androidId != null ? androidId : "");
			sUniqueId = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
		}
		return sUniqueId;
	}
	
	/**
	 * Pixels for the given dp.
	 */
	public static float dp(float value) {
		return value * density();
	}
	
	public static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}
	
	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Height of the status bar above the window's content, in pixels.
	 */
	public static int calculateIndicatorHeight(Window window) {
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		int height = frame.top;
		if (height <= 0) {
			Resources res = window.getContext().getResources();
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			height = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}
		return height;
	}
}
