/*
 * Shows a list of page images one at a time on a SurfaceView, loading each page from its file or
 * downloading the file first. The user can drag or fling to turn pages, pinch or double-tap to
 * zoom, tap polygon markers and drag a crop frame. Callers fill pages through obtain and markers
 * through addArticleData, then call updateImages or setCurrentPage, and only pages within
 * LOAD_RANGE of the current one keep a bitmap. UI-thread touch handlers change the zoom, pan,
 * slide and crop fields and wake a separate draw thread, which calls draw repeatedly and pauses
 * itself once nothing moves.
 */
package com.calvovo.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 紙面を一枚ずつ表示するカスタムビュークラスです。<br>
 * 
 * 現在のページをビューに合わせて描画し、 <br>
 * スワイプでページをめくり、ダブルタップとピンチで拡大します。 <br>
 * 記事のマーカー (画像ピクセルの多角形) と切り抜き枠を重ねて描画します。 <br>
 */
public class PaperView extends SurfaceView implements SurfaceHolder.Callback {
	
	static final String TAG = "DS_PaperView";
	
	/**
	 * Shares one handler with the download codes, so it must differ from them.
	 */
	static final int PAGE_CHANGE_EVENT = 33462273;
	
	/** Pages on each side of the current one that stay loaded. */
	static final int LOAD_RANGE = 1;
	
	/**
	 * Upper bound of mZoom. zoomAt clamps to 1..MAX_ZOOM, so the page never shrinks below the
	 * fit-to-view size.
	 */
	static final float MAX_ZOOM = 4.0f;
	
	/**
	 * Zoom that a double tap applies at fit size; a second double tap returns to 1.
	 */
	static final float DOUBLE_TAP_ZOOM = 2.5f;
	
	/** A fling faster than this (px per second) turns the page. */
	static final float FLING_VELOCITY = 1000.0f;
	
	/**
	 * Touch tolerance for crop corners in screen pixels: findCropHandle takes a corner within this
	 * distance in both x and y. The corner circles are drawn at a quarter of it.
	 */
	static final float HANDLE_SIZE = CommonUtils.dp(24.0f);
	
	/** リスナー呼び出しのオーナー */
	OnPaperListener mListener = null;
	
	/** ダウンロードグループ */
	DownloadManager.DownloadGroup mDownloadGroup = null;
	
	/** ハンドラ */
	Handler mHandler = null;
	
	/** 描画スレッド */
	UpdateDrawThread mDrawThread = null;
	
	/** ジェスチャ */
	GestureDetector mGestureDetector = null;
	
	/**
	 * Pinch zoom, ignored while a crop handle is being dragged.
	 */
	ScaleGestureDetector mScaleDetector = null;
	
	/** ページの情報 (描画スレッドとの排他にも使う) */
	final ArrayList<ImageData> mImageList = new ArrayList<ImageData>();
	
	/** マーカーの情報 */
	final ArrayList<MarkerData> mMarkerList = new ArrayList<MarkerData>();
	
	/** 現在のインデックス (-1: ページなし) */
	int mCurrentIndex = -1;
	
	/** 読み込む画像の最大サイズ */
	int mMaxImageSize = 2048;
	
	/**
	 * Painted over the whole canvas each frame; setBackgroundColor only stores it here.
	 */
	int mBackgroundColor = Color.BLACK;
	
	/**
	 * Milliseconds a marker stays visible after its time field; 0 keeps markers until they are
	 * cleared.
	 */
	int mMarkerLifeTime = 0;
	
	/** 表示用の画像 */
	Drawable mProgressImage = null;
	
	/**
	 * Drawn without rotation for a page that couldn't be loaded.
	 */
	Drawable mNoImage = null;
	
	/**
	 * Drawn under the progress icon while isShowProgressText is set.
	 */
	Drawable mProgressText = null;
	
	/** 拡大率 (1: ビューに合わせた大きさ) */
	float mZoom = 1.0f;
	
	/** 中央の位置からのずれ */
	float mPanX = 0.0f;
	
	float mPanY = 0.0f;
	
	/** ページめくり中の横のずれ */
	float mSlideX = 0.0f;
	
	/** 切り抜き枠 (画像ピクセル) */
	RectF mCropRect = new RectF();
	
	/** 切り抜き枠の操作 (0: なし, 1: 移動, 2..5: 左上, 右上, 右下, 左下の角) */
	int mCropHandle = 0;
	
	/** オプション */
	boolean isScrollAdjustment = true;
	boolean isShowProgressText = false;
	
	/** 状態フラグ */
	boolean isCropMode = false;
	/**
	 * While true, the draw thread is not paused and the slide offset is not eased back.
	 */
	boolean isTouched = false;
	/**
	 * Set once a page turns during the current gesture, so ACTION_UP doesn't turn it again after a
	 * fling already did.
	 */
	boolean isPageTurned = false;
	
	/** 描画処理に使う領域 */
	RectF mRect = new RectF();
	
	/**
	 * Reused for each marker polygon, so no Path is allocated per frame.
	 */
	Path mPath = new Path();
	
	Paint mImagePaint = null;
	
	Paint mMarkerPaint = null;
	
	Paint mCropPaint = null;
	
	/**
	 * Half-transparent black laid over the area outside the crop frame.
	 */
	Paint mShadePaint = null;
	

	/**
	 * コンストラクタ
	 * @param context
	 */
	public PaperView(@NonNull Context context) {
		super(context);
		// All three constructors share initialize, so a view inflated from XML gets the same
		// handler, detectors and paints.
		initialize();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public PaperView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 */
	public PaperView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	/**
	 * 終了処理
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Stops the draw thread first; clear then recycles the bitmaps and empties the page list.
		if (mDrawThread != null) {
			mDrawThread.setRunState(false);
			mDrawThread = null;
		}
		clear();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only creates the thread; it starts in surfaceChanged, once the surface has a size.
		if (mDrawThread == null) {
			mDrawThread = new UpdateDrawThread(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A size change alters getScale, so the pan is clamped to the new size before the next
		// frame.
		adjustScroll();
		if (mDrawThread != null) {
			mDrawThread.setRunState(true);
			mDrawThread.wakeUp();
			// A Thread can be started only once. surfaceDestroyed drops the reference, so each new
			// surface gets a new thread.
			if (!mDrawThread.isAlive()) mDrawThread.start();
		}
	}
	
	/**
	 * サーフェス破棄時の処理<br>
	 * 描画だけを止め、ページの読み込みは続ける。
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mDrawThread != null) {
			// setRunState interrupts the thread so it leaves any pause wait and exits its loop;
			// dropping the reference makes surfaceCreated build a new thread.
			mDrawThread.setRunState(false);
			mDrawThread = null;
		}
	}
	
	/**
	 * 初期設定
	 */
	private void initialize() {
		// Handler(Callback) binds to the constructing thread's looper, so download events and
		// page-change messages are handled there.
		createHandler();
		setFocusable(false);
		getHolder().addCallback(this);
		
		mGestureDetector = new GestureDetector(getContext(), new PaperGestureListener());
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom becomes the current zoom times this step's factor, around the pinch focus,
				// unless a crop handle is held.
				if (!isCropMode || mCropHandle == 0) {
					zoomAt(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
		
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);
		mImagePaint.setFilterBitmap(true);
		
		mMarkerPaint = new Paint();
		mMarkerPaint.setAntiAlias(true);
		mMarkerPaint.setStyle(Paint.Style.FILL);
		
		mCropPaint = new Paint();
		mCropPaint.setAntiAlias(true);
		mCropPaint.setStyle(Paint.Style.STROKE);
		mCropPaint.setStrokeWidth(CommonUtils.dp(2.0f));
		mCropPaint.setColor(Color.RED);
		
		mShadePaint = new Paint();
		// Alpha 0x80 black, so the page stays visible through the shade.
		mShadePaint.setColor(0x80000000);
	}
	
	/**
	 * ハンドラ生成
	 */
	private void createHandler() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Sent by setCurrentPage. The listener runs later, outside the page lock, and
				// receives mCurrentIndex as it is at handling time.
				if (msg.what == PAGE_CHANGE_EVENT) {
					if (mListener != null && mCurrentIndex > -1) {
						mListener.onPageChanged(mCurrentIndex);
					}
					return false;
				}
				
				// Every other message is treated as a download event whose item carries its
				// ImageData, as passed to addItem in loadImageFromUrl.
				DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)msg.obj;
				ImageData data = (item != null) ? (ImageData)item.getObject() : null;
				switch (msg.what) {
				// ダウンロードが終了したときのイベント
				case DownloadManager.DOWNLOAD_DONE:
					if (data != null) {
						data.isDownloading = false;
						data.isNoImage = false;
						// loadImage now decodes the fresh file. isDownloaded stays true, so a
						// second decode failure ends as no image instead of another download.
						data.loadImage();
					}
					break;
				
				// ダウンロードが失敗したときのイベント (一度だけ再試行)
				case DownloadManager.DOWNLOAD_FAILED:
					Log.w(TAG, "Download failed");
					// A failed item is retried once; the second failure marks the page as no
					// image.
					if (item != null && !item.isRetried()) {
						item.retryDownload();
					} else if (data != null) {
						data.isDownloading = false;
						data.isNoImage = true;
					}
					break;
				
				// ネットワークが切断されたときのイベント
				case DownloadManager.DOWNLOAD_DISCONNECTED:
					Log.i(TAG, "Network disconnected");
					if (data != null) {
						data.isDownloading = false;
						data.isNoImage = true;
					}
					break;
				
				// メモリが不足したときのイベント
				case DownloadManager.DOWNLOAD_OUT_OF_MEMORY:
					Log.w(TAG, "Not enough memory");
					// Only logged; the page's flags are left as they are.
					break;
				}
				// Every download event wakes the draw thread so the new state is shown.
				wakeUp();
				return false;
			}
		});
	}
	
	
	/**
	 * このクラスの設定値以外をすべて破棄。
	 */
	public void clear() {
		synchronized (mImageList) {
			// Each page is deactivated before resetImage, so a decode that finishes later recycles
			// its bitmap instead of storing it.
			for (ImageData data : mImageList) {
				data.isActivePage = false;
				data.resetImage();
			}
			mImageList.clear();
			mCurrentIndex = -1;
		}
		if (mDownloadGroup != null) {
			// The group is dropped here; loadImageFromUrl creates a new one on demand.
			mDownloadGroup.release();
			mDownloadGroup = null;
		}
		clearMarkerData();
		isCropMode = false;
		resetPosition();
	}
	
	
	/**
	 * draw
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.drawColor(mBackgroundColor);
		
		// Becomes false while anything on screen still moves: a spinning progress icon, a slide in
		// progress or a marker with a lifetime.
		boolean isPause = true;
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data != null) {
				isPause = drawPage(canvas, data, mSlideX, true);
				// A positive slide brings the previous page in from the left, a negative one the
				// next page from the right. Example: width 1080 and mSlideX 300 draw the previous
				// page at x offset -780.
				if (mSlideX > 0) {
					drawPage(canvas, getImageData(mCurrentIndex - 1), mSlideX - getWidth(), false);
				} else if (mSlideX < 0) {
					drawPage(canvas, getImageData(mCurrentIndex + 1), mSlideX + getWidth(), false);
				}
				
				// Markers and the crop frame use the current page's zoom and pan, so they are
				// drawn only on a loaded page at rest.
				if (data.isLoaded() && mSlideX == 0) {
					if (!drawMarkers(canvas, data)) isPause = false;
					if (isCropMode) drawCropFrame(canvas, data);
				}
			}
		}
		
		if (mSlideX != 0) isPause = false;
		
		// The thread is paused only when nothing moves and no finger is down; a touch or wakeUp
		// restarts it.
		if (mDrawThread != null && isPause && !isTouched) {
			mDrawThread.setPause();
		}
	}
	
	/**
	 * ページひとつの描画。<br>
	 * 読み込み中で動きがある場合は false を返す。
	 */
	private boolean drawPage(@NonNull Canvas canvas, @Nullable ImageData data, float shiftX, boolean isMain) {
		if (data == null) return true;
		
		// Neighbour pages are drawn at fit size. getOffsetX/Y add the main page's pan, so the pan
		// is subtracted back out for them.
		float scale = getScale(data, isMain ? mZoom : 1.0f);
		if (data.isLoaded() && scale > 0) {
			float x = shiftX + getOffsetX(data, scale) - (isMain ? 0 : mPanX);
			float y = getOffsetY(data, scale) - (isMain ? 0 : mPanY);
			mRect.set(x, y, x + data.width * scale, y + data.height * scale);
			canvas.drawBitmap(data.image, null, mRect, mImagePaint);
			return true;
		}
		
		// 読み込み中は回転する進捗画像、読み込めない場合は「画像なし」画像
		Drawable icon = data.isNoImage ? mNoImage : mProgressImage;
		float cx = shiftX + (getWidth() >> 1);
		float cy = getHeight() >> 1;
		if (icon != null) {
			int w = icon.getIntrinsicWidth() >> 1;
			int h = icon.getIntrinsicHeight() >> 1;
			canvas.save();
			// The angle advances one degree per 3 ms of uptime. Example: uptime 1080 ms gives 360
			// % 360 = 0.
			if (!data.isNoImage) canvas.rotate((SystemClock.uptimeMillis() / 3) % 360, cx, cy);
			icon.setBounds((int)cx - w, (int)cy - h, (int)cx + w, (int)cy + h);
			icon.draw(canvas);
			canvas.restore();
			// Moves cy to the icon's lower edge so the progress text starts just below it.
			cy += h;
		}
		if (!data.isNoImage && isShowProgressText && mProgressText != null) {
			int w = mProgressText.getIntrinsicWidth() >> 1;
			mProgressText.setBounds((int)cx - w, (int)cy, (int)cx + w, (int)cy + mProgressText.getIntrinsicHeight());
			mProgressText.draw(canvas);
		}
		// A no-image page is static and lets the thread pause; a loading page returns false to
		// keep the spinner turning.
		return data.isNoImage;
	}
	
	/**
	 * 現在のページのマーカーを塗りつぶす。<br>
	 * 寿命のあるマーカーが残っている間は false を返す。
	 */
	private boolean drawMarkers(@NonNull Canvas canvas, @NonNull ImageData data) {
		boolean isPause = true;
		float scale = getScale(data, mZoom);
		float ox = getOffsetX(data, scale);
		float oy = getOffsetY(data, scale);
		long now = SystemClock.uptimeMillis();
		
		synchronized (mMarkerList) {
			for (MarkerData marker : mMarkerList) {
				// Markers are matched to the page by pageKey. Fewer than six values, three points,
				// can't enclose an area.
				if (marker.pageKey != data.pageKey || marker.positions == null || marker.positions.length < 6) continue;
				if (mMarkerLifeTime > 0) {
					// Expired markers are skipped, not removed. Live ones keep the thread running,
					// so each vanishes on time.
					if (now - marker.time > mMarkerLifeTime) continue;
					isPause = false;
				}
				mPath.reset();
				// Values are x,y pairs in image pixels, mapped to screen by scale and offset; an
				// odd trailing value is ignored.
				for (int i = 0; i + 1 < marker.positions.length; i += 2) {
					float x = ox + marker.positions[i] * scale;
					float y = oy + marker.positions[i + 1] * scale;
					if (i == 0) {
						mPath.moveTo(x, y);
					} else {
						mPath.lineTo(x, y);
					}
				}
				mPath.close();
				mMarkerPaint.setColor(marker.color);
				canvas.drawPath(mPath, mMarkerPaint);
			}
		}
		return isPause;
	}
	
	/**
	 * 切り抜き枠の描画 (枠の外は暗くする)
	 */
	private void drawCropFrame(@NonNull Canvas canvas, @NonNull ImageData data) {
		float scale = getScale(data, mZoom);
		float ox = getOffsetX(data, scale);
		float oy = getOffsetY(data, scale);
		float l = ox + mCropRect.left * scale;
		float t = oy + mCropRect.top * scale;
		float r = ox + mCropRect.right * scale;
		float b = oy + mCropRect.bottom * scale;
		
		// Four rectangles cover the view outside the frame: full-width strips above and below it,
		// then the left and right pieces between them.
		canvas.drawRect(0, 0, getWidth(), t, mShadePaint);
		canvas.drawRect(0, b, getWidth(), getHeight(), mShadePaint);
		canvas.drawRect(0, t, l, b, mShadePaint);
		canvas.drawRect(r, t, getWidth(), b, mShadePaint);
		canvas.drawRect(l, t, r, b, mCropPaint);
		
		float s = HANDLE_SIZE * 0.25f;
		canvas.drawCircle(l, t, s, mCropPaint);
		canvas.drawCircle(r, t, s, mCropPaint);
		canvas.drawCircle(r, b, s, mCropPaint);
		canvas.drawCircle(l, b, s, mCropPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ページが未設定の時はタッチイベントを無視
		if (mCurrentIndex < 0) {
			// With no page set, the view behaves as a plain SurfaceView.
			return super.onTouchEvent(event);
		}
		wakeUp();
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				isTouched = true;
				isPageTurned = false;
				// The handle is chosen at the first finger; a second finger drops it so the
				// gesture becomes a pinch.
				mCropHandle = isCropMode ? findCropHandle(event.getX(), event.getY()) : 0;
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				mCropHandle = 0;
				break;
		}
		
		// The scale detector sees each event first, so onScroll can read isInProgress to tell a
		// pinch from a drag.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isTouched = false;
				mCropHandle = 0;
				// ドラッグが画面の三分の一を超えたらページをめくる
				if (!isPageTurned && Math.abs(mSlideX) > getWidth() / 3.0f) {
					turnPage(mSlideX < 0 ? 1 : -1);
				}
				// With no draw thread nothing eases the slide back, so it is reset at once.
				if (mDrawThread == null) mSlideX = 0.0f;
				break;
		}
		return true;
	}
	
	
	/**
	 * 前後のページへめくる。
	 */
	private void turnPage(int direction) {
		int index = mCurrentIndex + direction;
		// At the first or last page nothing turns, and the slide eases back.
		if (index < 0 || index >= getPageCount()) return;
		
		isPageTurned = true;
		// 新しいページは指の位置から中央へ戻る
		mSlideX = (mDrawThread != null) ? mSlideX + direction * getWidth() : 0.0f;
		// isReset false keeps mSlideX; zoom and pan still reset because the index changes.
		setCurrentPage(index, false);
	}
	
	/**
	 * 拡大率を変更する。指定位置の画像上の点は動かない。
	 */
	void zoomAt(float zoom, float focusX, float focusY) {
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null || data.width < 1) return;
			
			float old = getScale(data, mZoom);
			if (old <= 0) return;
			// Converts the focus to image pixels under the old scale, so the same pixel can be
			// placed back under it.
			float ix = (focusX - getOffsetX(data, old)) / old;
			float iy = (focusY - getOffsetY(data, old)) / old;
			
			// Clamped to 1..MAX_ZOOM. Example: 3.0 times a pinch factor of 1.5 gives 4.0.
			mZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
			float scale = getScale(data, mZoom);
			// Solves getOffsetX(data, scale) + ix * scale == focusX for mPanX, and the same for y;
			// adjustScroll may then pull the page back inside the view.
			mPanX = focusX - ix * scale - (getWidth() - data.width * scale) * 0.5f;
			mPanY = focusY - iy * scale - (getHeight() - data.height * scale) * 0.5f;
		}
		adjustScroll();
		wakeUp();
	}
	
	/**
	 * ページがビューの内側に収まるようにずれを補正する。<br>
	 * ページがビューより小さい方向は中央に置く。
	 */
	void adjustScroll() {
		if (!isScrollAdjustment) return;
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null || data.width < 1) return;
			
			float scale = getScale(data, mZoom);
			// Pan may move the page at most half its overflow each way. Example: a page 2000 px
			// wide on a 1000 px view allows mPanX from -500 to 500, and a page narrower than the
			// view gets 0.
			float maxX = Math.max(0.0f, (data.width * scale - getWidth()) * 0.5f);
			float maxY = Math.max(0.0f, (data.height * scale - getHeight()) * 0.5f);
			mPanX = Math.max(-maxX, Math.min(maxX, mPanX));
			mPanY = Math.max(-maxY, Math.min(maxY, mPanY));
		}
	}
	
	private void resetPosition() {
		mZoom = 1.0f;
		mPanX = 0.0f;
		mPanY = 0.0f;
		mSlideX = 0.0f;
	}
	
	/**
	 * 画像ピクセルからスクリーンへの倍率
	 */
	@CheckResult
	float getScale(@NonNull ImageData data, float zoom) {
		if (data.width < 1 || data.height < 1) return 0.0f;
		// Fit-inside factor times zoom. Example: a 2000x3000 image on a 1000x1000 view gives
		// min(0.5, 0.333) = 0.333 at zoom 1. Returns 0 before the image size is known.
		return Math.min((float)getWidth() / data.width, (float)getHeight() / data.height) * zoom;
	}
	
	@CheckResult
	float getOffsetX(@NonNull ImageData data, float scale) {
		return (getWidth() - data.width * scale) * 0.5f + mPanX;
	}
	
	@CheckResult
	float getOffsetY(@NonNull ImageData data, float scale) {
		return (getHeight() - data.height * scale) * 0.5f + mPanY;
	}
	
	/**
	 * タッチ位置にある切り抜き枠の角、または枠内を返す。
	 */
	@CheckResult
	private int findCropHandle(float x, float y) {
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null) return 0;
			float scale = getScale(data, mZoom);
			if (scale <= 0) return 0;
			float ox = getOffsetX(data, scale);
			float oy = getOffsetY(data, scale);
			float[] corners = {mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.top,
					mCropRect.right, mCropRect.bottom, mCropRect.left, mCropRect.bottom};
			// Corners are tested top-left, top-right, bottom-right, bottom-left, giving handles
			// 2..5. The first one within HANDLE_SIZE wins, so corners take precedence over the
			// interior.
			for (int i = 0; i < 4; i ++) {
				float dx = ox + corners[i * 2] * scale - x;
				float dy = oy + corners[i * 2 + 1] * scale - y;
				if (Math.abs(dx) < HANDLE_SIZE && Math.abs(dy) < HANDLE_SIZE) return i + 2;
			}
			// Otherwise the touch is converted to image pixels; inside the frame it selects a move
			// (1).
			float ix = (x - ox) / scale;
			float iy = (y - oy) / scale;
			return mCropRect.contains(ix, iy) ? 1 : 0;
		}
	}
	
	/**
	 * 切り抜き枠を画像ピクセルで動かす。枠は画像の内側に収まる。
	 */
	private void moveCropFrame(@NonNull ImageData data, float dx, float dy) {
		RectF r = mCropRect;
		// The minimum frame side is 5% of the shorter image side. Example: a 2000x3000 page keeps
		// the frame at least 100 px each way.
		float min = Math.min(data.width, data.height) * 0.05f;
		switch (mCropHandle) {
			case 1:
				// A move clamps the offset so the whole frame stays inside the image at its size.
				dx = Math.max(-r.left, Math.min(data.width - r.right, dx));
				dy = Math.max(-r.top, Math.min(data.height - r.bottom, dy));
				r.offset(dx, dy);
				return;
			case 2:
				// Each corner moves its two edges. Each edge is bounded by the image edge and by
				// the opposite edge less the minimum.
				r.left = Math.max(0, Math.min(r.right - min, r.left + dx));
				r.top = Math.max(0, Math.min(r.bottom - min, r.top + dy));
				return;
			case 3:
				r.right = Math.min(data.width, Math.max(r.left + min, r.right + dx));
				r.top = Math.max(0, Math.min(r.bottom - min, r.top + dy));
				return;
			case 4:
				r.right = Math.min(data.width, Math.max(r.left + min, r.right + dx));
				r.bottom = Math.min(data.height, Math.max(r.top + min, r.bottom + dy));
				return;
			case 5:
				r.left = Math.max(0, Math.min(r.right - min, r.left + dx));
				r.bottom = Math.min(data.height, Math.max(r.top + min, r.bottom + dy));
				return;
		}
	}
	
	/**
	 * タッチ位置 (スクリーン座標) を含むマーカーを返す。後に追加したものが優先。
	 */
	@CheckResult
	@Nullable
	private MarkerData findMarker(float x, float y) {
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null) return null;
			float scale = getScale(data, mZoom);
			if (scale <= 0) return null;
			float ix = (x - getOffsetX(data, scale)) / scale;
			float iy = (y - getOffsetY(data, scale)) / scale;
			
			// Locks mMarkerList inside mImageList, the same order draw uses when it calls
			// drawMarkers.
			synchronized (mMarkerList) {
				for (int i = mMarkerList.size() - 1; i > -1; i --) {
					MarkerData marker = mMarkerList.get(i);
					if (marker.pageKey == data.pageKey && marker.contains(ix, iy)) return marker;
				}
			}
		}
		return null;
	}
	
	@CheckResult
	@Nullable
	ImageData getImageData(int index) {
		synchronized (mImageList) {
			// Out-of-range indexes, including -1 for no page, give null, which callers treat as no
			// page.
			return (-1 < index && index < mImageList.size()) ? mImageList.get(index) : null;
		}
	}
	
	@CheckResult
	int getPageCount() {
		synchronized (mImageList) {
			return mImageList.size();
		}
	}
	
	void wakeUp() {
		// Does nothing while there is no draw thread, that is before a surface exists or after it
		// is destroyed.
		if (mDrawThread != null) mDrawThread.wakeUp();
	}
	
	
	//---------------------------------------------------------- publics --------------------------------------------------------
	
	
	/**
	 * 最初のページを表示する。
	 */
	public void updateImages() {
		// isReset true also clears any slide, so the first page shows centred.
		setCurrentPage(0, true);
	}
	
	/**
	 * 描画とダウンロードを一時停止する。
	 */
	public void onPause() {
		// The thread reads the pause flag only at the top of its loop, so a frame in progress
		// still finishes.
		if (mDrawThread != null) mDrawThread.setPause();
		if (mDownloadGroup != null) mDownloadGroup.suspendDownload();
	}
	
	/**
	 * 描画とダウンロードを再開する。
	 */
	public void onResume() {
		// Cleared so that a touch left open by the pause can't keep the draw thread from pausing.
		isTouched = false;
		wakeUp();
		if (mDownloadGroup != null) mDownloadGroup.resumeDownload();
	}
	
	/**
	 * 現在のページをセット。範囲外は端のページになる。<br>
	 * 現在のページと前後のページを読み込み、それ以外は破棄する。
	 */
	public void setCurrentPage(int page, boolean isReset) {
		synchronized (mImageList) {
			int size = mImageList.size();
			if (size < 1) {
				mCurrentIndex = -1;
				return;
			}
			// Example: page 7 with 5 pages shows page 4; an empty list leaves -1.
			if (page < 0) {
				page = 0;
			} else if (page >= size) {
				page = size - 1;
			}
			
			// Zoom and pan reset on a real page change or when requested; a call for the same page
			// keeps them.
			if (page != mCurrentIndex || isReset) {
				mZoom = 1.0f;
				mPanX = 0.0f;
				mPanY = 0.0f;
			}
			if (isReset) mSlideX = 0.0f;
			mCurrentIndex = page;
			
			for (int i = 0; i < size; i ++) {
				ImageData data = mImageList.get(i);
				// Example: page 3 with LOAD_RANGE 1 loads pages 2..4 and releases any other active
				// page. loadImage skips pages already loaded or loading, so repeated calls are
				// cheap.
				if (Math.abs(i - page) <= LOAD_RANGE) {
					data.isActivePage = true;
					data.loadImage();
				} else if (data.isActivePage) {
					data.isActivePage = false;
					data.resetImage();
				}
			}
		}
		
		if (mListener != null && mHandler != null) {
			// Delivered later through the handler, outside the lock.
			mHandler.sendEmptyMessage(PAGE_CHANGE_EVENT);
		}
		wakeUp();
	}
	
	/**
	 * 現在のページを返す。ページがない場合は -1。
	 */
	@CheckResult
	public int getCurrentPage() {
		return mCurrentIndex;
	}
	
	/**
	 * 現在のページを取り除き、そのインデックスを返す。<br>
	 * 次のページ (最後の場合は前のページ) が現在のページになる。
	 */
	public int removeImageData() {
		int index;
		synchronized (mImageList) {
			index = mCurrentIndex;
			if (index < 0 || index >= mImageList.size()) return -1;
			
			ImageData data = mImageList.remove(index);
			data.isActivePage = false;
			data.resetImage();
			// Setting -1 makes setCurrentPage see a change. The old index now names the following
			// page, clamping covers removal of the last page, and an emptied list stays at -1.
			mCurrentIndex = -1;
		}
		setCurrentPage(index, true);
		return index;
	}
	
	/**
	 * 新しいページデータを調達
	 */
	@CheckResult
	@NonNull
	public ImageData obtain() {
		ImageData data = new ImageData();
		synchronized (mImageList) {
			// The page only joins the list; it is loaded when setCurrentPage next puts it in the
			// load range, so its paths should be filled in first.
			mImageList.add(data);
		}
		return data;
	}
	
	/**
	 * 新しいマーカーを調達
	 */
	@CheckResult
	@NonNull
	public MarkerData addArticleData() {
		// The marker starts with no positions and is skipped when drawing until setPositions gives
		// it at least three points.
		MarkerData marker = new MarkerData();
		synchronized (mMarkerList) {
			mMarkerList.add(marker);
		}
		wakeUp();
		return marker;
	}
	
	/**
	 * すべてのマーカーを破棄
	 */
	public void clearMarkerData() {
		synchronized (mMarkerList) {
			mMarkerList.clear();
		}
		wakeUp();
	}
	
	/**
	 * マーカーを表示する時間 (ミリ秒)。0 はクリアされるまで表示する。
	 */
	public void setMarkerLifeTime(int millis) {
		mMarkerLifeTime = millis;
		long now = SystemClock.uptimeMillis();
		synchronized (mMarkerList) {
			// Restarts the lifetime of every existing marker from now.
			for (MarkerData marker : mMarkerList) marker.time = now;
		}
		wakeUp();
	}
	
	/**
	 * ページがビューからはみ出さないように補正するかどうか
	 */
	public void setScrollAdjustment(boolean set) {
		isScrollAdjustment = set;
		adjustScroll();
	}
	
	/**
	 * 表示位置がページの左端かどうか (拡大していない場合は常に true)
	 */
	@CheckResult
	public boolean isLeftSide() {
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null || data.width < 1) return true;
			// The page's left edge at or right of the view's edge, with 1 px tolerance for
			// rounding, means there is nothing more to the left; onFling turns back only then.
			return getOffsetX(data, getScale(data, mZoom)) >= -1.0f;
		}
	}
	
	/**
	 * 表示位置がページの右端かどうか (拡大していない場合は常に true)
	 */
	@CheckResult
	public boolean isRightSide() {
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			if (data == null || data.width < 1) return true;
			float scale = getScale(data, mZoom);
			// Same test on the right edge: it lies within the view, with 1 px tolerance; onFling
			// turns forward only then.
			return getOffsetX(data, scale) + data.width * scale <= getWidth() + 1.0f;
		}
	}
	
	/**
	 * 切り抜きモードの切り替え。<br>
	 * 枠は見えている部分の内側に置く (isWholePage: 見えている部分全体)。
	 */
	public void setCropMode(boolean set, boolean isWholePage) {
		mCropHandle = 0;
		synchronized (mImageList) {
			ImageData data = getImageData(mCurrentIndex);
			// Needs a known page size, which is set only once a page has loaded; otherwise crop
			// mode stays off.
			isCropMode = set && data != null && data.width > 0;
			if (!isCropMode) return;
			
			float scale = getScale(data, mZoom);
			mCropRect.set(0, 0, data.width, data.height);
			if (scale > 0) {
				float ox = getOffsetX(data, scale);
				float oy = getOffsetY(data, scale);
				// Intersects the whole image with the visible area in image pixels. Example: scale
				// 0.5 and offset -200 give a left bound of 400.
				mCropRect.intersect(-ox / scale, -oy / scale, (getWidth() - ox) / scale, (getHeight() - oy) / scale);
			}
			if (!isWholePage) {
				// Shrinks the frame by 20% of its size on each side, leaving the central 60% in
				// each direction.
				mCropRect.inset(mCropRect.width() * 0.2f, mCropRect.height() * 0.2f);
			}
		}
		wakeUp();
	}
	
	/**
	 * 切り抜き枠の四隅を画像ピクセルの x,y の組で返す (左上から時計回り)。
	 */
	@CheckResult
	@Nullable
	public ArrayList<Integer> getCropPoly() {
		if (!isCropMode) return null;
		
		int l = Math.round(mCropRect.left);
		int t = Math.round(mCropRect.top);
		int r = Math.round(mCropRect.right);
		int b = Math.round(mCropRect.bottom);
		ArrayList<Integer> poly = new ArrayList<Integer>();
		// Same x,y layout as MarkerData positions, so the list can be passed to setPositions.
		int[] values = {l, t, r, t, r, b, l, b};
		for (int v : values) poly.add(v);
		return poly;
	}
	
	/**
	 * 切り抜き枠の部分の画像を返す。<br>
	 * isOriginal の場合は画像ファイルを元のサイズで読み直して切り抜く。
	 */
	@CheckResult
	@Nullable
	public Bitmap getCropImage(boolean isOriginal) {
		ImageData data = getImageData(mCurrentIndex);
		if (!isCropMode || data == null || data.width < 1) return null;
		
		Bitmap source = null;
		if (isOriginal && data.imagePath != null) {
			// Reloads at up to the page's original size, outside the page lock, so drawing isn't
			// held up by the decode.
			source = MediaUtils.loadBitmapFromFile(data.imagePath, data.width, data.height, MediaUtils.SCALE_TO_FIT);
		}
		synchronized (mImageList) {
			boolean isShown = (source == null);
			if (isShown) source = data.image;
			if (source == null || source.isRecycled()) return null;
			
			// mCropRect is in original-size pixels, and rate maps it onto the source, which may be
			// smaller. Example: a 4000 px wide page shown at 2048 px gives rate 0.512.
			float rate = (float)source.getWidth() / data.width;
			int l = Math.max(0, Math.round(mCropRect.left * rate));
			int t = Math.max(0, Math.round(mCropRect.top * rate));
			int w = Math.min(source.getWidth() - l, Math.round(mCropRect.width() * rate));
			int h = Math.min(source.getHeight() - t, Math.round(mCropRect.height() * rate));
			if (w < 1 || h < 1) return null;
			
			// createBitmap may return the source itself when the crop covers all of it.
			Bitmap crop = Bitmap.createBitmap(source, l, t, w, h);
			if (crop == source) {
				// 表示中の画像は呼び出し側で破棄されないように複製する
				if (isShown) crop = source.copy(source.getConfig(), false);
			} else if (!isShown) {
				// The reloaded source is needed only for this crop.
				source.recycle();
			}
			return crop;
		}
	}
	
	/**
	 * 現在のページの画像パス
	 */
	@CheckResult
	@Nullable
	public String getMainPageImagePath() {
		ImageData data = getImageData(mCurrentIndex);
		return (data != null) ? data.imagePath : null;
	}
	
	/**
	 * 現在のページがロードされた状態かどうか
	 */
	@CheckResult
	public boolean isMainPageLoaded() {
		ImageData data = getImageData(mCurrentIndex);
		return (data != null && data.isLoaded());
	}
	
	/**
	 * リスナ設定
	 */
	public void setOnPaperListener(@Nullable OnPaperListener listener) {
		mListener = listener;
	}
	
	@Override
	public void setBackgroundColor(@ColorInt int color) {
		mBackgroundColor = color;
	}
	
	public void setProgressResource(int resId) {
		mProgressImage = getContext().getResources().getDrawable(resId, null);
	}
	
	public void setNoImageResource(int resId) {
		mNoImage = getContext().getResources().getDrawable(resId, null);
	}
	
	public void setProgressTextResource(int resId) {
		mProgressText = getContext().getResources().getDrawable(resId, null);
	}
	
	public void setShowProgressText(boolean set) {
		isShowProgressText = set;
	}
	
	public void setCropLineColor(int a, int r, int g, int b) {
		mCropPaint.setARGB(a, r, g, b);
	}
	
	
	//---------------------------------------------------------- Inner Classes --------------------------------------------------------
	
	
	/**
	 * ページの変更と記事のクリックを検知する中継リスナ
	 */
	public static abstract class OnPaperListener {
		/**
		 * ページが変わったときの処理
		 * 
		 * @param index ページのインデックス
		 */
		public void onPageChanged(int index){}
		
		/**
		 * マーカーがクリックされたときの処理
		 * 
		 * @param x 座標
		 * @param y 座標
		 * @param data マーカー
		 */
		public void onArticleClicked(float x, float y, @NonNull MarkerData data){}
	}
	
	
	/**
	 * 記事の領域 (画像ピクセルの多角形) を保持する情報
	 */
	public static class MarkerData {
		/** 表示するページの pageKey */
		public int pageKey = -1;
		
		/** 任意のタグ */
		public Object tag = null;
		
		/** x,y の組 */
		int[] positions = null;
		
		/**
		 * ARGB colour the polygon is filled with.
		 */
		int color = 0;
		
		/** 追加、または寿命を指定した時刻 */
		long time = SystemClock.uptimeMillis();
		
		public void setPositions(@Nullable List<Integer> poly) {
			if (poly == null) {
				positions = null;
				return;
			}
			// Copied into a new array, so later changes to the caller's list don't affect the
			// marker.
			int[] values = new int[poly.size()];
			for (int i = 0; i < values.length; i ++) values[i] = poly.get(i);
			positions = values;
		}
		
		public void setNormalColor(@ColorInt int color) {
			this.color = color;
		}
		
		/**
		 * 点 (画像ピクセル) が多角形の内側かどうか
		 */
		@CheckResult
		boolean contains(float x, float y) {
			int[] p = positions;
			if (p == null || p.length < 6) return false;
			
			boolean isInside = false;
			int count = p.length >> 1;
			// Even-odd ray casting counts the edges crossed by a ray going right from the point. j
			// trails i, so the last point closes the polygon to the first. Example: square 0,0
			// 10,0 10,10 0,10 and point 5,5 cross only the right edge, so the point is inside.
			for (int i = 0, j = count - 1; i < count; j = i ++) {
				float xi = p[i * 2], yi = p[i * 2 + 1];
				float xj = p[j * 2], yj = p[j * 2 + 1];
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
					isInside = !isInside;
				}
			}
			return isInside;
		}
	}
	
	
	/**
	 * ページの画像の情報
	 */
	public class ImageData {
		/** 画像の URL (ファイルがない場合にダウンロードする) */
		public String imageUrl = null;
		
		/** 画像のパス (絶対パス) */
		public String imagePath = null;
		
		/** マーカーと対応するキー */
		public int pageKey = -1;
		
		/** ファイルサイズ */
		public int fileSize = -1;
		
		/** ダウンロード用アイテム */
		DownloadManager.DownloadItem item = null;
		
		/** 画像 (最大サイズまで縮小されたもの) */
		Bitmap image = null;
		
		/** 画像ファイルの元の横幅と縦幅 */
		int width = 0;
		/**
		 * Size of the original file, not of the decoded bitmap; zoom, marker and crop math use it,
		 * and 0 means not loaded yet.
		 */
		int height = 0;
		
		/**
		 * A finished decode is kept only if the page is still active.
		 */
		boolean isActivePage = false;
		boolean isLoading = false;
		boolean isDownloading = false;
		/**
		 * Set once a download starts, so a file that still can't be decoded afterwards ends as no
		 * image instead of downloading again.
		 */
		boolean isDownloaded = false;
		boolean isNoImage = false;
		
		@CheckResult
		public boolean isLoaded() {
			return (image != null && !image.isRecycled());
		}
		
		/**
		 * 画像をメモリから破棄します。ダウンロード中の場合はキャンセルとなります。
		 */
		void resetImage() {
			if (mDownloadGroup != null && item != null) {
				mDownloadGroup.removeItem(item);
			}
			synchronized (mImageList) {
				// Recycled under the page lock, so draw can't use it while it is being recycled.
				if (image != null && !image.isRecycled()) image.recycle();
				image = null;
			}
			item = null;
			isDownloading = false;
			isDownloaded = false;
			isNoImage = false;
		}
		
		/**
		 * 画像をファイルから読み込みます。ファイルがなければダウンロードします。
		 */
		@SuppressLint("StaticFieldLeak")
		void loadImage() {
			// Returns early for inactive, loading, downloading or loaded pages, so setCurrentPage
			// can call it repeatedly.
			if (!isActivePage || isLoading || isDownloading || isLoaded()
					|| imagePath == null || imagePath.length() < 1) {
				return;
			}
			
			isLoading = true;
			new PriorityAsyncTask<Void, Void, Bitmap>() {
				int imageWidth = 0;
				int imageHeight = 0;
				boolean isMissing = true;
				
				@Override
				protected Bitmap doInBackground(Void... v) {
					File file = new File(imagePath);
					// A missing file leaves isMissing true, which leads to a download.
					if (!file.exists()) return null;
					
					// Decoded at most mMaxImageSize on each side to bound memory.
					Bitmap data = MediaUtils.loadBitmapFromFile(imagePath, mMaxImageSize, mMaxImageSize, MediaUtils.SCALE_TO_FIT);
					if (data == null) {
						// デコードできない場合はファイルを破棄して、ダウンロードし直す
						isMissing = (MediaUtils.getLastErrorCode() == MediaUtils.ERROR_DECODE_FAILED && file.delete());
						return null;
					}
					
					// A second bounds-only read gives the original size, since the bitmap may be
					// downscaled.
					BitmapFactory.Options opt = MediaUtils.getImageOption(imagePath);
					imageWidth = (opt != null && opt.outWidth > 0) ? opt.outWidth : data.getWidth();
					imageHeight = (opt != null && opt.outHeight > 0) ? opt.outHeight : data.getHeight();
					return data;
				}
				
				@Override
				protected void onPostExecute(Bitmap data) {
					isLoading = false;
					if (data != null) {
						synchronized (mImageList) {
							// The page may have left the load range during the decode, in which
							// case the bitmap is recycled instead of kept.
							if (isActivePage) {
								image = data;
								width = imageWidth;
								height = imageHeight;
								isNoImage = false;
							} else {
								data.recycle();
							}
						}
						// Now that the size is known, the pan can be clamped.
						adjustScroll();
						wakeUp();
					} else if (isActivePage && isMissing && !isDownloaded) {
						loadImageFromUrl();
					} else {
						// ダウンロードしたファイルも読めない場合
						isNoImage = true;
						wakeUp();
					}
				}
			}.execute();
		}
		
		/**
		 * 画像を URL から imagePath にダウンロードします。
		 */
		void loadImageFromUrl() {
			if (imageUrl == null) {
				Log.w(TAG, "No image url: " + imagePath);
				isNoImage = true;
				wakeUp();
				return;
			}
			if (isDownloading) return;
			isDownloading = true;
			// Set before the download finishes, so each load cycle downloads at most once;
			// resetImage clears it.
			isDownloaded = true;
			
			if (mDownloadGroup == null) {
				// The group posts its events to mHandler, which finds this page again through the
				// object given to addItem.
				mDownloadGroup = DownloadManager.newGroup(mHandler);
				mDownloadGroup.setPriority(1);
			}
			item = mDownloadGroup.addItem(imageUrl, imagePath, ImageData.this);
			if (fileSize > 0) item.fileSize = fileSize;
		}
	}
	
	
	/**
	 * 描画スレッド
	 */
	class UpdateDrawThread extends Thread {
		final SurfaceHolder mHolder;
		
		/**
		 * Written from the UI thread and read in the loop without a lock; interrupt is what ends a
		 * wait.
		 */
		boolean isRun = false;
		boolean isPause = false;
		
		public UpdateDrawThread(@NonNull SurfaceHolder holder) {
			mHolder = holder;
		}
		
		public void setRunState(boolean state) {
			isRun = state;
			// interrupt ends a wait() at once, so the loop sees the new state.
			interrupt();
		}
		
		public void setPause() {
			isPause = true;
		}
		
		public void wakeUp() {
			// Only a paused thread is interrupted; a running one draws its next frame anyway.
			if (isPause) {
				isPause = false;
				interrupt();
			}
		}
		
		@Override
		public void run() {
			Canvas c = null;
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			
			while (isRun) {
				if (isPause) {
					try {
						synchronized (this) {
							// Waits until wakeUp or setRunState interrupts it; nothing calls
							// notify.
							wait();
						}
					} catch (InterruptedException e) {
						// 特に何もしない。
					}
					continue;
				}
				
				// 指を離したらページのずれを戻す
				if (!isTouched && mSlideX != 0) {
					// Eases the slide 30% closer to 0 each frame and snaps below 2 px. Example:
					// 300 becomes 210, then 147.
					mSlideX = (Math.abs(mSlideX) < 2.0f) ? 0.0f : mSlideX * 0.7f;
				}
				
				try {
					c = mHolder.lockCanvas();
					if (c != null) {
						synchronized (mHolder) {
							// draw takes the page and marker locks itself and pauses the thread
							// when nothing moves.
							draw(c);
						}
					} else {
						// サーフェスがない場合は待つ
						setPause();
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to draw: " + e);
				} finally {
					try {
						// An IllegalStateException from posting the frame is ignored, and the loop
						// tries again.
						if (c != null) mHolder.unlockCanvasAndPost(c);
					} catch (IllegalStateException e) {
						// 特に何もしない。
					}
					c = null;
				}
			}
		}
	}
	
	
	/**
	 * タップ、ダブルタップ、ドラッグ、フリックを検知
	 */
	class PaperGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown lets the detector report the scroll, fling and tap events
			// that follow.
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent prev, MotionEvent curr, float distanceX, float distanceY) {
			// Drags are ignored during a pinch or with more than one finger.
			if (mScaleDetector.isInProgress() || curr.getPointerCount() > 1) return false;
			
			// A held crop handle edits the frame; otherwise zoom or crop mode pans the page, and
			// at fit size outside crop mode the drag slides pages.
			if (mCropHandle != 0) {
				synchronized (mImageList) {
					ImageData data = getImageData(mCurrentIndex);
					float scale = (data != null) ? getScale(data, mZoom) : 0;
					// Scroll distances are in screen pixels and opposite to the finger's motion,
					// hence the negation and the division by scale.
					if (scale > 0) moveCropFrame(data, -distanceX / scale, -distanceY / scale);
				}
			} else if (mZoom > 1.0f || isCropMode) {
				mPanX -= distanceX;
				mPanY -= distanceY;
				adjustScroll();
			} else {
				mSlideX -= distanceX;
			}
			wakeUp();
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent prev, MotionEvent curr, float velocityX, float velocityY) {
			// Only flings more horizontal than vertical, outside crop mode, turn pages.
			if (mCropHandle != 0 || isCropMode || Math.abs(velocityX) < Math.abs(velocityY)) return false;
			
			// 拡大中はページの端にいる場合だけめくる
			if (velocityX > FLING_VELOCITY && isLeftSide()) {
				// A rightward fling goes back and a leftward one goes forward. Example: velocityX
				// 1500 on an unzoomed page shows the previous page.
				turnPage(-1);
			} else if (velocityX < -FLING_VELOCITY && isRightSide()) {
				turnPage(1);
			}
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (isCropMode) return false;
			// Toggles between fit size and DOUBLE_TAP_ZOOM, keeping the tapped point under the
			// finger.
			if (mZoom > 1.0f) {
				zoomAt(1.0f, event.getX(), event.getY());
			} else {
				zoomAt(DOUBLE_TAP_ZOOM, event.getX(), event.getY());
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mListener == null || isCropMode) return false;
			
			// Only a tap on a marker reaches the listener, with the tap's screen coordinates.
			MarkerData marker = findMarker(event.getX(), event.getY());
			if (marker != null) {
				mListener.onArticleClicked(event.getX(), event.getY(), marker);
			}
			return true;
		}
	}
}
