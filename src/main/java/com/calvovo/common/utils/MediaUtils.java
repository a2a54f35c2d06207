/*
 * Decodes image files into bitmaps sized for a target box and reports why a decode failed through
 * a per-thread error code. It also draws caption bands above and below a bitmap and compresses
 * bitmaps to files. loadBitmapFromFile first reads only the bounds through getImageOption, then
 * decodes with a power-of-two sample size and ends with an exact rescale. createShareImage chains
 * the pieces: it decodes the file, adds the bands, recycles the source, compresses the result to
 * the destination and recycles the result.
 */
package com.calvovo.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image loading, captioning and saving.
 */
public class MediaUtils {
	
	/**
	 * loadBitmapFromFile options: scale to the given width, or to fit both width and height.
	 */
	public static final int SCALE_TO_WIDTH = 0x02234601;
	public static final int SCALE_TO_FIT = 0x02234603;
	
	/**
	 * getLastErrorCode values.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_FILE_NOT_FOUND = 0x01FF59E1;
	public static final int ERROR_DECODE_FAILED = 0x01FF59E2;
	public static final int ERROR_OUT_OF_MEMORY = 0x01FF59E3;
	
	/**
	 * Per thread, so loads running at the same time on different threads each read their own
	 * result; a thread that never loaded holds nothing here.
	 */
	static final ThreadLocal<Integer> sLastError = new ThreadLocal<Integer>();
	
	/**
	 * Loads the image scaled down on decode (never up) by the option, null on failure (see getLastErrorCode).
	 */
	public static Bitmap loadBitmapFromFile(String path, int width, int height, int option) {
		// Reset first, so a success leaves ERROR_NONE rather than an earlier failure on this
		// thread.
		sLastError.set(ERROR_NONE);
		if (path == null || !new File(path).isFile()) {
			sLastError.set(ERROR_FILE_NOT_FOUND);
			return null;
		}
		BitmapFactory.Options opt = getImageOption(path);
		if (opt == null) {
			sLastError.set(ERROR_DECODE_FAILED);
			return null;
		}
		
		// Target size keeping the aspect ratio
		float scale = 1f;
		// Scale only shrinks: a width of 0 or less, or an image already narrower than it, keeps 1.
		// Example: 4000x3000 with width 2048 gives 0.512.
		if (width > 0 && opt.outWidth > width) {
			scale = (float)width / opt.outWidth;
		}
		// With SCALE_TO_FIT the height can shrink the scale further. Example: 1000x3000 into
		// 2048x2048 keeps scale 1 from the width, but 3000 > 2048, so the scale becomes about
		// 0.683 and the result is 683x2048.
		if (option == SCALE_TO_FIT && height > 0 && opt.outHeight * scale > height) {
			scale = (float)height / opt.outHeight;
		}
		// Math.max keeps each side at least one pixel for very thin images.
		int dstWidth = Math.max(1, Math.round(opt.outWidth * scale));
		int dstHeight = Math.max(1, Math.round(opt.outHeight * scale));
		
		// Takes the largest power of two that still decodes at or above the target in both
		// directions. Example: 4000x3000 to 2048x1536 stays 1, since 4000/2 = 2000 is below 2048.
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= dstWidth && opt.outHeight / (sample * 2) >= dstHeight) {
			sample *= 2;
		}
		
		try {
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
			if (bitmap == null) {
				sLastError.set(ERROR_DECODE_FAILED);
				return null;
			}
			// Sampling only reaches powers of two, so the bitmap is rescaled to the exact size.
			// createScaledBitmap may return the same object, which must then not be recycled.
			if (bitmap.getWidth() != dstWidth || bitmap.getHeight() != dstHeight) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
				if (scaled != bitmap) bitmap.recycle();
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			sLastError.set(ERROR_OUT_OF_MEMORY);
			return null;
		}
	}
	
	/**
	 * Error of the last loadBitmapFromFile on this thread.
	 */
	public static int getLastErrorCode() {
		Integer error = sLastError.get();
		// A thread that never ran a load gets null from the ThreadLocal, which is reported as
		// ERROR_NONE.
		return error != null ? error : ERROR_NONE;
	}
	
	public static String getLastErrorCodeToString(int error) {
		switch (error) {
			case ERROR_NONE: return "No error";
			case ERROR_FILE_NOT_FOUND: return "File not found";
			case ERROR_DECODE_FAILED: return "Can't decode the file";
			case ERROR_OUT_OF_MEMORY: return "Out of memory";
			default: return "Unknown error " + error;
		}
	}
	
	/**
	 * The image's size and type (bounds only), null when the file is not an image.
	 */
	public static BitmapFactory.Options getImageOption(String path) {
		if (path == null) return null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		// With inJustDecodeBounds, decodeFile returns no bitmap and leaves outWidth/outHeight
		// non-positive for a file it can't read, which is how a non-image is detected.
		if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
		return opt;
	}
	
	/**
	 * A new bitmap: a band with the header above the image and a band with the tail below it.
	 */
	public static Bitmap addHeaderAndTailTextToImage(Bitmap src, String header, String tail, int textSize) {
		if (src == null || src.isRecycled()) return null;
		// Each band is twice the text size. Example: textSize 24 gives 48 px bands and a result 96
		// px taller than src.
		int band = textSize * 2;
		int width = src.getWidth();
		Bitmap result;
		try {
			result = Bitmap.createBitmap(width, src.getHeight() + band * 2, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(src, 0, band, null);
		
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		// Centres the text vertically in a band. Ascent is negative, so the baseline lands half of
		// the band's leftover space below the text's top.
		float baseline = (band - paint.descent() - paint.ascent()) / 2f;
		float margin = textSize / 2f;
		if (header != null) {
			paint.setColor(Color.BLACK);
			CharSequence text = TextUtils.ellipsize(header, paint, width - margin * 2, TextUtils.TruncateAt.END);
			canvas.drawText(text, 0, text.length(), margin, baseline, paint);
		}
		if (tail != null) {
			paint.setColor(Color.DKGRAY);
			CharSequence text = TextUtils.ellipsize(tail, paint, width - margin * 2, TextUtils.TruncateAt.END);
			// Right-aligns the tail, but never further left than the margin.
			float x = Math.max(margin, width - margin - paint.measureText(text, 0, text.length()));
			canvas.drawText(text, 0, text.length(), x, band + src.getHeight() + baseline, paint);
		}
		return result;
	}
	
	/**
	 * Loads src, adds the header and tail bands and saves a JPEG to dst.
	 */
	public static boolean createShareImage(String src, String dst, String header, String tail, int textSize, int quality) {
		Bitmap source;
		try {
			source = BitmapFactory.decodeFile(src);
		} catch (OutOfMemoryError e) {
			return false;
		}
		if (source == null) return false;
		Bitmap result = addHeaderAndTailTextToImage(source, header, tail, textSize);
		// The source is recycled before compressing, so two full-size bitmaps are not held at
		// once.
		source.recycle();
		if (result == null) return false;
		boolean saved = saveBitmapToFile(result, dst, Bitmap.CompressFormat.JPEG, quality);
		result.recycle();
		return saved;
	}
	
	public static boolean saveBitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || bitmap.isRecycled() || path == null) return false;
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The last part of the path.
	 */
	public static String getFileName(String path) {
		if (path == null) return null;
		int index = path.lastIndexOf(File.separatorChar);
		// Splits on the platform separator. A path without one is returned whole, and a trailing
		// separator gives an empty name.
		return index < 0 ? path : path.substring(index + 1);
	}
}
