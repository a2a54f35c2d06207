/*
 * Shows the user's scrapped articles as a checkable list with thumbnails, and lets the user share,
 * delete or open them. ScrapBook runs loading, sharing and removal as background PriorityAsyncTask
 * jobs. Their results come back in onPostExecute, where isDestroyed stops any work after the
 * activity is gone. The inner ArticleAdapter keeps the article rows plus one trailer row
 * (totalCount of zero or more) that carries the total and the full udno list. Binding that trailer
 * asks ScrapBook for the next page, so paging follows scrolling. Selection lives in each
 * ArticleInfo.isChecked, and the adapter's counters feed the select count, total count and
 * select-all box in the activity layout.
 */
package com.calvovo.dss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.DownloadManager.DownloadGroup;
import com.calvovo.common.net.DownloadManager.DownloadItem;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.GlobalVariables.MediaInfo;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity that owns the scrap list. isTouchDisabled blocks touches and further launches from the
 * moment another activity is started until onResume, so a double tap cannot open two screens.
 */
public class ScrapBook extends Activity {
	static final String TAG = "BF_Scrap";
	
	CustomDialog mDialog = null;
	ArticleAdapter mListAdapter = null;
	/**
	 * Set in onDestroy. Async callbacks check it before touching views or showing toasts.
	 */
	boolean isDestroyed = false;
	boolean isTouchDisabled = false;
	boolean isLoadingMore = false;	// a page request is pending
	
	/**
	 * Returning true consumes the event, so while a launched activity is pending no view in this
	 * screen receives it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Routes every plain launch, including the share chooser, through startActivityForResult with
	 * request code -1, so the duplicate-launch guard applies to it too. Since -1 is not 0,
	 * onActivityResult ignores its result.
	 */
	@Override
	public void startActivity(Intent intent) {
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}

		// Set before the launch and cleared in onResume; a second call in between is dropped.
		isTouchDisabled = true;

		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.setLandscapeSupport(this);

		setContentView(R.layout.activity_scrapbook);
		
		initialize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the touches that startActivityForResult disabled, since resuming means the
		// launched screen has returned.
		isTouchDisabled = false;
		
		// Either global flag makes this screen close itself on return, so the screen below it in
		// the stack resumes instead.
		if(GlobalVariables.isLogoutMode) {
			finish();
			return;
		}
		
		if(GlobalVariables.isMoveToMain) {
			finish();
			return;
		}
		
		// Restarts the thumbnail downloads that onPause suspended.
		if(mListAdapter != null) {
			mListAdapter.resumeDownload();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mListAdapter != null) {
			mListAdapter.suspendDownload();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Async callbacks check isDestroyed or a null mListAdapter before touching the list, so
		// releasing here is not undone by a late result.
		super.onDestroy();
		isDestroyed = true;

		GlobalVariables.removeProgressView();

		if(mListAdapter != null) {
			mListAdapter.release();
			mListAdapter = null;
		}

		mDialog = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes only from showArticle. When logout or move-to-main is pending,
		// onResume will finish this screen, so no reload is done.
		if(requestCode == 0) {
			if(GlobalVariables.isLogoutMode || GlobalVariables.isMoveToMain) {
				return;
			}
			
			switch(resultCode) {
				// clear() also drops the stored trailer and its udno list, so getMoreScrapList
				// starts again from the first page, this time with a progress dialog.
				case ImageViewer.RESULT_FULL_REFRESH: {
					mListAdapter.clear();
					mListAdapter.notifyDataSetChanged();
					
					getMoreScrapList(true);
					
					break;
				}
				// This result replaces the list with the one the viewer sends back. The viewer
				// gets no trailer row, so setList keeps the one the list had.
				case ImageViewer.RESULT_PARTIAL_REFRESH: {
					if(data != null) {
						ArrayList<ArticleInfo> dataList = (ArrayList<ArticleInfo>)data.getSerializableExtra("articleList");
						if(dataList != null) {
							mListAdapter.setList(dataList);
							mListAdapter.notifyDataSetChanged();
						}
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Order matters: the adapter must exist before getMoreScrapList, whose background step returns
	 * null when mListAdapter is null.
	 */
	private void initialize() {
		initButtons();
		initList();
		getMoreScrapList(true);
	}

	private void initButtons() {
		ImageButton button = null;
		
		button = (ImageButton)findViewById(R.id.scrap_close_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		button = (ImageButton)findViewById(R.id.scrap_share_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null means share every checked article rather than one given article.
				shareArticle(null);
			}
		});
		
		button = (ImageButton)findViewById(R.id.scrap_delete_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteArticle();
			}
		});
		
		CheckBox checkbox = (CheckBox)findViewById(R.id.scrap_select_all);
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListAdapter != null) {
					mListAdapter.selectAll();
				}
			}
		});
	}
	
	private void initList() {
		// Scrap mode with checkboxes shown; setCheckboxVisibility(true) also zeroes the select
		// count.
		mListAdapter = new ArticleAdapter();
		mListAdapter.setScrapType(true);
		mListAdapter.setCheckboxVisibility(true);

		ListView listView = (ListView)findViewById(R.id.scrap_content);
		listView.setAdapter(mListAdapter);
	}
	
	/**
	 * Shares one article or, when articleInfo is null, all checked ones. In the background, each
	 * article's image is fetched into the external cache if missing. MediaUtils.createShareImage
	 * then writes a captioned copy under cache/temp, and its URI is collected for a SEND or
	 * SEND_MULTIPLE intent shown in a chooser.
	 */
	private void shareArticle(final ArticleInfo articleInfo) {
		ArrayList<ArticleInfo> articleList = null;

		if(articleInfo == null) {
			articleList = mListAdapter.getCheckedList();
		} else {
			articleList = new ArrayList<ArticleInfo>();
			articleList.add(articleInfo);
		}

		// With nothing to share, return before the progress view is shown, so there is nothing to
		// remove.
		if(articleList == null || articleList.size() < 1) {
			return;
		}

		GlobalVariables.createProgressView(this, R.string.share_progress);
		// Stores the list being shared in the globals and clears the single-article slot before
		// the background work starts.
		GlobalVariables.tempArticle = null;
		GlobalVariables.tempArticleList = articleList;

		ArticleInfo[] articleArray = articleList.toArray(new ArticleInfo[articleList.size()]);

		new PriorityAsyncTask<ArticleInfo, Void, Intent>() {
			@Override
			protected Intent doInBackground(ArticleInfo... params) {
				ArrayList<Uri> imageUris = new ArrayList<>();
				Intent intent = new Intent(Intent.ACTION_SEND);
				File cacheDir = null;

				intent.setType("image/jpeg");
				intent.putExtra("com.calvovo.common.intent.saveFolderPath", getString(R.string.save_path));

				// Without external storage there is no cache path; returning null makes
				// onPostExecute show the error toast.
				cacheDir = getExternalCacheDir();

				// 이미지 다운로드
				if(cacheDir == null || !cacheDir.exists()) {
					return null;
				}
				
				Uri resultUri = null;

				for(ArticleInfo articleInfo : params) {
					// Articles with no imagePath or no imageName add nothing to the share and are
					// skipped.
					if(articleInfo.imagePath == null || articleInfo.imagePath.length() < 1) {
						continue;
					}

					File file = null;

					// The cache path mirrors the server path as cacheDir + imagePath + imageName.
					// The file is downloaded only when it is missing or empty, so an earlier copy
					// is reused.
					if(articleInfo.imageName != null && articleInfo.imageName.length() > 0) {
						StringBuilder path = new StringBuilder();
						path.append(cacheDir.getAbsolutePath());
						path.append(articleInfo.imagePath);
						path.append(articleInfo.imageName);

						file = new File(path.toString());
						if(!file.exists() || file.length() < 1L) {
							NetworkConnection.downloadFile(NetworkConnection.cdn(articleInfo.imagePath, articleInfo.imageName),
									null, null, path.toString());
						}
					} else {
						continue;
					}
					
					// The caption is the section name, then a bracketed part with the category
					// (only when R.bool.show_category is set) and the page label, then the publish
					// date. For section Economy, category Policy and page A3 it reads Economy
					// [Policy A3 plus the page_post text] followed by the date. With neither
					// category nor page, the brackets are left out.
					StringBuilder subjectLine = new StringBuilder();
					String pageLabel = null;
					String categoryName = null;
					
					if(articleInfo.sctName != null) {
						subjectLine.append(articleInfo.sctName);
					}

					if(getResources().getBoolean(R.bool.show_category) && articleInfo.nctName != null) {
						categoryName = articleInfo.nctName;
					}

					if(articleInfo.pageName != null) {
						pageLabel = articleInfo.pageName + getString(R.string.page_post);
					}

					if(categoryName != null || pageLabel != null) {
						subjectLine.append(" [");
						
						if(categoryName != null) {
							subjectLine.append(categoryName);
						}
						
						if(categoryName != null && pageLabel != null) {
							subjectLine.append(" ");
						}
						
						if(pageLabel != null) {
							subjectLine.append(pageLabel);	
						}

						subjectLine.append("]");
					}
					
					if(articleInfo.publishDate > 0) {
						subjectLine.append(" ");
						subjectLine.append(ConvertUtils.millisToDateString(articleInfo.publishDate,
								ConvertUtils.FORMAT_DATE));
					}

					String caption = subjectLine.toString();

					String shareText = String.format(Locale.getDefault(),
							getString(R.string.share_from_contents),
							getString(R.string.app_hint));

					// These extras are overwritten on each pass, so with several articles the
					// subject is that of the last article with an image.
					intent.putExtra(Intent.EXTRA_SUBJECT, articleInfo.subject);
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					intent.putExtra("sms_body", shareText);	// for sms only

					StringBuilder tempPath = new StringBuilder();
					tempPath.append(getExternalCacheDir().getAbsolutePath());
					tempPath.append("/temp/");

					// Makes sure cache/temp exists before the share image is written into it.
					IOUtils.getDirectory(tempPath.toString());

					String sourcePath = getExternalCacheDir() + articleInfo.imagePath + articleInfo.imageName;

					tempPath.append(GlobalVariables.account().gcode);
					// The name is the account gcode plus the current time in hex (255 ms gives
					// _ff), so a later share does not overwrite an earlier file.
					tempPath.append(String.format(Locale.getDefault(), "_%x", System.currentTimeMillis()));
					tempPath.append(".jpg");

					MediaUtils.createShareImage(sourcePath, tempPath.toString(), caption, shareText,
							32, 80);
					
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						resultUri = Uri.fromFile(new File(tempPath.toString()));
					} else {
						resultUri = FileProvider.getUriForFile(ScrapBook.this, "com.calvovo.dss.etnews.provider",
								new File(tempPath.toString()));
					}

					imageUris.add(resultUri);
				}

				// Several images need ACTION_SEND_MULTIPLE with a URI list, and one image goes as
				// a single stream. If no article had an image, resultUri is still null and the
				// stream extra is null.
				if(imageUris.size() > 1) {
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				} else {
					intent.putExtra(Intent.EXTRA_STREAM, resultUri);
				}

				return intent;
			}

			@Override
			protected void onPostExecute(Intent shareIntent) {
				// After onDestroy nothing is shown; the progress view was already removed there.
				if(isDestroyed) {
					return;
				}

				GlobalVariables.removeProgressView();
				// Null without an external cache directory
				if(shareIntent == null) {
					CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
					return;
				}
				Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share));
				// Goes through the overridden startActivity, so touches stay disabled until this
				// screen resumes.
				startActivity(chooser);
			}
		}.execute(articleArray);
	}

	/**
	 * Collects the udno of each checked article for removeScrap, which returns at once when none
	 * are checked.
	 */
	private void deleteArticle() {
		ArrayList<ArticleInfo> articleList = mListAdapter.getCheckedList();
		Long[] udnoList = new Long[articleList.size()];

		for(int i=0; i<articleList.size(); i++) {
			ArticleInfo articleInfo = articleList.get(i);
			udnoList[i] = articleInfo.udno;
		}
		
		removeScrap(udnoList);
	}
	
	/**
	 * Removes the given scraps and replaces the list with what remains. count keeps how many were
	 * requested, to pick the singular or plural toast.
	 */
	private void removeScrap(final Long... params) {
		if(params.length < 1) {
			return;
		}

		GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);

		new PriorityAsyncTask<Long, Void, ArrayList<ArticleInfo>>() {
			int count = 0;

			@Override
			protected ArrayList<ArticleInfo> doInBackground(Long... params) {
				count = params.length;

				ArrayList<ArticleInfo> dataList = new ArrayList<>();

				// The free build deletes from the local database and rereads the whole list.
				// Otherwise WebAPI fills dataList, and a failed removal gives null.
				if(getResources().getBoolean(R.bool.free_version)) {
					DatabaseManager.removeScrap(params);
					dataList = DatabaseManager.getScrapList();
				} else if(!WebAPI.removeScrap(getBaseContext(), dataList,
							GlobalVariables.account().scrapFolderNo, true, params)) {
					return null;
				}
				
				return dataList;
			}

			@Override
			protected void onPostExecute(ArrayList<ArticleInfo> dataList) {
				if(isDestroyed) {
					return;
				}

				GlobalVariables.removeProgressView();

				// A failed server removal leaves the list and counters as they were; only the
				// progress view goes.
				if(dataList == null) {
					return;
				}

				// Removing 3 shows the del_success_multi text with 3, and removing 1 shows
				// del_success.
				if(count > 1) {
					String msg = String.format(Locale.getDefault(),
							getString(R.string.del_success_multi), count);
					CommonUtils.centerToast(getBaseContext(), msg, Toast.LENGTH_SHORT);
				} else {
					CommonUtils.centerToast(getBaseContext(), R.string.del_success, Toast.LENGTH_SHORT);
				}

				if(mListAdapter != null) {
					// Replaces rather than appends, because the returned list is the state after
					// removal. updateScrapCount then refreshes the labels and button states.
					mListAdapter.setList(dataList);
					updateScrapCount();
				}
			}
		}.execute(params);
	}
	
	/**
	 * Loads the next page and appends it. The free build reads the whole list from the local
	 * database each time. Otherwise, before any trailer has arrived, the first page is fetched by
	 * account gcode and scrap folder; after that, the next ids are cut from the trailer's udno
	 * list.
	 */
	private void getMoreScrapList(boolean showDialog) {
		if(showDialog) {
			GlobalVariables.createProgressView(this, R.string.load_scrap_progress);
		}
		// Set here and cleared in onPostExecute even after destroy. setMoreArticle starts no new
		// request while it is true, so page loads do not overlap.
		isLoadingMore = true;

		new PriorityAsyncTask<Void, Void, ArrayList<ArticleInfo>>() {
			@Override
			protected ArrayList<ArticleInfo> doInBackground(Void... params) {
				if(mListAdapter == null) {
					return null;
				}
				
				if(getResources().getBoolean(R.bool.free_version)) {
					return DatabaseManager.getScrapList();
				} else {
					ArrayList<ArticleInfo> dataList = new ArrayList<>();
					ArrayList<Long> udnoList = mListAdapter.getUdnoList();

					if(udnoList != null) {
						StringBuilder udno = new StringBuilder();
						long readCount = GlobalVariables.LIST_ITEMS_PER_PAGE;
						// Worked case with a page size of 10: 20 consumed entries and 25 ids in
						// the udno list give fullCount 30, so indices 20 to 24 are joined with
						// commas. The offset includes skipped duplicates, since each one used up
						// an id. When no ids are left, an empty string is sent.
						int fullCount = mListAdapter.getArticleCount() + (int)readCount;

						for(int i=mListAdapter.getArticleCount(); i<udnoList.size() && i<fullCount; i++) {
							long u = udnoList.get(i);
							
							if(udno.length() > 0) {
								udno.append(",");
							}
							
							udno.append(u);
						}
						WebAPI.getScrapList(getBaseContext(), dataList, udno.toString());
					} else {
						WebAPI.getScrapList(getBaseContext(), dataList,
								GlobalVariables.account().gcode, GlobalVariables.account().scrapFolderNo,
								1, GlobalVariables.LIST_ITEMS_PER_PAGE);
					}

					return dataList;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<ArticleInfo> dataList) {
				isLoadingMore = false;
				if(isDestroyed) {
					return;
				}

				GlobalVariables.removeProgressView();

				// A null result (adapter gone) leaves the list as it was. addList drops duplicate
				// udno values and moves the trailer to the end.
				if(mListAdapter != null && dataList != null) {
					mListAdapter.addList(dataList);
					updateScrapCount();
				}
			}
		}.execute();
	}
	
	/**
	 * Refreshes the selected/total labels from the adapter and warns when more than 200 entries
	 * have been consumed. It enables share and delete only while at least one entry is counted.
	 */
	private void updateScrapCount() {
		if(mListAdapter == null) {
			return;
		}
		
		String total = "/" + mListAdapter.getTotalCount();

		TextView selectCount = (TextView)findViewById(R.id.scrap_select_count);
		TextView totalCount = (TextView)findViewById(R.id.scrap_total_count);
		
		selectCount.setText(String.valueOf(mListAdapter.getSelectedCount()));
		totalCount.setText(total);

		if(mListAdapter.getArticleCount() > 200) {	// 200건
			CommonUtils.centerToast(getBaseContext(), R.string.too_many_scrap, Toast.LENGTH_SHORT);
		}

		ImageButton shareButton = (ImageButton)findViewById(R.id.scrap_share_btn);
		ImageButton deleteButton = (ImageButton)findViewById(R.id.scrap_delete_btn);

		if(mListAdapter.getArticleCount() > 0) {
			shareButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			shareButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}
	
	/**
	 * Backs the list with mList: article rows (totalCount below zero) in arrival order, then the
	 * single trailer row mTotal at the end. Thumbnails load through one DownloadGroup, whose
	 * Handler callback sets each bitmap on the ImageView given to addItem.
	 */
	class ArticleAdapter extends BaseAdapter {
		static final String TAG = "BF_ArticleAdapter";
		
		ArrayList<ArticleInfo> mList = new ArrayList<ArticleInfo>();
		/**
		 * The trailer row is any entry with totalCount of zero or more. It holds the total and the
		 * id list used for paging, and it is re-appended after every addList.
		 */
		ArticleInfo mTotal = null;	// 전체 udno 목록 저장용
		DownloadGroup mDownloadGroup = null;
		/**
		 * mArticleCount counts listed articles. mDuplicateCount counts incoming entries dropped as
		 * duplicate udno values and adds to the paging offset. mTotalCount comes from the trailer
		 * and is not reset by clear. mSelectCount is the number of checked articles.
		 */
		int mArticleCount = 0, mDuplicateCount = 0, mTotalCount = 0, mSelectCount = 0;
		Handler mHandler = null;
		boolean isScrapType = false;
		boolean isShowCheckbox = false;
		boolean isShowImage = true;

		public ArticleAdapter() {
			// The Handler is bound to the thread that builds the adapter, the UI thread via
			// initList, so bitmaps are set there. Returning false also lets Handler's own
			// handleMessage see the message.
			mHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch(msg.what) {
						case DownloadManager.DOWNLOAD_DONE: {
							DownloadItem downloadItem = (DownloadItem)msg.obj;

							if(downloadItem != null) {
								ImageView imageview = (ImageView)downloadItem.getObject();
								if(imageview != null) {
									imageview.setImageBitmap(downloadItem.image);
								}
							}
							
							break;
						}
						case DownloadManager.DOWNLOAD_FAILED: {
							DownloadItem downloadItem = (DownloadItem)msg.obj;

							if(downloadItem != null) {
								// A failed item is dropped from the group, and the row shows the
								// platform's broken-image icon.
								if(mDownloadGroup != null) {
									mDownloadGroup.removeItem(downloadItem);
								}

								ImageView imageview = (ImageView)downloadItem.getObject();
								if(imageview != null) {
									imageview.setImageResource(android.R.drawable.ic_menu_report_image);
								}
							}

							break;
						}
					}
					return false;
				}
			});

			mDownloadGroup = DownloadManager.newGroup(mHandler);
		}

		/**
		 * After release mList is null, so addList, getCount and the selection methods treat the
		 * adapter as empty.
		 */
		public void release() {
			mHandler = null;

			if(mDownloadGroup != null) {
				mDownloadGroup.release();
				mDownloadGroup = null;
			}

			if(mList != null) {
				mList.clear();
				mList = null;
			}
		}

		/**
		 * Drops queued downloads and empties the rows and counters, including the trailer;
		 * mTotalCount keeps its value until the next trailer arrives.
		 */
		public void clear() {
			if(mDownloadGroup != null) {
				mDownloadGroup.removeAllItems();
			}

			if(mList != null) {
				mList.clear();
			}

			mArticleCount = 0;
			mDuplicateCount = 0;
			mSelectCount = 0;
			mTotal = null;
		}

		public void suspendDownload() {
			if(mDownloadGroup != null) {
				mDownloadGroup.suspendDownload();
			}
		}

		public void resumeDownload() {
			if(mDownloadGroup != null) {
				mDownloadGroup.resumeDownload();
			}
		}

		public void setScrapType(boolean isScrap) {
			isScrapType = isScrap;
		}

		/**
		 * Hiding checkboxes also unchecks every article through selectAll(false).
		 */
		public void setCheckboxVisibility(boolean isVisible) {
			mSelectCount = 0;
			isShowCheckbox = isVisible;

			if(!isShowCheckbox) {
				selectAll(false);
			}
		}

		/**
		 * clear() drops the trailer and resets the duplicate count, so the trailer is held aside
		 * and restored before addList merges the new rows.
		 */
		public void setList(ArrayList<ArticleInfo> dataList) {
			ArticleInfo total = mTotal;
			clear();
			mTotal = total;	// kept unless dataList brings a new trailer
			addList(dataList);
		}

		/**
		 * Current rows and dataList are copied into tempList, then mList is rebuilt from it. An
		 * article whose udno is already present is skipped and counted in mDuplicateCount, and the
		 * rest are added as clone() results. An entry with totalCount of zero or more becomes
		 * mTotal, and the last one seen wins. Rows 1 and 2 plus incoming 2, 3 and a trailer give
		 * 1, 2, 3, trailer, with one duplicate counted.
		 */
		public void addList(ArrayList<ArticleInfo> dataList) {
			if(mList == null) {
				return;
			}

			ArrayList<ArticleInfo> tempList = new ArrayList<ArticleInfo>();

			tempList.addAll(mList);
			tempList.addAll(dataList);

			mArticleCount = 0;
			mList.clear();

			for(ArticleInfo articleInfo : tempList) {
				if(articleInfo.totalCount < 0) {
					boolean isDuplicated = false;

					for(ArticleInfo savedInfo : mList) {
						if(articleInfo.udno == savedInfo.udno) {
							mDuplicateCount++;
							isDuplicated = true;
							break;
						}
					}
					
					if(!isDuplicated) {
						ArticleInfo newInfo = articleInfo.clone();
						mList.add(newInfo);
					}
				} else {
					mTotal = articleInfo;
				}
			}

			tempList.clear();

			// Appending the trailer last keeps the "more" row below every article.
			if(mTotal != null) {
				mTotalCount = mTotal.totalCount;
				mList.add(mTotal);
			}

			mArticleCount = ArticleInfo.getArticleCount(mList);

			notifyDataSetChanged();

			// The select count is recomputed from the rebuilt rows, since a replaced list may hold
			// different checks.
			if(isShowCheckbox) {
				updateCount();
			}
		}

		/**
		 * Returns a new list of clone() results, trailer included; showArticle removes entries
		 * from it without touching mList.
		 */
		public ArrayList<ArticleInfo> getList() {
			ArrayList<ArticleInfo> articleList = new ArrayList<ArticleInfo>();

			for(ArticleInfo articleInfo : mList) {
				articleList.add(articleInfo.clone());
			}

			return articleList;
		}

		public void updateCount() {
			updateCount(selectCount());
		}

		/**
		 * Shows mSelectCount, not checkedCount, as the selected number. checkedCount only decides
		 * the select-all box, which is checked when it equals mArticleCount and is not zero: 5 of
		 * 5 checks it, while 0 of 0 and 4 of 5 do not.
		 */
		public void updateCount(int checkedCount) {
			String total = "/" + mTotalCount;

			TextView tvSelectCount = (TextView)findViewById(R.id.scrap_select_count);
			TextView tvTotalCount = (TextView)findViewById(R.id.scrap_total_count);
			CheckBox cbAll = (CheckBox)findViewById(R.id.scrap_select_all);

			tvSelectCount.setText(String.valueOf(mSelectCount));
			tvTotalCount.setText(total);

			if(checkedCount != 0 && checkedCount == mArticleCount) {
				cbAll.setChecked(true);
			} else {
				cbAll.setChecked(false);
			}
		}

		/**
		 * Counts checked rows, skipping a trailer with a positive total, and stores the result in
		 * mSelectCount.
		 */
		public int selectCount() {
			int checkedCount = 0;

			if(mList != null) {
				for(ArticleInfo articleInfo : mList) {
					if(articleInfo.totalCount > 0) {
						continue;
					}

					if(articleInfo.isChecked) {
						checkedCount++;
					}
				}
			}

			mSelectCount = checkedCount;

			return mSelectCount;
		}

		/**
		 * Toggles the selection: with 3 of 5 selected every article is checked, and with 5 of 5
		 * all are cleared.
		 */
		public void selectAll() {
			selectAll(mSelectCount < mArticleCount ? true : false);
		}

		/**
		 * Sets isChecked on every row except a trailer with a positive total, then redraws the
		 * list and the counters.
		 */
		public void selectAll(boolean isAll) {
			int checkedCount = 0;

			if(mList != null) {
				for(ArticleInfo articleInfo : mList) {
					if(articleInfo.totalCount > 0) {
						continue;
					}

					articleInfo.isChecked = isAll;
					if(isAll) {
						checkedCount++;
					}
				}

				notifyDataSetChanged();
			}

			mSelectCount = checkedCount;
			updateCount(checkedCount);
		}

		/**
		 * Called from a row image's click with that image view. Flips the model flag and updates
		 * the checkbox and highlight frame in the same row directly, without redrawing the whole
		 * list, then recounts.
		 */
		public void toggleCheckbox(View view, int position) {
			CheckBox checkbox = null;
			ViewGroup parent = null;
			View colorFrame = null;
			
			if(view == null) {
				return;
			}
			
			if(mList == null || position >= mList.size()) {
				return;
			}
			
			ArticleInfo articleInfo = mList.get(position);
			articleInfo.isChecked = !articleInfo.isChecked;
			
			parent = (ViewGroup)view.getParent();
			
			if(parent != null) {
				checkbox = (CheckBox)parent.findViewById(R.id.article_list_item_checkbox);
				checkbox.setChecked(articleInfo.isChecked);
				
				colorFrame = parent.findViewById(R.id.article_list_item_color);
				if(colorFrame != null) {
					colorFrame.setVisibility(articleInfo.isChecked ? View.VISIBLE : View.GONE);
					colorFrame.bringToFront();
				}
			}

			updateCount();
		}

		/**
		 * Returns the adapter's own ArticleInfo objects, not copies; shareArticle and
		 * deleteArticle read their udno and image fields.
		 */
		public ArrayList<ArticleInfo> getCheckedList() {
			ArrayList<ArticleInfo> checkedList = new ArrayList<ArticleInfo>();

			if(mList != null) {
				for(ArticleInfo articleInfo : mList) {
					if(articleInfo.isChecked) {
						checkedList.add(articleInfo);
					}
				}
			}

			return checkedList;
		}

		public int getSelectedCount() {
			return mSelectCount;
		}

		public int getTotalCount() {
			return mTotalCount;
		}

		/**
		 * Null until a trailer arrives, which makes getMoreScrapList fetch the first page instead
		 * of paging by ids.
		 */
		public ArrayList<Long> getUdnoList() {
			if(mTotal != null) {
				return mTotal.scrapList;
			}

			return null;
		}

		/**
		 * mArticleCount plus skipped duplicates, which is the number of ids used up so far. It is
		 * the start index for the next page and the value compared with the trailer's total.
		 */
		public int getArticleCount() {
			return mArticleCount + mDuplicateCount;
		}

		@Override
		public int getCount() {
			if(mList != null) {
				return mList.size();
			}

			return 0;
		}

		@Override
		public Object getItem(int position) {
			if(mList != null && position < mList.size()) {
				return mList.get(position);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view is reused only when its tag holds the same position; otherwise a new row
		 * is inflated and tagged. Article rows are filled by setArticle, and their image toggles
		 * the checkbox. The trailer goes to setMoreArticle and returns no image, so setImage
		 * returns at once.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview = null;

			if(convertView == null || ((Integer)convertView.getTag()).intValue() != position) {
				convertView = View.inflate(getBaseContext(), R.layout.item_article_list, null);
				convertView.setTag(Integer.valueOf(position));
			}

			ArticleInfo articleInfo = (ArticleInfo)getItem(position);

			if(articleInfo == null) {
				return convertView;
			}

			// setAlpha and setTranslationX exist from API 11; they are reset to the resting state
			// before binding.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				convertView.setAlpha(1.0f);;
				convertView.setTranslationX(0.0f);
			}

			ImageView imageFrame = (ImageView)convertView.findViewById(R.id.article_list_item_frame);
			imageFrame.bringToFront();

			if(articleInfo.totalCount < 0) {
				// article
				imageview = setArticle(convertView, articleInfo, position);
				imageview.setTag(Integer.valueOf(position));
				imageview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						mListAdapter.toggleCheckbox(v, position);
					}
				});
			} else {
				// more
				setMoreArticle(convertView, articleInfo);
			}
			
			setImage(imageview, articleInfo);
				
			return convertView;
		}
		
		/**
		 * Chooses where a thumbnail comes from and where it is cached, then queues it in the
		 * download group, scaled to 86 dp wide.
		 */
		private void setImage(ImageView imageview, ArticleInfo articleInfo) {
			if(imageview == null) {
				return;
			}

			File cacheDir = getExternalCacheDir();
			
			if(cacheDir == null || !cacheDir.exists()) {
				return;
			}

			StringBuilder localPath = new StringBuilder();
			localPath.append(cacheDir.getAbsolutePath());

			int imageSize = (int)CommonUtils.dp(86);

			if(!isShowImage) {
				imageview.setVisibility(View.GONE);
			} else if(articleInfo.imageList != null && articleInfo.imageList.length() > 10) {
				String bannerURL = articleInfo.imageList.split("#")[0];

				if(articleInfo.cno > -1) {
					localPath.append(File.separator).append(articleInfo.cno);
				} else {
					String[] fileNames = bannerURL.split("/");
					String fileName = fileNames[fileNames.length - 1];
					fileNames = fileName.split("=");
					fileName = fileNames[fileNames.length - 1];

					localPath.append(File.separator).append(fileName);
				}

				DownloadItem downloadItem = mDownloadGroup.addItem(bannerURL, localPath.toString(), imageview);
				downloadItem.loadImage(imageSize, 0, MediaUtils.SCALE_TO_WIDTH, true);
				imageview.setVisibility(View.VISIBLE);
			} else if(articleInfo.imageName == null || articleInfo.imageName.isEmpty()) {
				if(articleInfo.imagePath == null || articleInfo.imagePath.isEmpty()) {
					imageview.setImageBitmap(null);
					imageview.setVisibility(View.GONE);
				} else {
					// imagePath is used as the local path directly
					DownloadItem downloadItem = mDownloadGroup.addItem(null, articleInfo.imagePath, imageview);
					downloadItem.loadImage(imageSize, 0, MediaUtils.SCALE_TO_WIDTH, true);

					imageview.setBackgroundColor(Color.WHITE);
					imageview.setVisibility(View.VISIBLE);
				}
			} else {
				if(articleInfo.imagePath == null) {
					return;
				}
				
				localPath.append(articleInfo.imagePath);
				String bannerLink = null;
				
				// Paths starting with /UserScrap (case ignored, longer than 10 characters) load
				// the full image. Others request an 86 dp thumbnail and cache it with a thumb_
				// prefix, so it does not clash with the full-size file that shareArticle keeps at
				// cacheDir + imagePath + imageName.
				if(articleInfo.imagePath.length() > 10 && articleInfo.imagePath.substring(0, 10).equalsIgnoreCase("/UserScrap")) {
					bannerLink = NetworkConnection.cdn(articleInfo.imagePath, articleInfo.imageName);
				} else {
					bannerLink = NetworkConnection.cdn(articleInfo.imagePath, articleInfo.imageName, (int)CommonUtils.dp(86));
					localPath.append("thumb_");
				}

				if(articleInfo.imageName != null) {
					localPath.append(articleInfo.imageName);
				}

				DownloadItem downloadItem = mDownloadGroup.addItem(bannerLink, localPath.toString(), imageview);
				downloadItem.loadImage(imageSize, 0, MediaUtils.SCALE_TO_WIDTH, true);
				imageview.setBackgroundColor(Color.WHITE);
				imageview.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Turns the row into the trailer: the article layer is hidden, and the "more" layer is
		 * shown only while fewer than the total have been consumed.
		 */
		private void setMoreArticle(View convertView, ArticleInfo articleInfo) {
			RelativeLayout articleLayer = (RelativeLayout)convertView.findViewById(R.id.article_list_item_article_layer);
			articleLayer.setVisibility(View.GONE);
			
			LinearLayout moreLayer = (LinearLayout)convertView.findViewById(R.id.article_list_item_more);
			
			// Each time the trailer row is bound while fewer than the total are loaded and no
			// request is pending, the next page is requested without a dialog. This gives loading
			// on scroll.
			if(articleInfo.totalCount > 0) {
				moreLayer.setVisibility(View.VISIBLE);

				// With 20 consumed of a total of 35 the layer stays and the next page is
				// requested; with 35 of 35 it is hidden.
				if(getArticleCount() < articleInfo.totalCount) {
					// 추가로 읽라고 명령
					if(!isLoadingMore) {
						getMoreScrapList(false);
					}
				} else {
					// 모두 읽어서 가릴라고
					moreLayer.setVisibility(View.GONE);
				}
			} else {
				moreLayer.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Binds an article row and returns its ImageView for setImage. A click on the text layer
		 * opens the viewer at this position. The checkbox takes no clicks itself, so selection
		 * goes through the image's listener.
		 */
		private ImageView setArticle(View convertView, ArticleInfo articleInfo, int position) {
			LinearLayout moreLayer = (LinearLayout)convertView.findViewById(R.id.article_list_item_more);
			moreLayer.setVisibility(View.GONE);

			RelativeLayout articleLayer = (RelativeLayout)convertView.findViewById(R.id.article_list_item_article_layer);
			articleLayer.setVisibility(View.VISIBLE);
			articleLayer.setTag(Integer.valueOf(position));
			articleLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					showArticle(position);
				}
			});

			View colorFrame = convertView.findViewById(R.id.article_list_item_color);

			CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.article_list_item_checkbox);
			checkbox.setClickable(false);	// disable checkbox itself
			checkbox.setFocusable(false);

			// Outside checkbox mode the model flag is cleared as well, so rows shown in that mode
			// carry no selection.
			if(isShowCheckbox) {
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked(articleInfo.isChecked);
				colorFrame.setVisibility(articleInfo.isChecked ? View.VISIBLE : View.GONE);
				colorFrame.bringToFront();
			} else {
				checkbox.setVisibility(View.GONE);
				colorFrame.setVisibility(View.GONE);

				articleInfo.isChecked = false;	// clear
			}
			
			TextView subject = (TextView)convertView.findViewById(R.id.article_list_item_subject);
			TextView info = (TextView)convertView.findViewById(R.id.article_list_item_info);

			// 섹션 정보가 없으면 매체 목록에서 넣어준다.
			if(articleInfo.sctName == null && articleInfo.gcc != null && GlobalVariables.mediaList() != null) {
				for(MediaInfo mediaInfo : GlobalVariables.mediaList()) {
					if(articleInfo.gcc.equals(mediaInfo.gcc)) {
						articleInfo.sctName = mediaInfo.sctName;
						break;
					}
				}
			}

			// 기본설정
			boolean showCategory = getResources().getBoolean(R.bool.show_category);

			StringBuilder infoText = new StringBuilder();

			// 섹션 / 카테고리 정보
			if(articleInfo.sctName != null) {
				// The info text is the section name with the bracketed category, then the date on
				// a new line. The category needs show_category and a non-empty name.
				infoText.append(articleInfo.sctName).append(" ");
				
				if(showCategory && articleInfo.nctName != null && articleInfo.nctName.length() > 0) {
					infoText.append("[").append(articleInfo.nctName).append("]");
				}
			}
			
			// 날짜 정보
			if(articleInfo.publishDate > 0) {
				infoText.append("\n").append(ConvertUtils.millisToDateString(articleInfo.publishDate,
						ConvertUtils.FORMAT_DATE));
			}
			
			subject.setText(articleInfo.subject);
			info.setText(infoText.toString());
			
			// The part of gcc after its first five characters picks the badge: exactly 99 gives
			// icon_jp, ending in 98 gives icon_cp, and anything else clears it. A gcc of five
			// characters or fewer leaves the drawables untouched.
			if(articleInfo.gcc != null && articleInfo.gcc.length() > 5) {
				String gmc = articleInfo.gcc.substring(5);
				
				if(gmc.equals("99")) {
					info.setCompoundDrawablePadding((int)CommonUtils.dp(10));
					info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_jp, 0, 0, 0);
				} else if(gmc.endsWith("98")) {
					info.setCompoundDrawablePadding((int)CommonUtils.dp(10));
					info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cp, 0, 0, 0);
				} else {
					info.setCompoundDrawablePadding(0);
					info.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}

			if(articleInfo.isScrapped) {
				subject.setTextColor(Color.RED);
			} else {
				subject.setTextColor(Color.BLACK);
			}
			
			// Without images the subject is limited to one line; with images, to two.
			if(!isShowImage) {
				subject.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				subject.setSingleLine(true);
				subject.setMaxLines(1);
			} else {
				subject.setSingleLine(false);
				subject.setMaxLines(2);
			}
			
			return (ImageView)convertView.findViewById(R.id.article_list_item_image);	
		}
		
		/**
		 * Opens ImageViewer at the tapped article with request code 0, which onActivityResult
		 * handles. Trailer rows are removed from the copied list first; since the trailer is last,
		 * position still points at the same article.
		 */
		private void showArticle(int position) {
			ArrayList<ArticleInfo> list = mListAdapter.getList();

			if(list == null || position >= list.size()) {
				return;
			}

			ArticleInfo info = list.get(position);

			if(info.totalCount > 0) {
				return;
			}

			for(int i=0; i<list.size(); i++) {
				info = list.get(i);
				if(info.totalCount > -1) {
					list.remove(i);
					i--;
				}
			}

			Intent intent = new Intent(getBaseContext(), ImageViewer.class);
			intent.putExtra("viewerOption", isShowCheckbox ?
					ImageViewer.VIEWER_OPT_SCRAP_WITH_SELECT : ImageViewer.VIEWER_OPT_SCRAP);
			intent.putExtra("articleList", list);
			intent.putExtra("pageIndex", position);
			// Goes through the overridden startActivityForResult, which disables touches until
			// this screen resumes.
			startActivityForResult(intent, 0);

			overridePendingTransition(R.anim.right_to_left, R.anim.stay);
		}
	}
}
