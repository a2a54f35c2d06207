/*
 * Tests PaperView paging, hit testing, zoom edges and cropping with real touch events. pageView
 * loads a 200x100 PNG into a 400x400 view: it is scaled twice, so the page fills 400x200 and is
 * centred vertically between y 100 and 300. A screen point (x, y) therefore maps to image point (x
 * / 2, (y - 100) / 2), which the marker and crop tests rely on. touch builds events with times
 * offset from the current uptime, so a sequence can imitate taps, double taps and drags.
 */
package com.calvovo.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PaperViewTest {
	
	/** A 400x400 view showing a 200x100 page (key 7): 2 screen px per image px, page top at y 100. */
	static PaperView pageView() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
		
		PaperView view = new PaperView(RuntimeEnvironment.getApplication());
		// layout gives the view its size directly, without attaching it to a window.
		view.layout(0, 0, 400, 400);
		PaperView.ImageData data = view.obtain();
		data.imagePath = file.getAbsolutePath();
		data.pageKey = 7;
		view.updateImages();
		// Loading finishes through the main looper, so it is idled for up to 500 rounds of 10 ms.
		for (int i = 0; i < 500 && !view.isMainPageLoaded(); i ++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(view.isMainPageLoaded());
		return view;
	}
	
	static void touch(PaperView view, int action, long time, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now + time, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
	
	static void tap(PaperView view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(view, MotionEvent.ACTION_UP, 50, x, y);
		// Moves the main looper clock forward 400 ms, so that any delayed tap handling has run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
	
	@Test
	public void removingThePageKeepsTheIndexOnTheNextOrLastPage() {
		PaperView view = new PaperView(RuntimeEnvironment.getApplication());
		// An empty view reports -1 as its page.
		assertEquals(-1, view.getCurrentPage());
		for (int i = 0; i < 3; i ++) view.obtain();
		
		view.setCurrentPage(2, true);
		// Removing the last page returns its index, 2, and moves the current page back to the new
		// last page, 1.
		assertEquals(2, view.removeImageData());
		assertEquals(1, view.getCurrentPage());
		
		view.setCurrentPage(0, true);
		// Removing page 0 keeps the index at 0, where the next page moves in.
		assertEquals(0, view.removeImageData());
		assertEquals(0, view.getCurrentPage());
		assertEquals(0, view.removeImageData());
		assertEquals(-1, view.getCurrentPage());
		// Once the view is empty, removal returns -1.
		assertEquals(-1, view.removeImageData());
	}
	
	@Test
	public void tapInsideAMarkerOfThePageReportsIt() throws Exception {
		PaperView view = pageView();
		final PaperView.MarkerData[] clicked = new PaperView.MarkerData[1];
		view.setOnPaperListener(new PaperView.OnPaperListener() {
			@Override
			public void onArticleClicked(float x, float y, PaperView.MarkerData data) {
				clicked[0] = data;
			}
		});
		// In image pixels the rectangle spans x 10 to 60 and y 10 to 40, which is x 20 to 120 and
		// y 120 to 180 on screen.
		List<Integer> poly = Arrays.asList(10, 10, 60, 10, 60, 40, 10, 40);
		PaperView.MarkerData other = view.addArticleData();
		// Same shape but page key 8, so it is not on the shown page 7; the tap inside must report
		// the second marker, not this one.
		other.pageKey = 8;
		other.setPositions(poly);
		PaperView.MarkerData marker = view.addArticleData();
		marker.pageKey = 7;
		marker.tag = 5L;
		marker.setPositions(poly);
		
		// Screen x 150 is image x 75, to the right of the rectangle, so no marker is reported; x
		// 70 is image (35, 25), inside it.
		tap(view, 150, 150);
		assertNull(clicked[0]);
		tap(view, 70, 150);
		assertSame(marker, clicked[0]);
	}
	
	@Test
	public void zoomedViewTellsWhichEdgeItShows() throws Exception {
		PaperView view = pageView();
		assertTrue(view.isLeftSide() && view.isRightSide());
		
		// double tap at the left edge zooms in there
		touch(view, MotionEvent.ACTION_DOWN, 0, 0, 150);
		touch(view, MotionEvent.ACTION_UP, 50, 0, 150);
		touch(view, MotionEvent.ACTION_DOWN, 150, 0, 150);
		touch(view, MotionEvent.ACTION_UP, 200, 0, 150);
		assertTrue(view.isLeftSide());
		assertFalse(view.isRightSide());
		
		// a long drag to the left stops at the right edge
		touch(view, MotionEvent.ACTION_DOWN, 1000, 390, 150);
		// Ten moves of 100 px each drag the content 1000 px to the left, beyond the right edge.
		for (int i = 1; i <= 10; i ++) touch(view, MotionEvent.ACTION_MOVE, 1000 + i * 20, 390 - i * 100, 150);
		touch(view, MotionEvent.ACTION_UP, 1300, -610, 150);
		assertFalse(view.isLeftSide());
		assertTrue(view.isRightSide());
	}
	
	@Test
	public void cropFrameGivesItsCornersAndImageInImagePixels() throws Exception {
		PaperView view = pageView();
		assertNull(view.getCropPoly());
		
		view.setCropMode(true, true);
		// The first mode frames the whole image; the second starts inset by a fifth of each side,
		// 40 of 200 and 20 of 100.
		assertEquals(Arrays.asList(0, 0, 200, 0, 200, 100, 0, 100), view.getCropPoly());
		view.setCropMode(true, false);
		assertEquals(Arrays.asList(40, 20, 160, 20, 160, 80, 40, 80), view.getCropPoly());
		
		// the top left corner (screen 80,140) dragged to the page's corner
		touch(view, MotionEvent.ACTION_DOWN, 0, 80, 140);
		touch(view, MotionEvent.ACTION_MOVE, 20, 40, 120);
		touch(view, MotionEvent.ACTION_MOVE, 40, 0, 100);
		touch(view, MotionEvent.ACTION_UP, 60, 0, 100);
		// The neighbouring corners follow the drag, so the frame stays a rectangle.
		assertEquals(Arrays.asList(0, 0, 160, 0, 160, 80, 0, 80), view.getCropPoly());
		
		Bitmap crop = view.getCropImage(true);
		// The crop comes out in image pixels, 160x80, not the 320x160 it covers on screen.
		assertEquals(160, crop.getWidth());
		assertEquals(80, crop.getHeight());
	}
}
