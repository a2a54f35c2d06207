/*
 * Runs the login screen: it validates the typed ID and password, keeps or drops them in the
 * "settings" preferences according to the auto-login checkbox, and hands them to
 * GlobalVariables.login on a background task. The task turns the outcome into a small code, which
 * onPostExecute maps to the main screen, device registration, an expiry or not-started dialog, or
 * a toast. The isTouchDisabled flag is shared by touch dispatch and every activity launch, so a
 * second launch or tap is ignored until the screen resumes. isTerminate decides in onDestroy
 * whether the application's session data is released.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

public class Login extends Activity {
	static final String TAG = "BF_Login";

	/**
	 * Message code posted to mHandler to end the double-press-to-exit window; it is only compared
	 * against msg.what.
	 */
	static final int BACK_KEY_TIMEOUT = 33541376;
	static final int REQUEST_DEVICE_REG = 33566208;

	Handler mHandler = null;
	/**
	 * True between the first back press and the BACK_KEY_TIMEOUT message, during which a second
	 * press is allowed to exit.
	 */
	boolean isBackPressed = false;
	/**
	 * Set in onDestroy so that a login task finishing later does not touch the finished screen or
	 * launch anything.
	 */
	boolean isDestroyed = false;
	/**
	 * Stays true unless startMainActivity ran, so onDestroy releases the application and clears
	 * cached globals only when the user leaves without logging in.
	 */
	boolean isTerminate = true;
	/**
	 * Set by every launch through startActivityForResult and cleared in onResume, blocking both
	 * taps and repeat launches while another screen is opening.
	 */
	boolean isTouchDisabled = false;

	NetworkState networkState = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			// Returning true consumes the event so no view receives it.
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivity(Intent intent) {
		// Sends plain launches through the override below so they share the duplicate-launch
		// guard.
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((DSApplication)getApplication()).increase();
		((DSApplication)getApplication()).setCurrentActivity(this);
		CommonUtils.setLandscapeSupport(this);

		createHandler();
		setContentView(R.layout.activity_login);

		networkState = NetworkState.prepare(Login.this);
		networkState.setHandler(mHandler);

		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from any launched screen re-enables input; this also covers the notice popup
		// started from initialize.
		isTouchDisabled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((DSApplication)getApplication()).decrease();
		// The progress view is removed here as well, because onPostExecute returns early once
		// isDestroyed is set.
		GlobalVariables.removeProgressView();
		isDestroyed = true;
		if (networkState != null) {
			networkState.removeHandler();
		}
		mHandler = null;
		if (isTerminate) {
			((DSApplication)getApplication()).release();
			GlobalVariables.clear(getExternalCacheDir());
			if (networkState != null) {
				networkState.clear(this);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a process is running, back is swallowed so the user cannot leave
			// mid-operation.
			if (GlobalVariables.isProcessExist()) {
				return true;
			}
			
			// The first press only warns and arms the timeout. A second press before
			// BACK_KEY_TIMEOUT resets the flag falls through to the default back handling.
			if (!isBackPressed) {
				isBackPressed = true;
				CommonUtils.centerToast(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
				mHandler.sendEmptyMessageDelayed(BACK_KEY_TIMEOUT, GlobalVariables.BACK_KEY_TIMEOUT);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DEVICE_REG) {
			if (resultCode == RESULT_OK) {
				// onActivityResult runs before onResume, so the flag is still set from launching
				// DeviceReg and would otherwise block the main screen launch.
				isTouchDisabled = false;
				startMainActivity();
			}
			else {
				// Registration was cancelled or failed, so the server session opened by login is
				// ended in the background and the user stays here.
				logout();
			}
		}
	}

	private void createHandler() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case NetworkState.NETWORK_STATE_CHANGED:		// network state changed
					// NetworkState reports only that the state changed; the current value is read
					// from its static field, and only a disconnect is shown.
					if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED) {
						CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
					}
					break;
				case BACK_KEY_TIMEOUT:
					isBackPressed = false;
					break;
				}
				// Returning false lets the Handler run its own handleMessage as well.
				return false;
			}
		});
	}

	private void initialize() {
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		boolean autoLogin = prefs.getBoolean("savePw", false);
		CheckBox autoLoginCheck = (CheckBox)findViewById(R.id.login_auto_login);

		autoLoginCheck.setChecked(autoLogin);
		autoLoginCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputText userIdView = (InputText)findViewById(R.id.login_id);
				InputText passView = (InputText)findViewById(R.id.login_pw);

				String id = userIdView.getText().toString();
				String pass = passView.getText().toString();

				// Unchecking clears the stored ID and password at once, while checking saves
				// whatever is typed at that moment; tryToLogin saves again with the values
				// actually used.
				getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
						.putBoolean("savePw", isChecked)
						.putString("loginId", isChecked ? id : null)		// null removes the key
						.putString("loingPw", isChecked ? pass : null)
						.apply();
			}
		});

		SpannableString passChangeText = new SpannableString(getString(R.string.change_password));
		passChangeText.setSpan(new UnderlineSpan(), 0, passChangeText.length(), 0);
		TextView passChange = (TextView)findViewById(R.id.login_change_pass);
		passChange.setText(passChangeText);
		passChange.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Password.class);
				startActivity(intent);
			}
		});

		InputText idView = (InputText)findViewById(R.id.login_id);
		idView.setDeleteIcon(R.drawable.btn_listdelete);
		// Fields are prefilled only when auto-login was saved as enabled and a value is present.
		if (autoLogin) {
			String id = prefs.getString("loginId", null);
			if (id != null) {
				idView.setText(id);
			}
		}

		InputText passView = (InputText)findViewById(R.id.login_pw);
		passView.setDeleteIcon(R.drawable.btn_listdelete);
		if (autoLogin) {
			String pass = prefs.getString("loingPw", null);
			if (pass != null) {
				passView.setText(pass);
			}
		}
		passView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Search, Next and Done from the password keyboard all submit. Returning false
				// leaves the editor's default action handling in place.
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					tryToLogin();
					break;
				}
				return false;
			}
		});

		Button button = (Button)findViewById(R.id.login_button);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				tryToLogin();
			}
		});

		DebugUtils.setDeveloperConsole(findViewById(R.id.login_logo), null);

		// A pending notice is shown over the login screen; the launch sets isTouchDisabled until
		// this screen resumes.
		if (GlobalVariables.noticeInfo() != null) {
			startActivity(new Intent(getBaseContext(), PopupNotice.class));
		}
	}

	private void tryToLogin() {
		InputText idView = (InputText)findViewById(R.id.login_id);
		InputText passView = (InputText)findViewById(R.id.login_pw);
		String id = idView.getText().toString();
		String pass = passView.getText().toString();

		// Empty ID or password stops here with a toast, so no request and no preference write
		// happen.
		if (id.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
			return;
		}

		if (pass.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_password, Toast.LENGTH_SHORT);
			return;
		}

		CheckBox autoLogin = (CheckBox)findViewById(R.id.login_auto_login);
		SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		if (autoLogin.isChecked()) {
			editor.putString("loginId", id);
			editor.putString("loingPw", pass);
		}
		else {
			editor.remove("loginId");
			editor.remove("loingPw");
		}
		editor.apply();

		login(id, pass);
	}

	private void login(String id, String pass) {
		GlobalVariables.createProgressView(Login.this, R.string.login_progress);

		new PriorityAsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				// Runs off the UI thread. Only the result 33566976 goes on to the account checks;
				// any other code is passed straight to onPostExecute.
				int result = GlobalVariables.login(getBaseContext(), params[0], params[1]);
				if (result == 33566976) {		// login succeeded
					// Checks run in order, and the first match wins: expired gives 2, a status
					// equal to the expire string gives 3, a super user or a registered device
					// gives 0. Otherwise the device needs registration (1), unless WebAPI received
					// no server data, which is reported as 33566990. Example: a valid, unexpired
					// account on an unregistered device with server data received returns 1 and
					// opens DeviceReg for a result.
					if (GlobalVariables.account().isExpired) {
						return 2;
					}
					else if (GlobalVariables.account().status != null
							&& GlobalVariables.account().status.equals(getString(R.string.expire))) {
						return 3;
					}
					else if (DebugUtils.isSuperUser ||
							DeviceReg.checkRegisteredDevice(getBaseContext())) {
						return 0;
					}
					else {
						if (!WebAPI.isReceivedDataFromServer) {
							return 33566990;
						}
						return 1;
					}
				}
				else {
					return result;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (isDestroyed) {
					return;
				}

				GlobalVariables.removeProgressView();

				// Codes with no case here only remove the progress view and leave the screen as it
				// was.
				switch (result) {
				case 0:
					startMainActivity();
					break;
				case 1:
					Intent intent = new Intent(getBaseContext(), DeviceReg.class);
					startActivityForResult(intent, REQUEST_DEVICE_REG);
					break;
				case 2:
					showExpireDialog();
					break;
				case 3:
					showNoStartServiceDialog();
					break;
				case 33566991:
					CommonUtils.centerToast(getBaseContext(), R.string.wrong_password, Toast.LENGTH_LONG);
					break;
				case 33566989:
					CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
					break;
				case 33566990:
					CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_LONG);
					break;
				case 33566986:		// unregistered user
					CommonUtils.centerToast(getBaseContext(), R.string.secession_id, Toast.LENGTH_LONG);
					break;
				}
			}
		}.execute(id, pass);
	}

	private void logout() {
		new PriorityAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WebAPI.logout(getApplicationContext());
				return null;
			}
		}.execute();
	}

	private void startMainActivity() {
		// Guards against a late task result; isTerminate is cleared before finish so the onDestroy
		// that follows keeps the session for MainActivity.
		if (!isDestroyed) {
			isTerminate = false;
			GlobalVariables.isLogoutMode = false;

			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void showExpireDialog() {
		String title = null;
		String message = null;
		// A positive expiry time shows the expired title with the formatted date; zero or less
		// shows only the no-subscription title.
		if (GlobalVariables.account().expireDate > 0) {
			title = getString(R.string.expired);
			message = getString(R.string.expire_date)
					+ ConvertUtils.millisToDateString(
							GlobalVariables.account().expireDate, ConvertUtils.FORMAT_DATE);
		}
		else {
			title = getString(R.string.no_subscribe);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this).setTitle(title);
		if (message != null) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logout();
			}
		})
		.setCancelable(false)
		.show();
	}

	private void showNoStartServiceDialog() {
		String title = null;
		String message = null;
		// Same rule as the expiry dialog, but keyed on the service start date: a positive start
		// time shows that date, otherwise the no-subscription title.
		if (GlobalVariables.account().startDate > 0) {
			title = getString(R.string.no_start_service);
			message = getString(R.string.start_date)
					+ ConvertUtils.millisToDateString(
							GlobalVariables.account().startDate, ConvertUtils.FORMAT_DATE);
		}
		else {
			title = getString(R.string.no_subscribe);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this).setTitle(title);
		if (message != null) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logout();
			}
		})
		.setCancelable(false)
		.show();
	}
}
