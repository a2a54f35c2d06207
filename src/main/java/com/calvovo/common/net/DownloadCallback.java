package com.calvovo.common.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * Handler callback that puts a downloaded image into the ImageView given as the item's object.<br>
 * 
 * A failed item leaves its group.
 */
public class DownloadCallback implements Handler.Callback {
	
	/** The screen of the image views */
	final Activity mActivity;
	
	/** The group of the items (reference) */
	DownloadManager.DownloadGroup mDownloadGroup = null;
	
	
	public DownloadCallback(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * @param group the group reporting to this callback's handler
	 */
	public void setDownloadGroup(DownloadManager.DownloadGroup group) {
		mDownloadGroup = group;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (!(msg.obj instanceof DownloadManager.DownloadItem)) return false;
		DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)msg.obj;
		switch (msg.what) {
		case DownloadManager.DOWNLOAD_DONE:
			// a closing screen takes no more images
			if (mActivity.isFinishing()) break;
			if (item.getObject() instanceof ImageView && item.image != null) {
				((ImageView)item.getObject()).setImageBitmap(item.image);
			}
			break;
			
		case DownloadManager.DOWNLOAD_FAILED:
			if (mDownloadGroup != null) {
				mDownloadGroup.removeItem(item);
			}
			break;
		}
		return false;
	}
}
