package com.calvovo.common;

import android.app.Activity;
import android.app.Application;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.calvovo.common.net.DownloadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The application: keeps the current activity, the number of open activities<br>
 * and objects that must live as long as the app.
 */
public class DSApplication extends Application {
	
	static DSApplication sInstance = null;
	
	/**
	 * GL maximum texture size, 0 where GL is not available.
	 */
	public int textureSize = 0;
	
	WeakReference<Activity> mCurrentActivity = null;
	int mActivityCount = 0;
	final ArrayList<Object> mProtected = new ArrayList<Object>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}
	
	/**
	 * The application instance, null before onCreate.
	 */
	public static DSApplication get() {
		return sInstance;
	}
	
	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = new WeakReference<Activity>(activity);
	}
	
	public void increase() {
		mActivityCount++;
	}
	
	public void decrease() {
		if (mActivityCount > 0) mActivityCount--;
		if (mActivityCount == 0) mCurrentActivity = null;
	}
	
	/**
	 * Ends all downloads and drops the objects kept by protectStatic.
	 */
	public void release() {
		DownloadManager.release();
		synchronized (mProtected) {
			mProtected.clear();
		}
	}
	
	/**
	 * Keeps the object referenced until release().
	 */
	public void protectStatic(Object object) {
		if (object == null) return;
		synchronized (mProtected) {
			if (!mProtected.contains(object)) mProtected.add(object);
		}
	}
	
	/**
	 * Reads the GL maximum texture size into textureSize through an offscreen GL ES 2 context.
	 */
	public void glesTest(Activity activity) {
		int size = 0;
		try {
			EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			if (display != null && display != EGL14.EGL_NO_DISPLAY
					&& EGL14.eglInitialize(display, version, 0, version, 1)) {
				int[] attribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0 && configs[0] != null) {
					EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
							new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
					EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
							new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
					if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
						int[] value = new int[1];
						GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
						size = value[0];
						EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					}
					EGL14.eglDestroySurface(display, surface);
					EGL14.eglDestroyContext(display, context);
				}
				EGL14.eglTerminate(display);
			}
		} catch (Throwable e) {
			// No GL on this host
			size = 0;
		}
		textureSize = size;
	}
}
