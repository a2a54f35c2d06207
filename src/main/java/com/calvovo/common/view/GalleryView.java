/*
 * Draws a horizontally scrolling strip of cover images on a SurfaceView, with its own thread that
 * applies inertial scrolling and redraws each frame, then pauses itself once nothing moves.
 * Callers add entries with obtain(), fill in paths, URLs and texts, and choose a page with
 * setCurrentPage. That call loads bitmaps for covers within draw-plus-preload distance of the
 * current index and frees those that fall outside it. Each image loads from its file in a
 * background task; if that fails, it is downloaded through a group whose results come back on a
 * Handler. A GestureDetector turns drags and flings into velocity, and turns taps into listener
 * callbacks that carry the index of the cover under the finger.
 */
package com.calvovo.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 書影表示などを行うカスタムビュークラスです。<br>
 * 
 * 実データを保持するクラス (ThumbData) を複数用意して、 <br>
 * 画像を一定間隔で並べて表示し、 <br>
 * 左右にリニアにスクロールするのみとなります。 <br>
 * 上下のスクロールは実装していません。 <br>
 */
public class GalleryView extends SurfaceView implements SurfaceHolder.Callback {
	
	static final String TAG = "DS_GalleryView";
	
	/**
	 * XML namespace under which parseAttributes looks up this view's layout attributes.
	 */
	static final String NAMESPACE = "http://calvovo.com";
	
	/**
	 * Message what value the handler treats as a page change; setCurrentPage posts it so
	 * onPageChanged runs on the handler's thread rather than the draw thread.
	 */
	static final int PAGE_CHANGE_EVENT = 33462272;
	
	/**
	 * Ceiling for the scroll bar's drawn alpha; mAlphaColor may exceed it, and drawScrollBar caps
	 * the value it actually paints at this number.
	 */
	static final int SCROLL_BAR_BRIGHTNESS = 120;
	
	/**
	 * Minimum bar width; with many covers, screen width divided by the count would be narrower
	 * than this.
	 */
	static final float SCROLL_BAR_WIDTH = CommonUtils.dp(20.0f);
	
	static final float SCROLL_BAR_HEIGHT = CommonUtils.dp(5.0f);
	
	/**
	 * Corner radius passed to drawRoundRect, half of the minimum bar width.
	 */
	static final float SCROLL_BAR_RADIUS = (SCROLL_BAR_WIDTH * 0.5f);
	
	/**
	 * Alpha added per frame while the strip moves or is touched.
	 */
	static final int SCROLL_BAR_SHOW_RATE = 10;
	
	/**
	 * Alpha removed per frame once the strip is idle.
	 */
	static final int SCROLL_BAR_HIDE_RATE = 10;
	
	/**
	 * Value mAlphaColor jumps to once it passes the brightness. Because the drawn alpha is capped
	 * at 120, the bar stays fully bright for (720 - 120) / 10 = 60 idle frames before it visibly
	 * fades.
	 */
	static final int SCROLL_BAR_STAY_RATE = 720;
	
	/**
	 * Dual threshold: inertialScroll zeroes mVelocityX once its magnitude drops under this, and
	 * then eases mPosition back toward zero by this many pixels per frame.
	 */
	static final float AUTO_SCROLL_VEL = 20.0f;
	
	/** リスナー呼び出しのオーナー */
	OnGalleryListener mListener = null;
	
	/** ダウンロードグループ (参照) */
	DownloadManager.DownloadGroup mDownloadGroup = null;
	
	/** ハンドラ */
	Handler mHandler = null;
	
	/** 描画スレッド */
	UpdateDrawThread mDrawThread = null;
	
	/** スワイプ用ジェスチャ */
	GestureDetector mGestureDetector = null;
	
	
	/** 表示する画像の情報 */
	ArrayList<ThumbData> mImageList = null;
	
	/** 表示する①ページ左右の画像の描画数 */
	int mDrawCount = 0;
	
	/** 指定された最大描画数 */
	int mMaxDrawCount = 0;
	
	/** 画像をロードするページ数 */
	int mMaxLoadCount = 5;
	
	/** 現在のインデックス */
	int mCurrentIndex = -100;
	
	/** 背景色 */
	int mBackgroundColor = 0;
	
	/** スクロールバーの α */
	int mAlphaColor = 0;
	
	/** 影が入る画像の alpha値 */
	int mDimmedAlpha = 160;
	
	/** 描画変換処理用 */
	int mScreenWidth = 0;
	
	int mScreenHeight = 0;
	
	/**
	 * Top offset of every cover. When no margin is forced, it centres the cover vertically; for
	 * example, a height of 400 and a cover of 266 give (400 - 266) >> 1 = 67.
	 */
	int mScreenMargin = 0;
	
	/**
	 * Negative means no forced margin, so surfaceChanged and the size setters recompute
	 * mScreenMargin; setScreenMargin stores a value of zero or more here to keep it fixed.
	 */
	int mScreenForceMargin = -1;
	
	/**
	 * Cover size in pixels, used for cell spacing, hit testing, the decode size of bitmaps and the
	 * text shade.
	 */
	int mCoverImageWidth = (int)CommonUtils.dp(100.0f);
	
	int mCoverImageHeight = (int)CommonUtils.dp(133.0f);
	
	/** テキストのサイズ */
	float mTextSize = CommonUtils.dp(18.0f);
	
	/** 水平方向の移動速度 */
	float mVelocityX = 0.0f;
	
	/** 指定値に移動するときの移動値 */
	float mVelocityAuto = 0.0f;
	
	/** ブレーキ率 */
	float mBrake = 0.95f;
	
	/** 中心座標 */
	float mPosition = 0.0f;
	
	/** 複数設置する場合のオフセット率 */
	float mPageOffsetRate = 0.2f;
	
	/** 複数設置する場合のオフセット */
	float mPageOffset = (mCoverImageWidth * mPageOffsetRate);
	
	/** オプション */
	boolean isCircular = false;
	
	/**
	 * Display options, each switched by a public setter and read in draw and drawPage.
	 */
	boolean isDrawScroll = false;
	boolean isUseHighlight = false;
	boolean isShowInnerText = false;
	boolean isShowLowerText = false;
	boolean isShowIconText = false;
	
	
	/** 状態フラグ */
	boolean isFling = false;
	/**
	 * True while the finger drags; inertialScroll skips its ease-back to zero while this is set.
	 */
	boolean isScroll = false;
	/**
	 * Set when a touch-down halted a moving strip, so the tap that follows is not reported as a
	 * click.
	 */
	boolean isStopTouch = false;
	/**
	 * Keeps the scroll bar fading in while a finger is down, even with zero velocity.
	 */
	boolean isTouched = false;
	
	/** 描画処理に使う領域 */
	RectF mRect = null;
	
	/** 描画処理に使うペイント */
	Paint mRoughPaint = null;
	
	/**
	 * Filtered, anti-aliased paint used only when the strip is at rest; mRoughPaint is used while
	 * it moves.
	 */
	Paint mQualityPaint = null;
	
	/**
	 * Starts at alpha 0; drawScrollBar sets its alpha every frame.
	 */
	Paint mScrollPaint = null;
	
	/**
	 * Fill for the icon circle; showIconText replaces its color.
	 */
	Paint mIconPaint = null;
	
	/**
	 * Centre-aligned, so the x passed to drawText is the horizontal middle of the text.
	 */
	TextPaint mTextPaint = null;
	
	/** 下のみに影をつける処理用 */
	Bitmap mTextShade = null;
	

	/**
	 * コンストラクタ
	 * @param context
	 */
	public GalleryView(@NonNull Context context) {
		super(context);
		// Without an AttributeSet, every size and count keeps its field default.
		initialize();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public GalleryView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before initialize so that the sizes are already in place when the
		// view is set up.
		parseAttributes(attrs);
		initialize();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 */
	public GalleryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		parseAttributes(attrs);
		initialize();
	}
	
	/**
	 * 終了処理
	 * 
	 * @params
	 * @return
	 */
	@Override
	protected synchronized void onDetachedFromWindow() {
		// Drops the handler, listener and detector and stops the draw thread; clear() then
		// releases downloads and empties the list, so no covers remain after detaching.
		super.onDetachedFromWindow();
		 
		mHandler = null;
		mListener = null;
		mGestureDetector = null;
	    
	    if (mDrawThread != null) {
	    	// setRunState(false) interrupts the thread, so a paused wait() returns and the run
	    	// loop sees isRun false and exits.
	    	mDrawThread.setRunState(false);
	    	mDrawThread = null;
	    }
	    
	    mRoughPaint = null;
	    mQualityPaint = null;
	    mScrollPaint = null;
	    clear();
	}
	
	
	/**
	 * サーフェス生成時の処理
	 * 
	 * @params
	 * @return
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // Only builds the thread; surfaceChanged starts it once the surface size is known.
	    if (mDrawThread == null) {
	    	mDrawThread = new UpdateDrawThread(holder);
	    }
	}

	/**
	 * サーフェスの形状変化時の処理
	 * 
	 * @param
	 * @return
	 */
	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
		if (mScreenForceMargin < 0) mScreenMargin = ((mScreenHeight - mCoverImageHeight) >> 1);
		if (mMaxDrawCount < 1) {
			// The division is in float because mPageOffset is a float; ceil then halving gives the
			// covers per side. For example, width 1080, cover 300 and gap 60 give ceil(1080 / 360)
			// = 3, then 3 >> 1 = 1 cover on each side of the centre.
			mDrawCount = (int)Math.ceil(mScreenWidth / (mCoverImageWidth + mPageOffset));
			mDrawCount = mDrawCount >> 1;
		}
			
		// 現在のインデックスをセット
		setCurrentPage(mCurrentIndex, true);
		if (mImageList != null) {
			// loadImage returns early for inactive covers, so only those inside the window chosen
			// above start loading.
			for (ThumbData image : mImageList) {
				image.loadImage();
			}
		}
	    
		// 再描画スレッドを更新
	    if (mDrawThread != null) {
	    	// Both calls interrupt the thread so that a paused loop resumes. start is called only
	    	// while the thread is not alive, because surfaceChanged can run several times for one
	    	// thread object and a Thread cannot be started twice.
	    	mDrawThread.setRunState(true);
	    	mDrawThread.wakeUp();
	    	if (!mDrawThread.isAlive()) mDrawThread.start();
	    } else {
	    	new Exception("Draw thread not found.").printStackTrace();
	    }
	}
	
	/**
	 * サーフェス破棄時の処理
	 * 
	 * @params
	 * @return
	 */
	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
	    // The thread object is dropped here; surfaceCreated builds a new one for the next surface.
	    if (mDrawThread != null) {
	    	mDrawThread.setRunState(false);
	    	mDrawThread = null;
	    }
	    
	    if (mDownloadGroup != null) {
	    	mDownloadGroup.release();
	    	mDownloadGroup = null;
	    	// A released download never reports back, so its cover may download again.
	    	for (ThumbData image : mImageList) {
	    		image.isDownloading = false;
	    	}
	    }
	}
	
	/**
	 * 初期設定
	 * 
	 * @params
	 * @return
	 */
	private void initialize() {
		// ハンドラ初期化
		createHandler();
		
		// With the surface on top and a transparent pixel format, pixels that draw clears let the
		// window content behind show through.
		setFocusable(false);
		setZOrderOnTop(true);
		
		// サーフェスホルダの初期化
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSPARENT);
        
        // ジェスチャクラス初期化
		mGestureDetector = new GestureDetector(getContext(), new DragGestureListener());
		// Registering the double-tap listener makes single taps arrive through
		// onSingleTapConfirmed.
		mGestureDetector.setOnDoubleTapListener(new TabGestureListener());
		
		// 配列の初期化
	    mImageList = new ArrayList<ThumbData>();
		
		
		// その他のデータの初期化
		mRect = new RectF();
		
		// ペイントの初期化
		setPaints();
	}
	
	
	/**
	 * 属性値パース
	 * 
	 * @params
	 * @return
	 */
	private void parseAttributes(@Nullable AttributeSet attrs) {
		// A null set leaves all defaults in place.
		if (attrs == null) return;
		
		int data = 0;
		
		// backgroundColor is a color resource id that is resolved here; when it is absent, zero
		// keeps the background at 0, which draw skips.
		data = attrs.getAttributeResourceValue(NAMESPACE, "backgroundColor", 0);
		if (data > 0) mBackgroundColor = CompatibleUtils.getColor(getContext(), data);
		
		data = attrs.getAttributeResourceValue(NAMESPACE, "coverWidth", 0);
		// Only the width changes here; mPageOffset keeps its value from the field initializer
		// until setCoverImageSize or setCoverImageOffsetRate recompute it.
		if (data > 0) mCoverImageWidth = data;
		
		data = attrs.getAttributeResourceValue(NAMESPACE, "coverHeight", 0);
		if (data > 0) mCoverImageHeight = data;
		
		// A fixed draw count stops surfaceChanged from deriving mDrawCount from the screen width.
		data = attrs.getAttributeResourceValue(NAMESPACE, "maxDrawCount", 0);
		if (data > 0) {
			mMaxDrawCount = data;
			mDrawCount = mMaxDrawCount;
		}
		
		// The default is -1, so an explicit 0 is accepted and means no preloading beyond the drawn
		// covers.
		data = attrs.getAttributeResourceValue(NAMESPACE, "maxLoadCount", -1);
		if (data > -1) mMaxLoadCount = data;
	}
	
	/**
	 * ハンドラ生成
	 * 
	 * @params
	 * @return
	 */
	private void createHandler() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				// 通常の描画でページが変更されたときのイベント
				case PAGE_CHANGE_EVENT:
					// mCurrentIndex is read when the message is delivered, so several quick
					// changes report whatever index is current at that moment.
					if (mListener != null) {
						mListener.onPageChanged(mCurrentIndex);
					}
					break;
				
				// ファイルのダウンロード処理が終了したときのイベント
				case DownloadManager.DOWNLOAD_DONE:
					// The download flag is cleared before loadImage because loadImage returns
					// early while isDownloading is true; it then reads the file that the download
					// wrote to imagePath.
					DownloadManager.DownloadItem item = (DownloadManager.DownloadItem)msg.obj;
					if (item != null) {
						ThumbData data = (ThumbData)item.getObject();
						if (data != null) {
							data.isDownloading = false;
							data.isNoImage = false;
							data.loadImage();
						}
					}
					break;
				
				// ダウンロードが失敗したときのイベント
				case DownloadManager.DOWNLOAD_FAILED:
					Log.w(TAG, "Download failed");
					DownloadManager.DownloadItem fitem = (DownloadManager.DownloadItem)msg.obj;
					// Each item is retried at most once, and the cover is marked as having no
					// image in the meantime.
					if (!fitem.isRetried()) {
						fitem.retryDownload();
					}
					
					ThumbData data = (ThumbData)fitem.getObject();
					if (data != null) data.isNoImage = true;
					break;
				
				// ネットワークが切断されたときのイベント
				case DownloadManager.DOWNLOAD_DISCONNECTED:
					Log.i(TAG, "Network disconnected");
					DownloadManager.DownloadItem ditem = (DownloadManager.DownloadItem)msg.obj;
					if (ditem != null) {
						ThumbData data2 = (ThumbData)ditem.getObject();
						if (data2 != null) data2.isNoImage = true;
					}
					break;
				
				// メモリが不足したときのイベント
				case DownloadManager.DOWNLOAD_OUT_OF_MEMORY:
					Log.w(TAG, "Not enough memory");
					break;
				}
				return false;
			}
		});
	}
	
	
	/**
	 * ペイント系のデータを生成
	 * 
	 * @params
	 * @return
	 */
	private void setPaints() {
		// Rough paint: no anti-aliasing, dithering or filtering, which is cheaper to draw while
		// the strip moves.
		mRoughPaint = new Paint();
		mRoughPaint.setAntiAlias(false);
		mRoughPaint.setDither(false);
		mRoughPaint.setFilterBitmap(false);
		
		mQualityPaint = new Paint();
		mQualityPaint.setAntiAlias(true);
		mQualityPaint.setDither(true);
		mQualityPaint.setFilterBitmap(true);
		
		mScrollPaint = new Paint();
		mScrollPaint.setAntiAlias(true);
		// Starts fully transparent so the bar stays hidden until the strip first moves.
		mScrollPaint.setARGB(0, 200, 200, 200);
		mScrollPaint.setStyle(Paint.Style.FILL);
		
		mIconPaint = new Paint();
		mIconPaint.setAntiAlias(true);
		mIconPaint.setDither(true);
		mIconPaint.setFilterBitmap(true);
		mIconPaint.setColor(Color.RED);
		
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setDither(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setTypeface(Typeface.DEFAULT);
	}
	
	
	/**
	 * このクラスの設定値以外をすべて破棄。
	 * 
	 * @params
	 * @return
	 */
	public synchronized void clear() {
		// Releasing the group also drops its queued downloads; the display settings set on this
		// view are kept.
		if (mDownloadGroup != null) {
			mDownloadGroup.release();
			mDownloadGroup = null;
		}
		
		if (mImageList != null) {
			mImageList.clear();
		}
		
		// -100 is the no-page sentinel: onTouchEvent ignores touches and getCoverThumbData returns
		// null while the index is negative.
		mCurrentIndex = -100;
		mVelocityX = 0.0f;
		mPosition = 0.0f;
		isScroll = false;
	}


	/**
	 * draw
	 * 
	 */
	@Override
	public void draw(Canvas canvas) {
		// The thread calls this directly on the locked surface canvas.
		super.draw(canvas);
		
		// 透明化
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		// 背景の描画
		if (mBackgroundColor != 0) {
			// A color of 0 means no background, so the cleared transparent pixels remain.
			canvas.drawColor(mBackgroundColor);
		}
		
		
		// ページの描画
		boolean isPause = true;
		// Draws 2 * mDrawCount + 1 cells centred on the current index; with mDrawCount 1, that is
		// pages current-1, current and current+1 at offsets -1, 0 and 1.
		for (int i = -mDrawCount; i < mDrawCount + 1; i ++) {
			if (!drawPage(canvas, mCurrentIndex + i, i)) {
				isPause = false;
			}
		}
		
		// スクロールバー描画
		if (isDrawScroll) {
			drawScrollBar(canvas);
			// Keeps the thread running until the bar has fully faded out.
			if (mAlphaColor > 0) isPause = false;
		}
		
		// 描画の必要がなければスレッドを一時停止する
		if (mDrawThread !=null && isPause) {
			// Pausing only sets a flag; the loop waits on its next pass until wakeUp is called
			// from a touch, a page change or a finished load.
			mDrawThread.setPause();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ページが未設定の時はタッチイベントを無視
		if (mCurrentIndex < 0) {
			Log.i(TAG, "No index");
			return super.onTouchEvent(event);
		}
		
		// Any touch wakes a paused draw thread so the scroll bar and motion are redrawn.
		if (mDrawThread != null) {
			mDrawThread.wakeUp();
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					isTouched = true;
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_POINTER_UP:
					isScroll = false;
					isTouched = false;
					break;
			}
			
			// Returning true keeps the later events of the gesture coming to this view.
			mGestureDetector.onTouchEvent(event);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	
	/**
	 * 画像ひとつの描画。
	 * 
	 * @params
	 * @return
	 */
	private boolean drawPage(@NonNull Canvas canvas, int pageNum, int offset) {
		// A missing cover counts as idle, so empty cells past the ends of a non-circular list do
		// not keep the thread awake.
		ThumbData cover = getCoverThumbData(getCircularIndex(pageNum));
		if (cover == null) {
			return true;
			
		} else {
			// The centre cell's left edge is (width - cover) >> 1, and each offset step adds a
			// cover width plus the gap, with mPosition shifting all cells. For example, width
			// 1080, cover 300, gap 60 and offset 1 give 390 + 360 = 750.
			float cx = (mScreenWidth - mCoverImageWidth) >> 1;
			cx += (mPageOffset + mCoverImageWidth) * offset + mPosition;
			return drawPage(canvas, cx, cover);
		}
	}
	
	
	/**
	 * 画像ひとつの描画。
	 * 
	 * @params
	 * @return
	 */
	private boolean drawPage(@NonNull Canvas canvas, float offsetX, @Nullable ThumbData cover) {
		if (cover == null) return true;
		
		boolean isPause = true;
		// cover.x and cover.y are per-cover shifts changed by imageDrag.
		float cx = offsetX + cover.x;
		float cy = mScreenMargin + cover.y;
		
		// スクロールが停止している場合は高品質で描画する
		isPause = (mVelocityX == 0.0f && mPosition == 0.0f);
		
		Paint drawPaint = (isPause) ? mQualityPaint : mRoughPaint;
		// The alpha lives on a paint shared by all covers and is reset before each bitmap, so each
		// cover gets its own highlight level.
		if (isUseHighlight) {
			if (cover.isHighlight) {
				drawPaint.setAlpha(255);
			} else {
				drawPaint.setAlpha(mDimmedAlpha);
			}
		}
		
		// 画像の描画
		canvas.save();
		// Translating under save/restore draws the bitmap at (cx, cy) and leaves the canvas
		// untouched for the text steps.
		canvas.translate(cx, cy);
		if (cover.image != null && !cover.image.isRecycled()) {
			canvas.drawBitmap(cover.image, 0f, 0f, drawPaint);
		}
		canvas.restore();
		
		// 文字を書影内部に描画
		if (isShowInnerText) {
			drawInnerText(canvas, cx, cy, cover);
		}
		
		// 文字を下部に詳細を描画
		if (isShowLowerText) {
			drawLowerText(canvas, cx, cy, cover);
		}
		
		// アイコンテキストを描画
		if (isShowIconText) {
			drawIconText(canvas, cx, cy, cover);
		}
		
		return isPause;
	}
	
	
	/**
	 * テキストの描画処理 (内部)
	 */
	private void drawInnerText(@NonNull Canvas canvas, float offsetX, float offsetY, @NonNull ThumbData cover) {
		// The shade bitmap exists only after showInnerText(true) has created it.
		if (cover.innerText == null || cover.innerText.length() < 1
				|| mTextShade == null || mTextShade.isRecycled()) {
			return;
		}
		
		// A per-cover size changes the shared mTextSize and paint, so later text on other covers
		// keeps that size until it is changed again.
		if (cover.innerTextSize != -1.0f) setTextSize(cover.innerTextSize);
		float y = offsetY + mCoverImageHeight;
		// The shade's bottom edge lines up with the cover's bottom edge.
		canvas.drawBitmap(mTextShade, offsetX, y - mTextShade.getHeight(), mRoughPaint);
		
		// The last line's baseline sits its descent plus 20% of the size above the cover bottom;
		// earlier lines stack upward one size each, so three lines at size 18 start 36 px above
		// the last baseline.
		y = y - (mTextPaint.descent() + (mTextSize * 0.2f));
		
		String[] texts = cover.innerText.split("\n");
		float cx = offsetX + (mCoverImageWidth >> 1);
		float yPos = y - (mTextSize * (texts.length - 1));
		for (String str : texts) {
			canvas.drawText(str, cx, yPos, mTextPaint);
			yPos = yPos + mTextSize;
		}
	}
	
	/**
	 * テキストの描画処理 (下部)
	 */
	private void drawLowerText(@NonNull Canvas canvas, float offsetX, float offsetY, @NonNull ThumbData cover) {
		if (cover.lowerText == null || cover.lowerText.length() < 1) return;
		
		// The first baseline is 1.2 text sizes below the cover bottom, and each further line is
		// one size lower.
		float y = offsetY + (mCoverImageHeight + (mTextSize * 1.2f));
		
		String[] texts = cover.lowerText.split("\n");
		float cx = offsetX + (mCoverImageWidth >> 1);
		for (String str : texts) {
			canvas.drawText(str, cx, y, mTextPaint);
			y = y + mTextSize;
		}
	}
	
	/**
	 * テキストの描画処理 (アイコン)
	 */
	private void drawIconText(@NonNull Canvas canvas, float offsetX, float offsetY, @NonNull ThumbData cover) {
		if (cover.iconText == null || cover.iconText.length() < 1) return;
		
		// The circle centre sits 0.4 text size in from the top-left corner, with a radius of one
		// full size, so the circle reaches 0.6 size past the cover's left and top edges.
		float x = offsetX + (mTextPaint.getTextSize() * 0.4f);
		float y = offsetY + (mTextPaint.getTextSize() * 0.4f);
		// ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the glyph box is centred on y.
		float t = y - (mTextPaint.ascent() * 0.5f) - (mTextPaint.descent() * 0.5f);
		
		// アイコン色のセット
		if (cover.iconTextColor != -1) {
			showIconText(cover.iconTextColor);
		}
		
		canvas.drawCircle(x, y, mTextPaint.getTextSize(), mIconPaint);
		canvas.drawText(cover.iconText, x, t, mTextPaint);
	}
	
	
	/**
	 * スクロールバー表示処理
	 */
	private void drawScrollBar(@NonNull Canvas canvas) {
		// フェードイン・フェードアウトの処理
		if (mVelocityX != 0 || mVelocityAuto != 0 || isTouched) {
			mAlphaColor += SCROLL_BAR_SHOW_RATE;
			if (mAlphaColor > SCROLL_BAR_BRIGHTNESS) mAlphaColor = SCROLL_BAR_STAY_RATE;
		} else {
			mAlphaColor -= SCROLL_BAR_HIDE_RATE;
			if (mAlphaColor < 0) mAlphaColor = 0;
		}
		
		int alpha = (mAlphaColor > SCROLL_BAR_BRIGHTNESS) ? SCROLL_BAR_BRIGHTNESS : mAlphaColor;
		
		// 広さの計算
		float pages = (mImageList.size() < 2) ? 2 : mImageList.size();
		// For example, 10 covers on a 1080 px screen give a 108 px bar.
		float width = mScreenWidth / pages;
		width = (width < SCROLL_BAR_WIDTH) ? SCROLL_BAR_WIDTH : width;
		
		float horMargin = mScreenWidth - width;
		// The bar's offset is the current index over the last index, times the free track; index 3
		// of 10 with a 108 px bar gives 3 / 9 * 972 = 324.
		float cw = mCurrentIndex / (pages - 1);
		float cx = (cw * horMargin);
		float cy = mScreenHeight - SCROLL_BAR_HEIGHT;
		
		// Drag offset moves the bar proportionally: one full cell of mPosition shifts it by
		// horMargin / pages. It is subtracted because a positive mPosition means moving toward
		// earlier pages.
		cw = horMargin / pages / (mCoverImageWidth + mPageOffset);
		cw = cw * mPosition;
		cx = cx - cw;
		
		// Clamped so that overshoot at either end keeps the bar on screen.
		if (cx > mScreenWidth - width) {
			cx = mScreenWidth - width;
		} else if (cx < 0) {
			cx = 0;
		}
		
		mRect.left = cx;
		mRect.top = cy;
		mRect.right = cx + width;
		mRect.bottom = cy + SCROLL_BAR_HEIGHT;
		mScrollPaint.setAlpha(alpha);
		canvas.drawRoundRect(mRect, SCROLL_BAR_RADIUS, SCROLL_BAR_RADIUS, mScrollPaint);
	}
	
	
	/**
	 * 慣性スクロール処理。
	 * 
	 * @params
	 * @return
	 */
	private synchronized void inertialScroll() {
		// Runs on the draw thread once before each frame, and is synchronized with setCurrentPage
		// and the other synchronized methods of the view.
		if (mVelocityAuto != 0) {
			if (mVelocityAuto < 0
					&& (isCircular || mCurrentIndex > 0)) {
				// A negative velocity increases mPosition, which brings in earlier covers; at a
				// non-circular end, the auto move is cancelled instead.
				mVelocityX = -40.0f;
				
			} else if (mVelocityAuto > 0
					 && (isCircular || mCurrentIndex < mImageList.size() - 1)) {
				mVelocityX = 40.0f;
				
			} else {
				mVelocityAuto = 0.0f;
			}
		}
		
		if (mVelocityX != 0) {
			// Velocity decays by mBrake each frame before moving the strip. For example, a fling
			// of 3000 px/s gives -30, then -28.5, -27.1 and so on, and falls under 20 after eight
			// frames, when it is zeroed.
			mVelocityX = mVelocityX * mBrake;
			mPosition = mPosition - mVelocityX;
			
			if (mVelocityX < AUTO_SCROLL_VEL
					&& mVelocityX > -AUTO_SCROLL_VEL) {
				mVelocityX = 0.0f;
			}
				
			// Half a cell. Past it, the neighbouring cover is nearer the centre, so the index
			// steps and setCurrentPage shifts mPosition back by one cell. The loop repeats for
			// fast moves that cross several cells; with cover 300 and gap 60, the limit is 180.
			float limit = (mCoverImageWidth + mPageOffset) * 0.5f;
			while(mPosition > limit) {
				if (mCurrentIndex > 0 || isCircular) {
					setCurrentPage(mCurrentIndex - 1, false);
				} else {
					// At an end of a non-circular list, the strip stops at half a cell, and the
					// ease-back below then returns it to zero.
					mPosition = limit;
					mVelocityX = 0.0f;
					break;
				}
			}
			
			while(mPosition < -limit) {
				if (mCurrentIndex < mImageList.size() - 1 || isCircular) {
					setCurrentPage(mCurrentIndex + 1, false);
				} else {
					mPosition = -limit;
					mVelocityX = 0.0f;
					break;
				}
			}
		} else if (mPosition !=0 && !isScroll) {
			// After the finger lifts, mPosition snaps back by 20 px per frame; for example, 50
			// becomes 30, then 10, then 0.
			if (mPosition > AUTO_SCROLL_VEL) {
				mPosition = mPosition - AUTO_SCROLL_VEL;
			} else if (mPosition < -AUTO_SCROLL_VEL) {
				mPosition = mPosition + AUTO_SCROLL_VEL;
			} else {
				mPosition = 0.0f;
			}
		}
	}
	
	
	/**
	 * タッチ位置にある書影のインデックスを返す。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	private int checkCoverSelected(@NonNull MotionEvent event) {
		// Only the x coordinate is tested, so a tap above or below a cover in its column still
		// selects it; -1 means the tap fell between covers.
		for (int i = -mDrawCount; i < mDrawCount + 1; i ++) {
			float cx = (mScreenWidth - mCoverImageWidth) >> 1;
			cx += (mPageOffset + mCoverImageWidth) * i + mPosition;
			
			// Same x formula as drawPage, and the index is wrapped as drawPage wraps it, so a cover
			// shown past either end of a circular list is found.
			if (cx < event.getX() && event.getX() < cx + mCoverImageWidth) {
				return getCircularIndex(mCurrentIndex + i);
			}
		}
		return -1;
	}
	
	
	/**
	 * 環状に集計し直したインデックス数を計算。
	 * 
	 * @param
	 * @return
	 */
	@CheckResult
	private int getCircularIndex(int index) {
		// In a non-circular list, the index is returned unchanged even when out of range, and
		// callers check bounds. In a circular list of 5, -1 becomes 4 and 7 becomes 2.
		if (!isCircular || mImageList == null || mImageList.size() < 1) {
			return index;
		}
		
		while (index < 0) {
			index = index + mImageList.size();
		}
		
		while (index > mImageList.size() - 1) {
			index = index - mImageList.size();
		}
		return index;
	}
	
	
	/*
	 * リストアップされた画像を読み込む。。
	 */
	private void setPage(int index, boolean isReset) {
		// The window spans loadCount on each side, so mDrawCount 1 with preload 5 covers index-6
		// through index+6. This pass runs over the old index's window and frees covers that fall
		// outside the new window. mCurrentIndex still holds the old value here, and the caller
		// sets it afterwards.
		int loadCount = mDrawCount + mMaxLoadCount;
		int imageCount = loadCount + 1;
		
		for (int i = mCurrentIndex - loadCount; i < mCurrentIndex + imageCount; i ++) {
			if (-1 < i && i < mImageList.size()) {
				if (i < index - loadCount || index + loadCount < i) {
					mImageList.get(i).isActivePage = false;
					mImageList.get(i).resetImage();
					continue;
				}
			}
		}
		
		// Marks every cover in the new window active and starts its load; loadImage returns early
		// for covers that are already loading or downloading.
		for (int i = index - loadCount; i < index + imageCount; i ++) {
			if (-1 < i && i < mImageList.size()) {
				if (index - imageCount < i && i < index + imageCount) {
					mImageList.get(i).isActivePage = true;
					mImageList.get(i).loadImage();
					continue;
				}
			}
		}
	}
	
	
	/**
	 * 現在の番号から (画像の読み込み・破棄を行うために)、 <br>
	 * 表示する画像のインデックスを検索し、アクティブにする。<br>
	 * 
	 */
	private void setPageCircular(int index, boolean isReset) {
		// Same two passes as setPage, but with wrapped indices. Unlike setPage, it also sets
		// mCurrentIndex, applies the reset and wakes the thread itself, and setCurrentPage repeats
		// those steps afterwards.
		int loadCount = mDrawCount + mMaxLoadCount;
		int imageCount = loadCount + 1;
		
		int safeIndex = 0;
		for (int i = mCurrentIndex - loadCount; i < mCurrentIndex + imageCount; i ++) {
			safeIndex = getCircularIndex(i);
			
			if (-1 < safeIndex && safeIndex < mImageList.size()) {
				// A wrapped slot is freed only if it also lies outside the new window after
				// shifting by the list size. For example, with size 20, new index 1 and loadCount
				// 6, slot 17 (from -3) stays because it is above 1 - 6 + 20 = 15.
				if ((safeIndex < index - loadCount || index + loadCount < safeIndex)
						&& (safeIndex == i
								|| (safeIndex <= index - loadCount + mImageList.size()
										&& index + loadCount - mImageList.size() <= safeIndex))) {
					
					mImageList.get(safeIndex).isActivePage = false;
					mImageList.get(safeIndex).resetImage();
					continue;
				}
			}
		}
		
		for (int i = index - loadCount; i < index + imageCount; i ++) {
			safeIndex = getCircularIndex(i);
			
			if (-1 < safeIndex && safeIndex < mImageList.size()) {
				if (!(index - imageCount < safeIndex && safeIndex < index + imageCount)
					&& !(safeIndex != i && mImageList.size() - 1 - imageCount > safeIndex)
					&& !(safeIndex < index - mImageList.size() + imageCount)) {
					
					continue;
				}
					
				mImageList.get(safeIndex).isActivePage = true;
				mImageList.get(safeIndex).loadImage();
			}
		}
		
		if (isReset) {
			mPosition = 0.0f;
			mVelocityX = 0.0f;
		}
		mCurrentIndex = index;
		mVelocityAuto = 0.0f;
		
		if (mDrawThread != null) {
	    	mDrawThread.wakeUp();
	    }
	}
	
	
	/**
	 * 暗い状態で書影の下部に表示する
	 * 
	 */
	private void createTextShade() {
		// Builds a cover-wide bitmap 40% of the cover height as a backdrop for inner text; a 266
		// px cover gets a (int)(266 * 0.4) = 106 px shade. Any earlier shade is recycled first.
		if (mTextShade != null && !mTextShade.isRecycled()) mTextShade.recycle();
		int plateauHeight = (int)(mCoverImageHeight * 0.4f);
		
		mTextShade = Bitmap.createBitmap(mCoverImageWidth, plateauHeight, Bitmap.Config.ARGB_8888);
		// A gradient from fully transparent at the top to opaque black at the bottom.
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0xFF000000});
		
		Bitmap gradBmp = Bitmap.createBitmap(mCoverImageWidth, plateauHeight, Bitmap.Config.ARGB_8888);
		Canvas mainCanvas =  new Canvas(mTextShade);
		Canvas gradCanvas =  new Canvas(gradBmp);
		
		grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		grad.setBounds(0, 0, mCoverImageWidth, plateauHeight);
		grad.draw(gradCanvas);
		
		mainCanvas.save();
		mainCanvas.translate(0, plateauHeight);
		mainCanvas.scale(1.0f, -1.0f);
		// The translate and scale are undone by restore before drawBitmap, so the gradient is
		// copied as drawn: clear at the top, black at the bottom.
		mainCanvas.restore();
		mainCanvas.drawBitmap(gradBmp, 0, 0, mQualityPaint);
	}
	
	
	
	//---------------------------------------------------------- publics --------------------------------------------------------
	
	
	/**
	 * 再描画。
	 * 
	 * @params
	 * @return
	 */
	public void updateImages() {
		// Jumps to the first page with a reset, which reloads the covers around it.
		setCurrentPage(0, true);
	}
	
	/**
	 * 描画とダウンロードを一時停止する。
	 * 
	 * @params
	 * @return
	 */
	public void onPause() {
		// The thread stays paused until the next wakeUp, which a touch, a page change or a
		// finished load also triggers.
		if (mDrawThread != null) mDrawThread.setPause();
		if (mDownloadGroup != null) mDownloadGroup.suspendDownload();
	}
	
	/**
	 * 描画とダウンロードを再開する。
	 * 
	 * @params
	 * @return
	 */
	public void onResume() {
	    if (mDrawThread != null) mDrawThread.wakeUp();
	    if (mDownloadGroup != null) mDownloadGroup.resumeDownload();
	    
	    // スクロール停止
	    isScroll = false;
	}
	
	
	
	/**
	 * 現在のページをセット。
	 * 
	 * @params
	 * @return
	 */
	public synchronized void setCurrentPage(int page, boolean isReset) {
		// In a non-circular list, an out-of-range page clamps to the nearest end and forces a
		// reset. An empty list returns without change, so the index stays at -100 until covers
		// exist.
		int index = getCircularIndex(page);
		if (index < 0) {
			if (mImageList.size() > 0) {
				isReset = true;
				index = 0;
				page = 0;
			} else {
				return;
			}
		} else if (index >= mImageList.size()) {
			if (mImageList.size() > 0) {
				isReset = true;
				index = mImageList.size() - 1;
				page = index;
			} else {
				return;
			}
		}
		
		// 環状に折り返した場合は移動方向が逆になる
		if (mCurrentIndex < index) {
			if (index != page) {
				mPosition -= (mPageOffset + mCoverImageWidth);
			} else {
				mPosition += (mPageOffset + mCoverImageWidth);
			}
		} else if (mCurrentIndex > index) {
			if (index != page) {
				mPosition += (mPageOffset + mCoverImageWidth);
			} else {
				mPosition -= (mPageOffset + mCoverImageWidth);
			}
		}
		
		// 数枚の画像を読み込む
		if (isCircular) {
			setPageCircular(index, isReset);
		} else {
			setPage(index, isReset);
		}
		
		// A reset discards the drag offset and any motion, so the new page is shown centred.
		if (isReset) {
			mPosition = 0.0f;
			mVelocityX = 0.0f;
		}
		mCurrentIndex = index;
		mVelocityAuto = 0.0f;
		
		if (mListener != null) {
			// Posted instead of called directly, because inertialScroll calls this method on the
			// draw thread.
			mHandler.sendEmptyMessage(PAGE_CHANGE_EVENT);
		}
		if (mDrawThread != null) {
	    	mDrawThread.wakeUp();
	    }
	}
	
	
	
	/**
	 * 新しい画像データを調達
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	@NonNull
	public synchronized ThumbData obtain() {
		// Appends the entry at the end, so its index is the list size before the call. It loads
		// nothing until a page change or surfaceChanged marks it active.
		ThumbData data = new ThumbData();
		mImageList.add(data);
		return data;
	}
	
	/**
	 * リスナ設定
	 * 
	 * @params
	 * @return
	 */
	public void setOnGalleryListener(@Nullable OnGalleryListener listener) {
		mListener = listener;
	}
	
	/**
	 * 書影リストの背景色指定
	 * 
	 * @params
	 * @return
	 */
	@Override
	public void setBackgroundColor(@ColorInt int color) {
		// Overrides the View method without calling it; draw paints this color each frame, and 0
		// means none.
		mBackgroundColor = color;
	}
	

	/**
	 * 書影のハイライト表示を使うかどうか
	 * 
	 * @params
	 * @return
	 */
	public void setHighlight(boolean set) {
		// Both paints are reset to opaque because drawPage stops setting their alpha once
		// highlighting is off.
		isUseHighlight = set;
		if (!isUseHighlight) {
			mQualityPaint.setAlpha(255);
			mRoughPaint.setAlpha(255);
		}
	}
	
	/**
	 * 書影のハイライト表示をつける。<br>
	 * 他はすべて外す。
	 * 
	 * @params
	 * @return
	 */
	public void setHighlight(int index) {
		// An index outside the list clears every highlight.
		for (int i = 0; i < mImageList.size(); i ++) {
			ThumbData data = getCoverThumbData(i);
			if (data != null) data.isHighlight = (i == index) ? true : false;
		}
	}
	
	/**
	 * ハイライトされていない書影の alpha値を指定。
	 * 
	 * @params
	 * @return
	 */
	public void setDimmedAlpha(int alpha) {
		// Passed to Paint.setAlpha, so values range from 0 to 255.
		mDimmedAlpha = alpha;
	}
	
	/**
	 * 書影のサイズを指定。
	 * 
	 * @params
	 * @return
	 */
	public void setCoverImageSize(int width, int height) {
		// mDrawCount and the text shade are not recomputed here; surfaceChanged or setMaxDrawCount
		// update the draw count.
		mCoverImageWidth = width;
		mCoverImageHeight = height;
		
		if (mScreenForceMargin < 0) mScreenMargin = ((mScreenHeight - mCoverImageHeight) >> 1);
		
		// 書影間のオフセットを更新。
		mPageOffset = (mCoverImageWidth * mPageOffsetRate);
	}
	
	
	
	/**
	 * 書影間のオフセット率を指定。
	 * 
	 * @params
	 * @return
	 */
	public void setCoverImageOffsetRate(float setRate) {
		mPageOffsetRate = setRate;
		
		// 書影間のオフセットを更新。
		mPageOffset = (mCoverImageWidth * mPageOffsetRate);
	}
	
	/**
	 * 上端からの距離を強制的に指定。
	 * 
	 * @params
	 * @return
	 */
	public void setScreenMargin(int margin) {
		// A negative margin restores vertical centring.
		mScreenForceMargin = margin;
		mScreenMargin = margin;
		
		if (mScreenForceMargin < 0) mScreenMargin = ((mScreenHeight - mCoverImageHeight) >> 1);
	}
	
	/**
	 * 描画する書影の数を指定。
	 * 
	 * @params
	 * @return
	 */
	public void setMaxDrawCount(int count) {
		// A count below 1 keeps any earlier fixed count; only when none was ever set is mDrawCount
		// derived from the width, as in surfaceChanged.
		if (count > 0) {
			mMaxDrawCount = count;
			mDrawCount = mMaxDrawCount;
		}
			
		if (mMaxDrawCount < 1) {
			mDrawCount = (int)Math.ceil(mScreenWidth / (mCoverImageWidth + mPageOffset));
			mDrawCount = mDrawCount >> 1;
		}
	}
	
	/**
	 * 描画する書影の数を先読み数も含めて指定
	 * 
	 * @params
	 * @return
	 */
	public void setMaxDrawCount(int drawCount, int loadCount) {
		setMaxDrawCount(drawCount);
		setMaxLoadCount(loadCount);
	}
	
	/**
	 * 先読み数を指定
	 * 
	 * @params
	 * @return
	 */
	public void setMaxLoadCount(int count) {
		// Negative counts are ignored; 0 disables preloading.
		if (count > -1) mMaxLoadCount = count;
	}
	
	/**
	 * 環状に表示するかどうか
	 * 
	 * @params
	 * @return
	 */
	public void setCircular(boolean set) {
		// Takes effect from the next setCurrentPage and the next frame's index wrapping.
		isCircular = set;
	}
	
	/**
	 * スクロールバーを描画するかどうか
	 * 
	 * @params
	 * @return
	 */
	public void showScrollBar(boolean set) {
		isDrawScroll = set;
	}
	
	/**
	 * 書影内部に文字を描画する
	 */
	public void showInnerText(boolean set) {
		isShowInnerText = set;
		// The shade is built on first use and reused afterwards.
		if (isShowInnerText && (mTextShade == null || mTextShade.isRecycled())) {
			createTextShade();
		}
	}
	
	/**
	 * 書影下部に文字を描画する
	 */
	public void showLowerText(boolean set) {
		isShowLowerText = set;
	}
	
	/**
	 * 書影左上にテキストと一緒にアイコンを描く
	 */
	public void showIconText(@ColorInt int color) {
		// Transparent turns the icon off; any other color is applied to the paint shared by all
		// covers.
		if (color == Color.TRANSPARENT) {
			isShowIconText = false;
		} else {
			isShowIconText = true;
			mIconPaint.setColor(color);
		}
	}
	
	
	/**
	 * テキスト描画の色
	 */
	public void setTextColor(@ColorInt int color) {
		mTextPaint.setColor(color);
	}
	
	/**
	 * テキスト描画のサイズ
	 */
	public void setTextSize(float size) {
		mTextSize = size;
		mTextPaint.setTextSize(mTextSize);
	}
	

	
	/**
	 * 現在のアイテムをスレッドが停止している場合でも返す。<br>
	 * メインスレッドで使うこと。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	@Nullable
	public ThumbData getCoverThumbData() {
		// Returns null while no page is set, because -100 fails the bounds check.
		return getCoverThumbData(mCurrentIndex);
	}
	
	
	/**
	 * 現在のアイテムをスレッドが停止している場合でも返す。<br>
	 * メインスレッドで使うこと。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	@Nullable
	public ThumbData getCoverThumbData(int index) {
		// Takes a raw list index, which is not wrapped even in circular mode.
		if (-1 < index && index < mImageList.size()) {
			return mImageList.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * 現在のアイテムのサムネイルをスレッドが停止している場合でも返す。<br>
	 * メインスレッドで使うこと。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	@Nullable
	public Bitmap getCoverImage() {
		ThumbData cover = getCoverThumbData();
		// Returns null until the cover's load finishes; resetImage later recycles this bitmap on a
		// background thread.
		return (cover != null) ? cover.image : null;
	}
	
	/**
	 * 現在のアイテムの画像パスをスレッドが停止している場合でも返す。<br>
	 * メインスレッドで使うこと。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	@Nullable
	public String getCoverImagePath() {
		ThumbData cover = getCoverThumbData();
		return (cover != null) ? cover.imagePath : null;
	}
	
	/**
	 * 表紙がロードされた状態かどうか
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	public boolean isCurrentPageLoaded() {
		ThumbData cover = getCoverThumbData();
		return (cover != null && cover.isLoaded());
	}
	
	/**
	 * 現在のページを返す。
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	public int getCurrentPage() {
		return mCurrentIndex;
	}
	
	/**
	 * 現在のページは本棚の表紙ですか？
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	public boolean isFirstPage() {
		// Compares against the raw index, so all three checks read the -100 sentinel as well.
		return (mCurrentIndex == 0);
	}
	
	/**
	 * 現在のページは本棚の背表紙ですか？
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	public boolean isLastPage() {
		return (mCurrentIndex == mImageList.size() - 1);
	}
	
	/**
	 * 現在のページは本棚の中盤ですか？
	 * 
	 * @params
	 * @return
	 */
	@CheckResult
	public boolean isMiddlePage() {
		// Also true while no page is set, since -100 matches neither end.
		return (mCurrentIndex != 0
				&& mCurrentIndex != mImageList.size() - 1);
	}
	
	
	//---------------------------------------------------------- Inner Classes --------------------------------------------------------
	
	
	/**
	 * クリックイベントを検知する中継リスナ
	 * 
	 */
	public static abstract class OnGalleryListener {
		/**
		 * 書影がクリックされたときの処理
		 * 
		 * @param x 座標
		 * @param y 座標
		 */
		public void onClicked(float x, float y){}
		
		/**
		 * 長押し書影がクリックされたときの処理
		 * 
		 * @param x 座標
		 * @param y 座標
		 */
		public void onLongClicked(float x, float y){}
		
		/**
		 * 書影がクリックされたときの処理
		 * 
		 * @param info 書影の情報等 {@link ThumbData}
		 */
		public void onItemClicked(float x, float y, int index, @NonNull ThumbData info){}
		
		/**
		 * 書影が長押しされたときの処理
		 * 
		 * @param info 書影の情報等 {@link ThumbData}
		 */
		public void onItemLongClicked(float x, float y, int index, @Nullable ThumbData info){}
		
		/**
		 * 本棚のページが変わったときの処理
		 * 
		 * @param index 本棚のインデックス
		 */
		public void onPageChanged(int index){}
	}
	
	
	
	/**
	 * 本棚に表示されるインデックスとデータを保持する情報
	 * 
	 */
	public class ThumbData {
		/** 書影の画像パス (絶対パス) */
		public String imagePath = null;
		
		/** 書影の画像URL (ネット上のデータ) */
		public String imageUrl = null;
		
		/** 書影内部文字 */
		public String innerText = null;
		
		/** 書影下部文字 */
		public String lowerText = null;
		
		/** 書影アイコン付加文 */
		public String iconText = null;
		
		/** 内部文字のサイズ。 */
		public float innerTextSize = -1.0f;
		
		/** アイコンカラー */
		public int iconTextColor = -1;
		
		/** 任意のタグ */
		public Object tag = null;
		
		/** ダウンロード用アイテム */
		DownloadManager.DownloadItem item = null;
		
		/** 書影の画像 */
		Bitmap image = null;
		
		/** 書影の画像横幅 */
		int width = 0;
		
		/** 書影の画像縦幅 */
		int height = 0;
		
		/** 描画X座標 */
		float x = 0.0f;
		
		/** 描画Y座標 */
		float y = 0.0f;
		
		/** 画像を読み込む対象のページかどうか */
		boolean isActivePage = false;
		
		/** スクリーンに対してハイライトするかどうか */
		boolean isHighlight = false;
		
		/** 読み込み中のフラグ */
		boolean isLoading = false;
		/**
		 * Set while a download item is queued; it blocks loadImage so the file is not read before
		 * the download completes.
		 */
		boolean isDownloading = false;
		
		/** 「画像なし」画像を表示するフラグ */
		boolean isNoImage = false;
		

		/**
		 * 画像をロードした状態かどうか
		 * 
		 * @return
		 */
		@CheckResult
		public boolean isLoaded() {
			// A recycled bitmap counts as not loaded.
			return (image != null && !image.isRecycled());
		}
		
		/**
		 * 画像をメモリから破棄します。<br>
		 * ダウンロード中の場合はキャンセルとなります。
		 * 
		 */
		 protected void resetImage() {
			// Removing the queued item means a download in progress never reports back for this
			// cover.
			if (mDownloadGroup != null) {
				mDownloadGroup.removeItem(item);
				isDownloading = false;
			}
			
			// 画像を破棄
			new PriorityAsyncTask<Bitmap, Void, Void>(10) {
	            @Override
	            protected Void doInBackground(Bitmap... bitmaps) {
	            	for (Bitmap img : bitmaps) {
		            	if (img != null && !img.isRecycled()) {
		            		img.recycle();
		            	}
	            	}
	            	System.gc();
	                return null;
	            }
	            
	        }.execute(image);
	        
	        // 値の初期化
			isNoImage = false;
			// Clearing isLoading lets a later loadImage start a new task.
			isLoading = false;
			image = null;
			item = null;
			width = 0;
			height = 0;
		}
		
		/**
		 * 画像をファイルからロードします
		 * 
		 */
		@SuppressLint("StaticFieldLeak")
		protected void loadImage() {
			// 非アクティブ、あるいはロード処理中の場合
			if (!isActivePage || isLoading || isDownloading
					|| imagePath == null || imagePath.length() < 1) {
				// Skips inactive covers, covers already loading or downloading, and covers without
				// a path.
				return;
			}
			
			// 画像をロードする。
			isLoading = true;
			// Decoding runs in the background; onPostExecute then updates the fields.
			new PriorityAsyncTask<Void, Void, Bitmap>() {
	            @Override
	            protected Bitmap doInBackground(Void... v) {
	            	Bitmap data = null;
	            	File file = new File(imagePath);
	            	if (file.exists()) {
	            		// Decoded scaled to fit the current cover size.
	            		data = MediaUtils.loadBitmapFromFile(imagePath, mCoverImageWidth, mCoverImageHeight, MediaUtils.SCALE_TO_FIT);
	            		if (data == null) {
	            			int error = MediaUtils.getLastErrorCode();
	            			if (DebugUtils.isDebugMode) {
	                			Log.w(TAG, "Failed to load image: " + MediaUtils.getLastErrorCodeToString(error));
	                		}
	                		
	                		// デコードできない場合はファイルを破棄
	                		if (error == MediaUtils.ERROR_DECODE_FAILED) {
	                			// Deleting the undecodable file clears imagePath for the download
	                			// that onPostExecute starts next.
	                			file.delete();
	                		}
	            		}
	            	}
	            	return data;
	            }
	            
	            @Override
	            protected void onPostExecute(Bitmap data) {
	            	if (data != null && !data.isRecycled()) {
	            		GalleryView.ThumbData.this.isNoImage = false;
						// Any bitmap loaded earlier is recycled before it is replaced.
						if (image != null && !image.isRecycled()) image.recycle();
						image = data;
						
						if (mDrawThread != null) {
							mDrawThread.wakeUp();
						} else {
							// 解放された時に残っている可能性もある。
							image.recycle();
							image = null;
						}
	        		} else {
	        			// A missing or undecodable file falls back to a download, but only while a
	        			// surface exists.
	        			if (mDrawThread != null) {
	        				loadImageFromUrl();
	        			}
	        		}
					isLoading = false;
	            }
	        }.execute();
		}
		
		
		/**
		 * 画像をURLからロードします
		 * 
		 */
		protected void loadImageFromUrl() {
			// Both a source URL and a destination path are needed, since the download writes to
			// imagePath.
			if (imageUrl == null || imagePath == null) {
				Log.w(TAG, "Image data invalid: "+ ((imageUrl == null) ? "no url " : "") +( (imagePath == null) ? "no path" : ""));
				return;
			}
			if (isDownloading) return;
			// Cleared by DOWNLOAD_DONE, resetImage or surfaceDestroyed; until then it blocks both
			// loadImage and a second queueing.
			isDownloading = true;
			
			// 必要ならダウンロードグループを生成する。
			if (mDownloadGroup == null) {
				// The group is created lazily and bound to mHandler, so results arrive in the
				// callback built by createHandler.
				mDownloadGroup = DownloadManager.newGroup(mHandler);
				mDownloadGroup.setPriority(1);
			}
			
			// This cover is attached as the item's object, and the handler gets it back through
			// getObject.
			item = mDownloadGroup.addItem(imageUrl, imagePath, ThumbData.this);
			item.loadImage(true); // ひとまずロードする。
		}
		
		
		/**
		 * 移動時に位置をずらす。
		 * 
		 * @params
		 * @return
		 */
		protected void imageDrag(float x, float y) {
			// Subtracts from the cover's own shift, which drawPage adds to the cell position.
			this.x -= x;
			this.y -= y;
		}
    }
	
	
	/**
	 * 描画スレッド
	 * 
	 * スレッドプライアリティを上げます。
	 */
	class UpdateDrawThread extends Thread {
		final SurfaceHolder mHolder;
		
		boolean isRun = false;
		boolean isPause = false;


		public UpdateDrawThread(@NonNull SurfaceHolder holder) {
			mHolder = holder;
			isRun = false;
		}
		
		public void setRunState(boolean state) {
			isRun = state;
			// The interrupt breaks a wait(), so the loop re-checks isRun at once.
			interrupt();
		}
		
		public void setPause() {
			// Takes effect at the top of the next loop pass.
			isPause = true;
		}
		
		public void wakeUp() {
			// Interrupts only while paused, so a running loop is not left with a pending interrupt
			// that would end its next wait() at once.
			if (isPause) {
				isPause = false;
				interrupt();
			}
		}
		
		@Override
		public void run() {
			Canvas c = null;
			// Display priority keeps frame production ahead of normal background work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			
			while (isRun) {
				if (isPause) {
					try {
						synchronized (this) {
							// Nothing calls notify on this thread, so only an interrupt from
							// wakeUp or setRunState ends the wait.
							wait();
						}
					} catch (InterruptedException e) {
						// 特に何もしない。
					}
					continue;
				}
				
				// Motion is advanced before each frame, so draw sees the updated index and offset.
				inertialScroll();
				
				try {
					c = mHolder.lockCanvas();
					if (c != null) {
						synchronized (mHolder) {
							draw(c);
						}
					}
					
				} catch (Exception e) {
					Log.e(TAG, "Failed to draw: " + e);
					e.printStackTrace();
					
				} finally {
					// draw結果を反映する。
					try {
						// Posting in finally ensures a locked canvas is released even when draw
						// throws.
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
	 * ドラッグによる変化を感知
	 * 
	 */
	class DragGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Touching a moving strip stops it at once and marks the touch, so the tap is not also
			// treated as a click.
			if (mVelocityX != 0) {
				isStopTouch = true;
				mVelocityX = 0.0f;
				mVelocityAuto = 0.0f;
				
			} else {
				isStopTouch = false;
			}
			return false;
		}
		
		
		@Override
		public boolean onScroll(MotionEvent prev, MotionEvent curr, float distanceX, float distanceY) {
			isScroll = true;
			// Blends twice the new drag distance with the previous velocity, scaled by 0.33; for
			// example, a distance of 30 and a previous 30 give (30 + 30 + 30) * 0.33 = 29.7. A
			// finger moving left gives a positive distance, which brings in later covers.
			mVelocityX = (distanceX + (distanceX + mVelocityX)) * 0.33f;
			return false;
		}
		
		
		@Override
		public boolean onFling(MotionEvent prev, MotionEvent curr, float velocityX, float velocityY) {
			// Fling velocity is in px/s and positive to the right, while drag distance is positive
			// to the left, so it is negated and scaled to a per-frame step.
			mVelocityX = -velocityX * 0.01f;
			isFling = true;
			isScroll = false;
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent event) {
		}
		

		@Override
		public void onLongPress(MotionEvent event) {
			// 振動フィードバックを入れる。
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			
			if (mListener != null) {
				mListener.onLongClicked(event.getX(), event.getY());
				
				// A tap between covers yields -1, and any out-of-range index yields null data, so
				// only onLongClicked fires.
				int index = checkCoverSelected(event);
				ThumbData data = getCoverThumbData(index);
				if (data != null) {
					mListener.onItemLongClicked(event.getX(), event.getY(), index, data);
				}
			}
		}
	}
	
	
	/**
	 * シングルタップを検知するリスナ
	 * 
	 */
	class TabGestureListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return false;
		}
		
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return false;
		}
		
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Delivered only after the double-tap timeout, and suppressed when the touch-down
			// stopped a moving strip.
			if (mListener != null && !isStopTouch) {
				mListener.onClicked(event.getX(), event.getY());
				
				int index = checkCoverSelected(event);
				ThumbData data = getCoverThumbData(index);
				if (data != null) {
					mListener.onItemClicked(event.getX(), event.getY(), index, data);
				}
			}
			return false;
		}
	}
}
