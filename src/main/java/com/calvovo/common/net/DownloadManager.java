package com.calvovo.common.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Downloads files on background threads shared by every download group.<br>
 * 
 * A group queues its items and tells its handler with the item as obj when an
 * item is done, has failed, met a disconnected network or ran out of memory.
 * Groups with a higher priority are served first.
 */
public class DownloadManager {
	
	/** The file is there (and decoded when asked). */
	public static final int DOWNLOAD_DONE = 0x01FE9F00;
	
	/** The network is disconnected. */
	public static final int DOWNLOAD_DISCONNECTED = 0x01FE9F0D;
	
	/** Not enough memory to decode the file. */
	public static final int DOWNLOAD_OUT_OF_MEMORY = 0x01FE9F0E;
	
	/** The download or the decode failed. */
	public static final int DOWNLOAD_FAILED = 0x01FE9F0F;
	
	/** Number of download threads */
	static final int THREAD_COUNT = 2;
	
	/** Option used by loadImage(boolean) */
	static final int DEFAULT_IMAGE_OPTION = MediaUtils.SCALE_TO_WIDTH;
	
	static final String CHARSET = "UTF-8";
	
	/** Guards every group, queue and item state. */
	static final Object sLock = new Object();
	
	/** Live groups */
	static final ArrayList<DownloadGroup> sGroups = new ArrayList<DownloadGroup>();
	
	/** Threads of the current generation */
	static final ArrayList<Thread> sThreads = new ArrayList<Thread>();
	
	/** Raised by release(); threads of an older generation end. */
	static int sGeneration = 0;
	
	
	/**
	 * Creates a download group that reports to the handler.
	 * 
	 * @param handler
	 * @return
	 */
	public static DownloadGroup newGroup(Handler handler) {
		DownloadGroup group = new DownloadGroup(handler);
		synchronized (sLock) {
			sGroups.add(group);
			if (sThreads.isEmpty()) {
				final int generation = sGeneration;
				for (int i = 0; i < THREAD_COUNT; i++) {
					Thread thread = new Thread("DownloadManager-" + i) {
						@Override
						public void run() {
							work(generation);
						}
					};
					thread.setDaemon(true);
					sThreads.add(thread);
					thread.start();
				}
			}
		}
		return group;
	}
	
	/**
	 * Stops every download and drops every group.
	 */
	public static void release() {
		synchronized (sLock) {
			for (DownloadGroup group : new ArrayList<DownloadGroup>(sGroups)) {
				group.release();
			}
			sGroups.clear();
			sGeneration++;
			for (Thread thread : sThreads) {
				thread.interrupt();
			}
			sThreads.clear();
			sLock.notifyAll();
		}
	}
	
	
	/**
	 * Loop of one download thread.
	 */
	static void work(int generation) {
		while (true) {
			DownloadItem item;
			synchronized (sLock) {
				while ((item = nextItem()) == null) {
					if (generation != sGeneration) return;
					try {
						sLock.wait();
					} catch (InterruptedException e) {
						if (generation != sGeneration) return;
					}
				}
				if (generation != sGeneration) return;
			}
			process(item);
		}
	}
	
	/**
	 * Takes the first queued item of the highest priority group that is not suspended.
	 */
	static DownloadItem nextItem() {
		DownloadGroup best = null;
		for (DownloadGroup group : sGroups) {
			if (group.isSuspended || group.mQueue.isEmpty()) continue;
			if (best == null || group.mPriority > best.mPriority) best = group;
		}
		return (best != null) ? best.mQueue.removeFirst() : null;
	}
	
	/**
	 * Downloads the item when its file is missing, decodes it when asked, and tells the group.
	 */
	static void process(DownloadItem item) {
		int result = DOWNLOAD_DONE;
		File file = new File(item.path);
		boolean exists = file.exists() && (item.fileSize <= 0 || file.length() == item.fileSize);
		if (!exists) {
			if (item.url == null) {
				result = DOWNLOAD_FAILED;
			} else if (!NetworkConnection.downloadFile(item.url, null, CHARSET, item.path)) {
				result = (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED)
						? DOWNLOAD_DISCONNECTED : DOWNLOAD_FAILED;
			}
		}
		
		Bitmap image = null;
		if (result == DOWNLOAD_DONE) {
			if (item.fileSize <= 0) item.fileSize = (int)file.length();
			if (item.isDecode) {
				image = MediaUtils.loadBitmapFromFile(item.path, item.width, item.height, item.option);
				if (image == null) {
					int error = MediaUtils.getLastErrorCode();
					result = (error == MediaUtils.ERROR_OUT_OF_MEMORY) ? DOWNLOAD_OUT_OF_MEMORY : DOWNLOAD_FAILED;
					// a broken download is fetched again on retry
					if (error == MediaUtils.ERROR_DECODE_FAILED && item.url != null) file.delete();
				}
			}
		}
		
		DownloadGroup group = item.group;
		synchronized (sLock) {
			if (item.isRemoved) return;
			item.image = image;
			item.isFinished = true;
			group.mRemain--;
			if (group.mHandler != null) {
				group.mHandler.obtainMessage(result, item).sendToTarget();
			}
		}
	}
	
	
	/**
	 * A set of downloads reporting to one handler.
	 */
	public static class DownloadGroup {
		
		Handler mHandler;
		
		int mPriority = 0;
		
		boolean isSuspended = false;
		
		/** Items waiting for a thread */
		final LinkedList<DownloadItem> mQueue = new LinkedList<DownloadItem>();
		
		/** Items added and not removed */
		final ArrayList<DownloadItem> mItems = new ArrayList<DownloadItem>();
		
		/** Items still to do */
		int mRemain = 0;
		
		
		DownloadGroup(Handler handler) {
			mHandler = handler;
		}
		
		/**
		 * Adds a download of url to path.
		 * 
		 * @param url the file's url; null reads path as it is
		 * @param path
		 * @return
		 */
		public DownloadItem addItem(String url, String path) {
			return addItem(url, path, null);
		}
		
		/**
		 * Adds a download of url to path, carrying an object for the handler.<br>
		 * Called on a looper thread, the item is queued when the current message ends,
		 * so that loadImage can still be called on it.
		 * 
		 * @param url the file's url; null reads path as it is
		 * @param path
		 * @param object
		 * @return
		 */
		public DownloadItem addItem(String url, String path, Object object) {
			final DownloadItem item = new DownloadItem(this, url, path, object);
			synchronized (sLock) {
				mItems.add(item);
				mRemain++;
			}
			Looper looper = Looper.myLooper();
			if (looper == null) {
				item.enqueue();
			} else {
				new Handler(looper).post(new Runnable() {
					@Override
					public void run() {
						item.enqueue();
					}
				});
			}
			return item;
		}
		
		/**
		 * Removes the item; its download result is dropped.
		 * 
		 * @param item
		 */
		public void removeItem(DownloadItem item) {
			if (item == null) return;
			synchronized (sLock) {
				if (item.group != this || item.isRemoved) return;
				item.isRemoved = true;
				mQueue.remove(item);
				mItems.remove(item);
				if (!item.isFinished) mRemain--;
			}
		}
		
		/**
		 * Removes every item.
		 */
		public void removeAllItems() {
			synchronized (sLock) {
				for (DownloadItem item : mItems) {
					item.isRemoved = true;
				}
				mItems.clear();
				mQueue.clear();
				mRemain = 0;
			}
		}
		
		/**
		 * Removes every item and leaves the manager; no message follows.
		 */
		public void release() {
			synchronized (sLock) {
				removeAllItems();
				mHandler = null;
				sGroups.remove(this);
			}
		}
		
		/**
		 * Starts no more downloads of this group until resumed.
		 */
		public void suspendDownload() {
			synchronized (sLock) {
				isSuspended = true;
			}
		}
		
		/**
		 * Lets the downloads of this group go on.
		 */
		public void resumeDownload() {
			synchronized (sLock) {
				isSuspended = false;
				sLock.notifyAll();
			}
		}
		
		/**
		 * Higher priority groups are served first.
		 * 
		 * @param priority
		 */
		public void setPriority(int priority) {
			synchronized (sLock) {
				mPriority = priority;
			}
		}
		
		/**
		 * @return items added and not removed
		 */
		public int getTotalCount() {
			synchronized (sLock) {
				return mItems.size();
			}
		}
		
		/**
		 * @return items still to download
		 */
		public int getDownloadCount() {
			synchronized (sLock) {
				return mRemain;
			}
		}
	}
	
	
	/**
	 * One file of a download group.
	 */
	public static class DownloadItem {
		
		/** The decoded image, when loadImage was called */
		public Bitmap image = null;
		
		/** Size of the file in bytes; when set, a file of another size is downloaded again. */
		public int fileSize = 0;
		
		final String url;
		
		final String path;
		
		final Object mObject;
		
		DownloadGroup group;
		
		boolean isDecode = false;
		int width = 0;
		int height = 0;
		int option = DEFAULT_IMAGE_OPTION;
		
		boolean isFirst = false;
		boolean isQueued = false;
		boolean isFinished = false;
		boolean isRemoved = false;
		boolean isRetried = false;
		
		
		DownloadItem(DownloadGroup group, String url, String path, Object object) {
			this.group = group;
			this.url = url;
			this.path = path;
			mObject = object;
		}
		
		/**
		 * @return the object given to addItem
		 */
		public Object getObject() {
			return mObject;
		}
		
		/**
		 * Decodes the file at its own size into image before the done message.
		 * 
		 * @param isFirst true moves the item to the head of its group's queue
		 */
		public void loadImage(boolean isFirst) {
			loadImage(0, 0, DEFAULT_IMAGE_OPTION, isFirst);
		}
		
		/**
		 * Decodes the file into image (MediaUtils.loadBitmapFromFile) before the done message.
		 * 
		 * @param width
		 * @param height
		 * @param option
		 * @param isFirst true moves the item to the head of its group's queue
		 */
		public void loadImage(int width, int height, int option, boolean isFirst) {
			synchronized (sLock) {
				this.width = width;
				this.height = height;
				this.option = option;
				isDecode = true;
				this.isFirst = isFirst;
				if (isFirst && group.mQueue.remove(this)) {
					group.mQueue.addFirst(this);
				}
			}
		}
		
		/**
		 * @return whether retryDownload was called
		 */
		public boolean isRetried() {
			return isRetried;
		}
		
		/**
		 * Queues the finished item once more.
		 */
		public void retryDownload() {
			synchronized (sLock) {
				isRetried = true;
				if (isRemoved || !isFinished) return;
				isFinished = false;
				isQueued = false;
				image = null;
				group.mRemain++;
			}
			enqueue();
		}
		
		/**
		 * Puts the item in its group's queue once.
		 */
		void enqueue() {
			synchronized (sLock) {
				if (isRemoved || isQueued) return;
				isQueued = true;
				if (isFirst) {
					group.mQueue.addFirst(this);
				} else {
					group.mQueue.addLast(this);
				}
				sLock.notifyAll();
			}
		}
	}
}
