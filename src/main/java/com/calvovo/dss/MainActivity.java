/*
 * Shows the home screen of subscribed media as an expandable list: each group is a media entry,
 * and its one child row is a horizontal pager of cover images that open ImageViewer when tapped. A
 * Handler on the main thread carries three delayed messages. One is a periodic session check that
 * logs out when this device is no longer registered. One is an auto-refresh that logs in again and
 * rebuilds the list. The last is a short window in which a second back press exits. Each touch or
 * key-up restarts the refresh timer, and starting any activity blocks touches until onResume. The
 * media list and account are shared GlobalVariables state, which this screen filters and replaces.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.net.DownloadCallback;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.DeviceInfo;
import com.calvovo.dss.utils.GlobalVariables.LoginInfo;
import com.calvovo.dss.utils.GlobalVariables.MediaInfo;
import com.calvovo.dss.utils.GlobalVariables.RCNEWSNotiInfo;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
    static final String TAG = "BF_Main";
    /**
     * Message codes for mHandler; only their distinctness matters, since handleMessage switches on
     * them.
     */
    static final int AUTO_REFRESH = 35946752;
	static final int BACK_KEY_TIMEOUT = 33541376;
	static final int KEEP_SESSION = 33588480;	// 세션 연장 타이머
	/**
	 * The next check is queued only after a check finds this device still registered, so a logout
	 * stops the cycle.
	 */
	static final int KEEP_SESSION_INTERVAL = 600*1000;	// 10분

	ExpandableListView mListView = null;
    ExpandableAdapter mAdapter = null;
	Handler mHandler = null;
	/**
	 * True during the window after a first back press; a second press while it is set reaches the
	 * default back handling, which finishes the activity.
	 */
	boolean isBackPressed = false;
	boolean isShowHelp = false;
	boolean isDestroyed = false;
	/**
	 * Set when any activity launch begins and cleared in onResume or just before the contract
	 * popup; while set, touches are swallowed and further launches are dropped.
	 */
	boolean isTouchDisabled = false;
	/**
	 * Set once the contract check result arrives, so onCreate does not start it again.
	 */
	boolean isContractCheck = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallowing touches while a launch is pending stops a quick second tap from opening
		// another screen.
		if(isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}
		// Restarting on every touch means auto-refresh fires only after the user has been idle for
		// the whole interval.
		startRefreshTimer();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivity(Intent intent) {
		// A request code of -1 asks for no result, so plain launches pass through the same
		// duplicate-launch guard.
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}

		// The refresh timer is stopped so the list does not reload while another screen is in
		// front; onResume restarts it.
		isTouchDisabled = true;
		stopRefreshTimer();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((DSApplication)getApplication()).setCurrentActivity(this);
		((DSApplication)getApplication()).increase();

		CommonUtils.setLandscapeSupport(this);
		setContentView(R.layout.activity_main);

		// The handler must exist before initialize(), because initMediaList() starts the refresh
		// timer through it.
		createHandler();
		mHandler.sendEmptyMessageDelayed(KEEP_SESSION, KEEP_SESSION_INTERVAL);
		initialize();
		checkNotiInfo();

		/************************************************** 파이낸셜 계약 확인 */
		try {
			// The contract check runs only for a build whose app name contains a specific word,
			// and at most once per instance.
			if(getString(R.string.app_name).contains("파이낸셜") && !isContractCheck) {
				checkContract();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen ends the launch guard set in startActivityForResult.
		isTouchDisabled = false;

		/******************************************************** 로그아웃 되었을 경우 */
		if(GlobalVariables.isLogoutMode == true) {
			// A logout done on another screen sends the user to Login instead of showing stale
			// media.
			startActivity(new Intent(getBaseContext(), Login.class));
			finish();
		}

		/********************************************************************* 타이머 */
		startRefreshTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DSApplication)getApplication()).decrease();

		// Pending AsyncTask results and handler messages check this flag and do nothing after
		// teardown.
		isDestroyed = true;
		mListView = null;
		mHandler = null;

		if(mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}

		// Shared global state is cleared when the screen is destroyed; the external cache
		// directory is passed along with it.
		GlobalVariables.clear(getExternalCacheDir());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		startRefreshTimer();

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			/****************************************************** 프로세스 처리 중일 경우 */
			if(GlobalVariables.isProcessExist()) {
				// Back is consumed while GlobalVariables reports a process in progress.
				return true;
			}

			/********************************************************* 도움말 표시 중일 경우 */
			if(isShowHelp) {
				hideHelp();
				return true;
			}

			/******************************************************************* 종료처리 */
			if(isBackPressed == false) {
				// The first press shows a toast and opens a window of
				// GlobalVariables.BACK_KEY_TIMEOUT milliseconds; BACK_KEY_TIMEOUT then clears the
				// flag, so only a second press inside that window exits.
				isBackPressed = true;
				CommonUtils.centerToast(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
				mHandler.sendEmptyMessageDelayed(BACK_KEY_TIMEOUT, GlobalVariables.BACK_KEY_TIMEOUT);
				return true;
			}
		} break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent itself is not read; pending notice data is taken from GlobalVariables.
		checkNotiInfo();
	}

	private void createHandler() {
		// Returning false lets the Handler's own handleMessage run afterwards, which does nothing
		// for a plain Handler.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case BACK_KEY_TIMEOUT: {
					isBackPressed = false;
				} break;

				case KEEP_SESSION: {
					// Session checks and refreshes are skipped once onDestroy has run.
					if(!isDestroyed)
						keepSession();
				} break;

				case AUTO_REFRESH: {
					if(!isDestroyed)
						refreshMediaList();
				} break;
				}
				return false;
			}
		});
	}

	private void keepSession()
	{
		// Fetches the registered devices in the background, then on the main thread decides
		// between re-queuing the check and logging out.
		new AsyncTask<Void, Void, ArrayList<DeviceInfo>>() {
			@Override
			protected ArrayList<DeviceInfo> doInBackground(Void... empty) {
				ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
				WebAPI.getRegisteredDeviceList(getBaseContext(), list);
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<DeviceInfo> list) {
				if(isDestroyed) return;
				// An empty list counts as registered unless the session flags below force a logout.
				boolean isListEmpty = list.size() < 1;
				// For example, an empty list with both session flags set logs out; an empty list
				// otherwise counts as registered and re-queues the check.
				boolean isRegistered = isListEmpty;
				/******************************************************* 등록된 기기 확인 */
				for(DeviceInfo info : list) {
					if(info.id.equals(CommonUtils.getUniqueId())) {
						isRegistered = true;
						break;
					}
				}

				/***************************************************************** 로그아웃 */
				if(isListEmpty && WebAPI.isSessionDisconnected && WebAPI.isTryToReconnection) {
					CommonUtils.centerToast(getBaseContext(), R.string.session_disconnected, Toast.LENGTH_LONG);
					logout();
				} else if(isRegistered && mHandler != null) {
					mHandler.sendEmptyMessageDelayed(KEEP_SESSION, KEEP_SESSION_INTERVAL);
				} else if(!isRegistered) {
					CommonUtils.centerToast(getBaseContext(), R.string.remove_success_logout, Toast.LENGTH_LONG);
					logout();
				}
			}
		}.execute();
		if(DebugUtils.isDebugMode) Log.i(TAG, "Keep session");
	}

	private void logout()
	{
		// Downloads are released before leaving, so none keep running for a logged-out session.
		DownloadManager.release();

		// The server logout and cookie reset run in the background without being awaited; the UI
		// moves to Login at once.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WebAPI.logout(getApplicationContext());
				NetworkConnection.resetCookie();
				return null;
			}
		}.execute();

		/******************************************************************* 로그인 페이지 */
		GlobalVariables.isLogoutMode = true;
		// With isTouchDisabled already set, this launch would be dropped by the guard in
		// startActivityForResult.
		startActivity(new Intent(getBaseContext(), Login.class));
		finish();
	}

	private void initialize() {
		TextView text = (TextView)findViewById(R.id.main_date_text);
		text.setText(GlobalVariables.dateFormSimple(getBaseContext(), System.currentTimeMillis()));
		DebugUtils.setDeveloperConsole(text, null);

		/********************************************************************* 버튼들 */
        initButtons();

		/**************************************************** 지면보기 및 타이머 처리 */
        initMediaList();

		/********************************************************************* 도움말 */
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
        // Help stays on each start until its close button stores false under this key.
        boolean shouldShowHelp = pref.getBoolean("showHelpBobble", true);
        if(shouldShowHelp) {
        	showHelp();
        }

		/********************************************************** 앱 공지사항 노출 */
        if(GlobalVariables.get().noticeInfo != null) {
        	// This launch sets the touch guard, so the home screen ignores touches until the
        	// notice popup returns.
        	startActivity(new Intent(getBaseContext(), PopupNotice.class));
        }
	}

	private void startRefreshTimer() {
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		int refreshInterval = pref.getInt("refreshInterval", Setting.DEFAULT_INTERVAL);

		// Removing the old message first leaves at most one AUTO_REFRESH pending.
		stopRefreshTimer();
		// The interval is read on each call, so a change made in Setting applies at the next
		// restart; a value of 1000 ms or less turns auto-refresh off.
		if(refreshInterval > 1000) {
			mHandler.sendEmptyMessageDelayed(AUTO_REFRESH, refreshInterval);
		}
	}

	private void stopRefreshTimer() {
		mHandler.removeMessages(AUTO_REFRESH);
	}

	private void showHelp() {
		isShowHelp = true;
		findViewById(R.id.main_help).setVisibility(View.VISIBLE);
		// The coach-mark image has a variant without the scrapbook button, matching initButtons.
		if(getResources().getBoolean(R.bool.hide_scrapbook)) {
			((ImageView)findViewById(R.id.main_help_button)).setImageResource(R.drawable.coachmark_02_no_scrap);
		}
		findViewById(R.id.main_help_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("showHelpBobble", false).apply();
				hideHelp();
			}
		});
		// The icon hint is hidden when exactly one of the "99" and "98" suffixes is present, and
		// the major hint is hidden when the account has only one code.
		if(GlobalVariables.account() != null && GlobalVariables.account().svtGccList != null) {
			boolean is99 = false;
			boolean is98 = false;
			for(String code : GlobalVariables.account().svtGccList) {
				// Codes shorter than five characters are skipped; for "ABCDE99", substring(5)
				// gives "99".
				if(code.length() < 5) continue;
				String ext = code.substring(5);
				if(ext.equals("99")) is99 = true;
				if(ext.equals("98")) is98 = true;
			}
			if(is99 != is98) {
				findViewById(R.id.main_help_icon).setVisibility(View.INVISIBLE);
			}
			if(GlobalVariables.account().svtGccList.size() == 1) {
				findViewById(R.id.main_help_major).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void hideHelp() {
		findViewById(R.id.main_help).setVisibility(View.GONE);
		isShowHelp = false;
	}

	private void initButtons() {
		// Opens a fixed web address in whatever app handles ACTION_VIEW, through the same launch
		// guard.
		findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example:507/ai"));
				startActivity(intent);
			}
		});

		findViewById(R.id.main_refresh_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMediaList();
			}
		});

		ImageButton scrapButton = (ImageButton)findViewById(R.id.main_scrapbook_btn);
		scrapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ScrapBook.class);
				startActivity(intent);
			}
		});
		// A resource flag hides the scrapbook entry for builds that do not offer it.
		if(getResources().getBoolean(R.bool.hide_scrapbook)) {
			scrapButton.setVisibility(View.GONE);
		}

		findViewById(R.id.main_setting_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Setting.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Groups are clones of the media entries; a group whose subList is non-null has exactly one
	 * child, the pager row that shows the whole subList.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		protected ArrayList<MediaInfo> mList = new ArrayList<MediaInfo>();

		public void clear() {
			mList.clear();
		}

		/**
		 * Stores clones rather than the caller's objects and redraws the list.
		 */
		public void setGroup(ArrayList<MediaInfo> list) {
			mList.clear();
			for(MediaInfo info : list)
				mList.add(info.clone());
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition < mList.size()) {
				MediaInfo group = mList.get(groupPosition);
				if(group.subList != null && childPosition < group.subList.size()) {
					return group.subList.get(childPosition);
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groupPosition < mList.size()) {
				MediaInfo group = mList.get(groupPosition);
				// One child, whatever the size of subList, because that single row pages through
				// all of its items.
				if(group.subList == null) return 0;
				else return 1;
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(groupPosition < mList.size()) {
				return mList.get(groupPosition);
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			return mList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = View.inflate(getBaseContext(), R.layout.item_home, null);
			}

			MediaInfo data = (MediaInfo)getGroup(groupPosition);
			if(data == null) return convertView;

			// The cast requires the root of item_home to be a TextView.
			TextView text = (TextView)convertView;
			text.setText(data.sctName);

			int imageId = 0;
			// Types 0, 1 and 3 share one icon and type 2 has another; any other type leaves
			// imageId at 0, which shows no icon.
			switch(data.publishType) {
			case 0:
			case 1:
			case 3: imageId = R.drawable.icon_jp;
				break;

			case 2: imageId = R.drawable.icon_cp;
				break;
			}
			text.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_home_sub, null);
			}

			MediaInfo data = (MediaInfo)getGroup(groupPosition);
			if(data == null || data.subList == null) return convertView;

			// The negative margin lets pages overlap so neighbours peek in; for a 1080-pixel-wide
			// screen where dp(250) is 750 pixels, the margin is (1080 - 750) * 0.9 * -1 = -297.
			int pageMargin = (int)(((float)getResources().getDisplayMetrics().widthPixels - CommonUtils.dp(250)) * 0.9f * -1f);

			ViewPager pager = (ViewPager)convertView.findViewById(R.id.home_sub_item_pager);
			// A recycled row keeps its GridAdapter, so rebinding does not create another download
			// group.
			GridAdapter adapter = (GridAdapter)pager.getAdapter();
			if(adapter == null)
				adapter = new GridAdapter();
			pager.setAdapter(adapter);
			pager.setPageMargin(pageMargin);
			// Two pages on each side stay created, so their covers stay loaded while the user
			// swipes.
			pager.setOffscreenPageLimit(2);
			adapter.setPage(data.subList);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Each adapter owns a DownloadGroup that reports through its own Handler, so cover downloads
	 * for one pager are grouped and can be released together.
	 */
	class GridAdapter extends PagerAdapter {
		ArrayList<MediaInfo> mList = new ArrayList<MediaInfo>();
		DownloadManager.DownloadGroup mDownloadGroup = null;
		Handler mAdapterHandler = null;

		public GridAdapter() {
			DownloadCallback callback = new DownloadCallback(MainActivity.this);
			mAdapterHandler = new Handler(callback);
			// The callback is told its group only after the group exists, because creating the
			// group needs the handler that wraps the callback.
			mDownloadGroup = DownloadManager.newGroup(mAdapterHandler);
			callback.setDownloadGroup(mDownloadGroup);
		}

		/**
		 * mList is null afterwards, so the adapter must not be used again.
		 */
		public void release() {
			if(mDownloadGroup != null) {
				mDownloadGroup.release();
				mDownloadGroup = null;
			}

			mAdapterHandler = null;
			mList.clear();
			mList = null;
		}

		public void setPage(ArrayList<MediaInfo> list) {
			mList.clear();
			for(MediaInfo info : list)
				mList.add(info.clone());
			notifyDataSetChanged();
		}

		public MediaInfo getPage(int pos) {
			if(pos < mList.size()) {
				return mList.get(pos);
			}

			return null;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = View.inflate(getBaseContext(), R.layout.item_home_pager, null);
			MediaInfo info = getPage(position);
			if(info != null) {
				ImageView image = (ImageView)view.findViewById(R.id.home_pager_item_cover);
				TextView text = (TextView)view.findViewById(R.id.home_pager_item_text);

				File cacheDir = getExternalCacheDir();
				if(cacheDir == null || !cacheDir.exists()) return view;

				// The cover is requested at a width of dp(240), and it is cached under the media's
				// image path with a "cover_" prefix.
				String url = NetworkConnection.cdn(info.imagePath, info.imageName, (int)CommonUtils.dp(240));
				// For imagePath "/a/b/" and imageName "x.jpg", the file is
				// <cache>/a/b/cover_x.jpg.
				String path = cacheDir.getAbsolutePath() +info.imagePath+ "cover_"+info.imageName;
				mDownloadGroup.addItem(url, path, image).loadImage(0, 0, MediaUtils.SCALE_TO_WIDTH, true);
				text.setText(GlobalVariables.dateForm(getBaseContext(), info.publishDate));

				// The tag carries the media entry to the click listener, which reads it from the
				// clicked view.
				image.setTag(info);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MediaInfo info = (MediaInfo)view.getTag();
						if(info == null) return;

						Intent intent = new Intent(getBaseContext(), ImageViewer.class);
						intent.putExtra("mediaCode", info.gcc);
						intent.putExtra("mediaName", info.sctName);
						intent.putExtra("publishDate", info.publishDate);
						startActivity(intent);
					}
				});
			}

			container.addView(view);

			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, so setPage refreshes
			// the covers shown on screen.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private void initMediaList() {
		// With nothing to show, a free build just closes and other builds log out.
		if(GlobalVariables.mediaList() == null || GlobalVariables.mediaList().size() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_subscribe, Toast.LENGTH_LONG);
			Log.e(TAG, "No support media list");
			if(getResources().getBoolean(R.bool.free_version))
				finish();
			else
				logout();
			return;
		}

		/*************************************** 계정의 svtGccList에 없는 미디어는 List에서 제외한다. */
		for(int i=0; i<GlobalVariables.mediaList().size(); ++i) {
			MediaInfo info = GlobalVariables.mediaList().get(i);
			boolean isFound = false;
			for(String gcc : GlobalVariables.account().svtGccList) {
				if(info.gcc.equals(gcc)) {
					isFound = true;
					break;
				}
			}
			if(!isFound) {
				GlobalVariables.mediaList().remove(i);
				--i;
			}
		}

		// On a refresh, the adapter and listeners set up here are reused, so the listeners are
		// registered only once.
		if(mAdapter != null) {
			mAdapter.clear();
		} else {
			mAdapter = new ExpandableAdapter();
			mListView = (ExpandableListView)findViewById(R.id.main_media_list);
			mListView.setAdapter(mAdapter);
			mListView.expandGroup(0);
			mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					// Expanding one group collapses all the others, so at most one pager is open.
					final int groupCount = mAdapter.getGroupCount();
					for(int i=0; i<groupCount; ++i) {
						if(i != groupPosition) {
							mListView.collapseGroup(i);
						}
					}
				}
			});
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// A single group always stays expanded; with two or more groups, returning
					// false keeps normal toggling.
					if(mAdapter.getGroupCount() == 1) {
						mListView.expandGroup(0);
						return true;
					}
					return mAdapter.getGroupCount() < 2;
				}
			});
			mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int width = 0;

				public void onGlobalLayout() {
					// Bounds are recomputed only when the width changes, putting the indicator
					// 10dp from the right edge.
					if(mListView != null && width != mListView.getWidth()) {
						width = mListView.getWidth();
						int right = (int)(width-CommonUtils.dp(10));
						// The relative variant, which follows layout direction, exists only from
						// JELLY_BEAN_MR2 on.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
							mListView.setIndicatorBounds(0, right);
						} else {
							mListView.setIndicatorBoundsRelative(0, right);
						}
					}
				}
			});
		}

		mAdapter.setGroup(GlobalVariables.mediaList());
		// With one group the indicator is hidden, since that group cannot be collapsed.
		if(mAdapter.getGroupCount() < 2) {
			mListView.setGroupIndicator(null);
		} else {
			mListView.setGroupIndicator(CompatibleUtils.getDrawable(getBaseContext(), R.drawable.expand_arrow));
		}
		startRefreshTimer();
	}

	private void refreshMediaList() {
		// The progress view stays up until onPostExecute, which removes it even when nothing came
		// back.
		GlobalVariables.createProgressView(this, R.string.now_loading);
		new AsyncTask<Void, Void, ArrayList<MediaInfo>>() {
			@Override
			protected ArrayList<MediaInfo> doInBackground(Void... empty) {
				stopRefreshTimer();
				LoginInfo account = new LoginInfo();
				ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
				// The account is replaced only when login succeeds, while the list returned is
				// checked separately on the main thread.
				if(WebAPI.login(getBaseContext(), account, mediaList)) {
					GlobalVariables.get().account = account;
				}
				return mediaList;
			}

			@Override
			protected void onPostExecute(ArrayList<MediaInfo> mediaList) {
				if(isDestroyed) return;

				GlobalVariables.removeProgressView();
				// An empty or failed result keeps the current list on screen, and its timer runs on.
				if(mediaList != null && mediaList.size() > 0) {
					GlobalVariables.get().mediaList = mediaList;
					initMediaList();
				} else {
					startRefreshTimer();
				}
			}
		}.execute();
	}

	/**
	 * 수신한 Noti 정보를 처리한다.
	 */
	public void handleNotificationInfo() {
		// Clearing the notice before launching means it opens ImageViewer only once, even if this
		// runs twice.
		RCNEWSNotiInfo noti = GlobalVariables.get().rc_news_noticeInfo;
		GlobalVariables.get().rc_news_noticeInfo = null;
		if(noti == null) return;

		Intent intent = new Intent(getBaseContext(), ImageViewer.class);
		intent.putExtra("mediaCode", noti.gcc);
		intent.putExtra("mediaName", noti.sctName);
		intent.putExtra("publishDate", noti.publishDate);
		startActivity(intent);
	}

	public void checkNotiInfo() {
		if(GlobalVariables.get().rc_news_noticeInfo != null && mHandler != null) {
			// Posting runs the launch on a later pass of the main loop instead of inside onCreate
			// or onNewIntent.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleNotificationInfo();
				}
			}, 10);
		}
	}

	// 계약 동의 필요 여부 확인
	private void checkContract(){

		// The background step returns "1" when agreement is needed and "0" when there is no
		// account or the call fails; only "1" opens the popup.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				/********** 계정 정보가 없을 경우 */
				if(GlobalVariables.get().account == null) {
					return "0";
				}

				String gcode = GlobalVariables.account().gcode;

				NetworkConnection.ForResultObject value = new NetworkConnection.ForResultObject();
				boolean isSuccess = WebAPI.checkContract(getBaseContext(), gcode, value);

				if(isSuccess) {
					try {
						// A result that is not a String is caught here, and the step falls back to
						// "0".
						return (String)value.obj;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				return "0";
			}

			@Override
			protected void onPostExecute(String result) {
				isContractCheck = true;
				if(result!=null && result.equals("1")){
					// Clearing the guard first lets the popup open even while an earlier launch
					// still has touches blocked.
					isTouchDisabled = false;
					Intent intent = new Intent(getBaseContext(), PopupContractAgree.class);
					startActivity(intent);

				}
			}
		}.execute();
	}
}
