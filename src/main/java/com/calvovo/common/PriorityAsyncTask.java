package com.calvovo.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An AsyncTask whose waiting tasks run in priority order.<br>
 * A higher priority runs first; tasks of equal priority run in the order they were executed.<br>
 * onPreExecute runs on the calling thread, onPostExecute on the main thread.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {
	
	public static final int DEFAULT_PRIORITY = 0;
	
	static final int THREAD_COUNT = 3;
	
	static final AtomicLong sSequence = new AtomicLong();
	
	static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT,
			30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				final AtomicInteger count = new AtomicInteger();
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "PriorityAsyncTask #" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});
	
	static {
		EXECUTOR.allowCoreThreadTimeOut(true);
	}
	
	final int mPriority;
	
	public PriorityAsyncTask() {
		this(DEFAULT_PRIORITY);
	}
	
	public PriorityAsyncTask(int priority) {
		mPriority = priority;
	}
	
	protected abstract Result doInBackground(Params... params);
	
	protected void onPreExecute() {
	}
	
	protected void onPostExecute(Result result) {
	}
	
	@SafeVarargs
	public final PriorityAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		EXECUTOR.execute(new Job(mPriority, sSequence.getAndIncrement()) {
			@Override
			public void run() {
				try {
					final Result result = doInBackground(params);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				} catch (final RuntimeException e) {
					// Like AsyncTask, a failure in the background ends up on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							throw new RuntimeException("An error occurred while executing doInBackground()", e);
						}
					});
				}
			}
		});
		return this;
	}
	
	/**
	 * A queued task, ordered by priority (high first), then by sequence (old first).
	 */
	static abstract class Job implements Runnable, Comparable<Job> {
		final int priority;
		final long sequence;
		
		Job(int priority, long sequence) {
			this.priority = priority;
			this.sequence = sequence;
		}
		
		@Override
		public int compareTo(Job other) {
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return Long.compare(sequence, other.sequence);
		}
	}
}
