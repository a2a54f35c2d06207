package com.calvovo.common.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * 大きなテクスチャを扱える端末用の紙面ビューです。<br>
 * 
 * 描画と操作は {@link PaperView} と同じで、 <br>
 * 画像をより大きなサイズで読み込み、 <br>
 * リスナをアクティビティの UI スレッドで呼び出します。 <br>
 */
public class RenderView extends PaperView {
	
	/** 読み込む画像の最大サイズ */
	static final int MAX_IMAGE_SIZE = 4096;
	

	/**
	 * コンストラクタ
	 * @param context
	 */
	public RenderView(@NonNull Context context) {
		super(context);
		mMaxImageSize = MAX_IMAGE_SIZE;
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public RenderView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mMaxImageSize = MAX_IMAGE_SIZE;
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 */
	public RenderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mMaxImageSize = MAX_IMAGE_SIZE;
	}
	
	/**
	 * リスナ設定
	 */
	public void setOnRenderViewListener(@Nullable final OnRenderViewListener listener) {
		if (listener == null) {
			setOnPaperListener(null);
			return;
		}
		
		setOnPaperListener(new OnPaperListener() {
			@Override
			public void onPageChanged(final int index) {
				listener.mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onPageChanged(index);
					}
				});
			}
			
			@Override
			public void onArticleClicked(final float x, final float y, @NonNull final MarkerData data) {
				listener.mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onArticleClicked(x, y, data);
					}
				});
			}
		});
	}
	
	
	/**
	 * ページの変更と記事のクリックを、指定したアクティビティの UI スレッドで受け取るリスナ
	 */
	public static abstract class OnRenderViewListener {
		final Activity mActivity;
		
		public OnRenderViewListener(@NonNull Activity activity) {
			mActivity = activity;
		}
		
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
}
