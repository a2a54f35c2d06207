package com.calvovo.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;

import com.calvovo.dss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

// The cover gallery of the viewer's thumbnails: taps on wrapped covers, covers reloading after the
// surface comes back, page changes of the draw thread against clear, and the layout's colour
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {
	
	static final Application APP = RuntimeEnvironment.getApplication();
	
	/** Covers of 100x133, 120 px apart, one on each side of the centre. */
	static GalleryView gallery(int count) {
		GalleryView view = new GalleryView(APP);
		view.setCoverImageSize(100, 133);
		view.setMaxDrawCount(1, 0);
		for (int i = 0; i < count; i ++) view.obtain();
		return view;
	}
	
	/** The surface as the host shows it: 480 wide, so the covers stand at x 70, 190 and 310. */
	static void showSurface(GalleryView view) {
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.TRANSPARENT, 480, 300);
	}
	
	static void touch(GalleryView view, int action, long time, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now + time, action, x, 150, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
	
	@Test
	public void tapsOnCoversPastTheEndsOfACircularListReportThoseCovers() {
		GalleryView view = gallery(3);
		view.setCircular(true);
		final List<Integer> clicked = new ArrayList<Integer>();
		final List<GalleryView.ThumbData> data = new ArrayList<GalleryView.ThumbData>();
		view.setOnGalleryListener(new GalleryView.OnGalleryListener() {
			@Override
			public void onItemClicked(float x, float y, int index, GalleryView.ThumbData info) {
				clicked.add(index);
				data.add(info);
			}
			
			@Override
			public void onItemLongClicked(float x, float y, int index, GalleryView.ThumbData info) {
				clicked.add(-index);
				data.add(info);
			}
		});
		showSurface(view);
		try {
			// the cover left of the first is the last
			view.setCurrentPage(0, true);
			touch(view, MotionEvent.ACTION_DOWN, 0, 120);
			touch(view, MotionEvent.ACTION_UP, 50, 120);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			
			// a long press on the cover right of the last is on the first
			view.setCurrentPage(2, true);
			touch(view, MotionEvent.ACTION_DOWN, 0, 360);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			touch(view, MotionEvent.ACTION_UP, 1000, 360);
		} finally {
			view.surfaceDestroyed(view.getHolder());
		}
		assertEquals(2, clicked.size());
		assertEquals(2, (int)clicked.get(0));
		assertSame(view.getCoverThumbData(2), data.get(0));
		assertEquals(0, (int)clicked.get(1));
		assertSame(view.getCoverThumbData(0), data.get(1));
	}
	
	@Test
	public void aCoverDownloadingWhenTheSurfaceGoesLoadsWhenItComesBack() throws Exception {
		File file = new File(APP.getCacheDir(), "cover.png");
		GalleryView view = gallery(1);
		GalleryView.ThumbData cover = view.getCoverThumbData(0);
		cover.imagePath = file.getAbsolutePath();
		// nothing listens there, so the download stays unfinished or fails
		cover.imageUrl = "http://127.0.0.1:9/cover.png";
		view.surfaceCreated(view.getHolder());
		view.setCurrentPage(0, true);
		for (int i = 0; i < 500 && !cover.isDownloading; i ++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cover.isDownloading);
		view.surfaceDestroyed(view.getHolder());
		
		// the file is there by the time the surface is back
		ImageIO.write(new BufferedImage(100, 133, BufferedImage.TYPE_INT_RGB), "png", file);
		showSurface(view);
		try {
			for (int i = 0; i < 300 && !cover.isLoaded(); i ++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			view.surfaceDestroyed(view.getHolder());
		}
		assertTrue(cover.isLoaded());
	}
	
	@Test
	public void clearWhileTheDrawThreadTurnsThePageLeavesNoPage() throws Exception {
		final GalleryView view = gallery(0);
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch resume = new CountDownLatch(1);
		// the first cover holds the page turn halfway, when it is released
		view.mImageList.add(view.new ThumbData() {
			@Override
			protected void resetImage() {
				reached.countDown();
				try {
					resume.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				super.resetImage();
			}
		});
		for (int i = 0; i < 4; i ++) view.obtain();
		view.setCurrentPage(1, true);
		
		// a fling to the left: the draw thread turns to page 2 and releases page 0
		view.mVelocityX = 100.0f;
		final Method scroll = GalleryView.class.getDeclaredMethod("inertialScroll");
		scroll.setAccessible(true);
		Thread draw = new Thread() {
			@Override
			public void run() {
				try {
					scroll.invoke(view);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		Thread clear = new Thread() {
			@Override
			public void run() {
				view.clear();
			}
		};
		draw.start();
		assertTrue(reached.await(5, TimeUnit.SECONDS));
		clear.start();
		while (clear.getState() != Thread.State.BLOCKED && clear.getState() != Thread.State.TERMINATED) {
			Thread.sleep(1);
		}
		resume.countDown();
		draw.join(5000);
		clear.join(5000);
		
		assertEquals(-100, view.getCurrentPage());
		assertNull(view.getCoverThumbData(0));
	}
	
	@Test
	public void backgroundColourResourceOfTheLayoutIsDrawnAsItsColour() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<gallery xmlns:c=\"http://calvovo.com\" c:backgroundColor=\""
				+ R.color.theme_color + "\" />"));
		parser.next();
		// read as the layout constructor reads them: the host builds no attribute set in this namespace
		GalleryView view = new GalleryView(APP);
		Method parse = GalleryView.class.getDeclaredMethod("parseAttributes", AttributeSet.class);
		parse.setAccessible(true);
		parse.invoke(view, Xml.asAttributeSet(parser));
		
		final List<Integer> colours = new ArrayList<Integer>();
		view.draw(new Canvas() {
			@Override
			public void drawColor(int color) {
				colours.add(color);
			}
		});
		assertEquals(1, colours.size());
		assertEquals(APP.getColor(R.color.theme_color), (int)colours.get(0));
	}
}
