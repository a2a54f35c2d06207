/*
 * Tests DownloadManager groups against a local HttpServer that serves one 40x60 PNG at
 * /img/cover.png and answers 404 to every other path. The server sends half the bytes, pauses 200
 * ms and then sends the rest, so that downloads of the same file overlap. Each result comes back
 * as a Message on a main-looper Handler, with what holding the result code and obj holding the
 * item. recorder collects these messages in arrival order, and waitFor idles the main looper until
 * the expected number has arrived. setUp starts a fresh server and cache directory for each test,
 * and tearDown releases DownloadManager and then stops that server.
 */
package com.calvovo.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	
	HttpServer server;
	String base;
	File dir;
	
	/** what codes and items in arrival order */
	final List<Integer> codes = new ArrayList<Integer>();
	final List<DownloadManager.DownloadItem> items = new ArrayList<DownloadManager.DownloadItem>();
	
	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system choose a free port, which is read back into base further down.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/img/cover.png");
			// For HttpServer a length of -1 means no response body, which suits the 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				// half, a pause, then the rest: downloads of one file overlap
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
				out.close();
			}
			exchange.close();
		});
		// A cached pool serves requests in parallel, which the two-items test needs; the default
		// executor handles one exchange at a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		// Runs before each test, ahead of the CDN setting and any download.
		NetworkConnection.prepare();
	}
	
	@After
	public void tearDown() {
		DownloadManager.release();
		server.stop(0);
	}
	
	/**
	 * Every message is recorded first and then passed to next; the result is false when next is
	 * null.
	 */
	Handler recorder(final Handler.Callback next) {
		return new Handler(Looper.getMainLooper(), msg -> {
			codes.add(msg.what);
			items.add((DownloadManager.DownloadItem)msg.obj);
			return next != null && next.handleMessage(msg);
		});
	}
	
	/**
	 * Up to 500 rounds of 20 ms, about 10 s, each one idling the main looper where the handler
	 * runs. The count is asserted exactly, so an extra message fails the test as well.
	 */
	void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 500 && codes.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(count, codes.size());
	}
	
	/** The home screen's cover: downloaded, decoded and put into its ImageView. */
	@Test
	public void downloadLandsDecodedInItsImageView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView cover = new ImageView(activity);
		DownloadCallback callback = new DownloadCallback(activity);
		// The group needs the handler at creation and the callback needs the group, so the
		// callback receives it only afterwards.
		DownloadManager.DownloadGroup group = DownloadManager.newGroup(recorder(callback));
		callback.setDownloadGroup(group);
		File path = new File(dir, "img/cover_cover.png");
		
		// the image server's url: a resized image with a width, the file itself without
		NetworkConnection.setCdnUrl(base + "/");
		// With a width the CDN url gets a "?w=240" query; without one, as on the next line, it is
		// the plain file url.
		assertEquals(base + "/img/cover.png?w=240", NetworkConnection.cdn("/img/", "cover.png", 240));
		DownloadManager.DownloadItem item = group.addItem(NetworkConnection.cdn("/img/", "cover.png"), path.getPath(), cover);
		item.loadImage(0, 0, 0x02234601, true);
		waitFor(1);
		
		assertEquals(DownloadManager.DOWNLOAD_DONE, (int)codes.get(0));
		assertSame(item, items.get(0));
		assertTrue(path.exists());
		// fileSize matches the bytes actually written to the path.
		assertEquals(path.length(), item.fileSize);
		assertNotNull(item.image);
		assertSame(item.image, ((BitmapDrawable)cover.getDrawable()).getBitmap());
		// The total still counts the finished item, while the download count drops to 0 once
		// nothing is pending.
		assertEquals(1, group.getTotalCount());
		assertEquals(0, group.getDownloadCount());
	}
	
	/** A file the server lacks fails, and the viewer's single retry fails again. */
	@Test
	public void missingFileFailsAndIsRetriedOnce() throws Exception {
		DownloadManager.DownloadGroup group = DownloadManager.newGroup(recorder(msg -> {
			DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)msg.obj;
			// The isRetried check allows only one retry, so exactly two failures should arrive.
			if (msg.what == DownloadManager.DOWNLOAD_FAILED && !item.isRetried()) item.retryDownload();
			return false;
		}));
		File path = new File(dir, "img/none.png");
		
		DownloadManager.DownloadItem item = group.addItem(base + "/img/none.png", path.getPath());
		waitFor(2);
		// The extra wait and idle give a third message time to arrive, which the size check below
		// would catch.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(2, codes.size());
		assertEquals(DownloadManager.DOWNLOAD_FAILED, (int)codes.get(0));
		assertEquals(DownloadManager.DOWNLOAD_FAILED, (int)codes.get(1));
		assertTrue(item.isRetried());
		// A 404 leaves no file at the target path.
		assertFalse(path.exists());
		assertEquals(0, group.getDownloadCount());
	}
	
	/** Two items for one path (two scraps of one page) download at once, and both land. */
	@Test
	public void twoItemsForOnePathBothLand() throws Exception {
		DownloadManager.DownloadGroup group = DownloadManager.newGroup(recorder(null));
		File path = new File(dir, "img/thumb_cover.png");
		
		// Both items target the same path, and the server's mid-body pause keeps both transfers
		// open together.
		group.addItem(base + "/img/cover.png", path.getPath()).loadImage(0, 0, 0x02234601, true);
		group.addItem(base + "/img/cover.png", path.getPath()).loadImage(0, 0, 0x02234601, true);
		waitFor(2);
		
		assertEquals(DownloadManager.DOWNLOAD_DONE, (int)codes.get(0));
		assertEquals(DownloadManager.DOWNLOAD_DONE, (int)codes.get(1));
		assertNotNull(items.get(0).image);
		assertNotNull(items.get(1).image);
		assertTrue(path.exists());
		// Only the final file may remain in the directory, so no partial download is left behind.
		assertEquals(1, path.getParentFile().list().length);    // no temp file left
	}
	
	/** A suspended group starts nothing until it is resumed. */
	@Test
	public void suspendedGroupWaitsForResume() throws Exception {
		DownloadManager.DownloadGroup group = DownloadManager.newGroup(recorder(null));
		// The group is suspended before the item is added, so that nothing can start in between.
		group.suspendDownload();
		File path = new File(dir, "img/page.png");
		
		group.addItem(base + "/img/cover.png", path.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(codes.isEmpty());
		assertFalse(path.exists());
		// The item counts as pending even though nothing has been sent.
		assertEquals(1, group.getDownloadCount());
		
		group.resumeDownload();
		waitFor(1);
		assertEquals(DownloadManager.DOWNLOAD_DONE, (int)codes.get(0));
		assertTrue(path.exists());
	}
}
