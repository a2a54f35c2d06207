/*
 * Checks shared utility rules under Robolectric: date formatting and lenient integer parsing, the
 * three permission states and the request code, the size of a shared image with text bands, the
 * error code left by an undecodable file, and the priority order of PriorityAsyncTask. The
 * permission test depends on its call order: the rationale flag is set before the grant, so each
 * step moves the check to the next result. The priority test first blocks every worker thread so
 * that the two recorded tasks have to wait in the queue and be picked by priority.
 */
package com.calvovo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
	
	@Test
	public void datesAndNumbers() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero based, hence the MARCH constant; the milliseconds keep their
		// current value, which neither expected string shows.
		cal.set(2024, Calendar.MARCH, 5, 14, 7, 0);
		assertEquals("2024.03.05", ConvertUtils.millisToDateString(cal.getTimeInMillis(), 0x01FFBA20));
		// The two format codes differ only in the last digit, and only the second one is expected
		// to add the hours and minutes.
		assertEquals("2024.03.05 14:07", ConvertUtils.millisToDateString(cal.getTimeInMillis(), 0x01FFBA21));
		
		assertEquals(120, ConvertUtils.toInteger("120"));
		// A trailing unit makes the whole string count as unparsable, so the result is 0 and not
		// the leading 120.
		assertEquals(0, ConvertUtils.toInteger("120px"));
		assertEquals(0, ConvertUtils.toInteger(""));
		// Null, empty and invalid input all give 0, so a caller cannot tell them apart from a real
		// "0".
		assertEquals(0, ConvertUtils.toInteger(null));
	}
	
	@Test
	public void permissionPolicy() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		// With no grant and no rationale flag the check returns 2; the later steps expect 1 with
		// the rationale flag and 0 once granted.
		assertEquals(2, CompatibleUtils.checkPermission(activity, permission));
		CompatibleUtils.requestPermissions(activity, permission);
		assertEquals(0x0272AA00, shadowOf(activity).getLastRequestedPermission().requestCode);
		
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		assertEquals(1, CompatibleUtils.checkPermission(activity, permission));
		
		// The rationale flag stays set here, so a granted permission returns 0 whatever that flag
		// is.
		shadowOf(activity).grantPermissions(permission);
		assertEquals(0, CompatibleUtils.checkPermission(activity, permission));
	}
	
	@Test
	public void shareImageGetsHeaderAndTailBands() {
		Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Bitmap shared = MediaUtils.addHeaderAndTailTextToImage(src, "Daily [A1] 2024.03.05", "shared from app", 32);
		assertEquals(200, shared.getWidth());
		// A text size of 32 gives a 64 px band above and below, so 100 + 64 + 64 = 228 while the
		// width stays 200.
		assertEquals(100 + 64 + 64, shared.getHeight());
	}
	
	@Test
	public void corruptFileIsADecodeError() throws Exception {
		// As on a device, data that is no image decodes to nothing (the legacy host decoder would make one up).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File file = File.createTempFile("corrupt", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("this is not an image".getBytes("UTF-8"));
		}
		assertNull(MediaUtils.loadBitmapFromFile(file.getPath(), 100, 133, 0x02234603));
		// The failed load records its code in state that getLastErrorCode reads back afterwards.
		assertEquals(0x01FF59E2, MediaUtils.getLastErrorCode());
		assertNull(MediaUtils.getImageOption(file.getPath()));
	}
	
	@Test
	public void waitingTasksRunByPriority() throws Exception {
		// Occupy every worker, queue a default and a high priority task, then free one worker.
		final CountDownLatch started = new CountDownLatch(PriorityAsyncTask.THREAD_COUNT);
		// Each worker gets its own gate, so it stays blocked in doInBackground until that gate
		// opens.
		final CountDownLatch[] gates = new CountDownLatch[PriorityAsyncTask.THREAD_COUNT];
		for (int i = 0; i < gates.length; i++) {
			final CountDownLatch gate = gates[i] = new CountDownLatch(1);
			new PriorityAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... v) {
					started.countDown();
					try {
						gate.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return null;
				}
			}.execute();
		}
		// Every worker is now busy, so the two tasks started next can only queue.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		
		final List<String> order = Collections.synchronizedList(new ArrayList<String>());
		final List<String> posted = new ArrayList<String>();
		// The default task is queued before the high one, so an order of arrival would run it
		// first.
		recordingTask("default", 0, order, posted).execute();
		recordingTask("high", 10, order, posted).execute();
		// Freeing a single worker leaves one thread to choose from the queue, and it has to choose
		// "high".
		gates[0].countDown();
		
		long end = System.currentTimeMillis() + 5000;
		while (posted.size() < 2 && System.currentTimeMillis() < end) {
			// onPostExecute is posted to the main looper, which runs only when the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The other workers are released so that they do not sit out their 10 second wait.
		for (CountDownLatch gate : gates) gate.countDown();
		assertEquals(Arrays.asList("high", "default"), order);
		assertEquals(Arrays.asList("high", "default"), posted);
	}
	
	/**
	 * order is filled on worker threads and is therefore synchronized; posted is filled only in
	 * onPostExecute, which the assertion below ties to the main looper, so a plain list is enough
	 * there.
	 */
	static PriorityAsyncTask<Void, Void, String> recordingTask(final String name, int priority,
			final List<String> order, final List<String> posted) {
		return new PriorityAsyncTask<Void, Void, String>(priority) {
			@Override
			protected String doInBackground(Void... v) {
				order.add(name);
				return name;
			}
			
			@Override
			protected void onPostExecute(String result) {
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				posted.add(result);
			}
		};
	}
}
