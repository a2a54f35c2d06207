/*
 * Drives the device-registration screen: it shows whether this device is on the account's
 * server-side device list and lets the user register it under a typed name or delete an existing
 * entry. The static checkRegisteredDevice fetches the list, sets the shared static deviceList and
 * isRegisteredDevice, and re-registers this device's entry when its stored push token is missing
 * or stale. Registration and removal each run a PriorityAsyncTask whose background step calls the
 * web API and then re-runs that check, so the UI step reads fresh static state. The screen swaps
 * between a "new" box and a "manage" box, with isManageMode tracking which one is shown, and the
 * DeviceList adapter renders the fetched list and holds the selection.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * 디바이스 등록
 * 이미 등록된 디바이스 리스트를 서버에서 받아오고 자신의 디바이스가 기존에 등록되어 있는지 확인한다.
 * 자신의 기기가 등록되어 있지 않은 경우 사용자가 원하는 이름으로 새로 등록하거나 기존에 등록된 디바이스를 삭제할 수 있다.
 *
 */
public class DeviceReg extends Activity {
    static final String TAG = "BF_DevReg";           // TAG for log

    /**
     * Set in onDestroy so that task callbacks finishing later skip all UI work.
     */
    boolean isDestroyed = false;                    // Is activity destroyed
    /**
     * Set only when the screen opens straight into the manage box because the device is already
     * registered; removeDevice then treats losing registration as a logout and finishes with
     * RESULT_OK.
     */
    boolean isFromSetting = false;                  // Is activated from settings menu
    boolean isManageMode = false;                   // Already show manage menu

    /**
     * Raised when an activity is launched and cleared in onResume, so touches and further launches
     * are ignored until this screen is back in front.
     */
    boolean isTouchDisabled = false;                // Disable duplicated touch

    /**
     * Shared with other code through the static field; checkRegisteredDevice replaces it with a
     * new list on each call rather than changing the old one.
     */
    public static ArrayList<GlobalVariables.DeviceInfo> deviceList;     // 등록된 디바이스 목록
    /**
     * Written by checkRegisteredDevice and read after background tasks to decide success or
     * logout.
     */
    public static boolean isRegisteredDevice;                           // My device is registered


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consuming the event by returning true stops double taps from reaching any view while a
        // launch is pending.
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void startActivity(Intent intent) {
        // Routing through startActivityForResult with request code -1 lets both launch paths share
        // one duplicate-launch guard.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch before onResume is dropped silently.
        if (isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return ;
        }

        isTouchDisabled = true;
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_BEHIND keeps the orientation of the activity beneath this one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

        setContentView(R.layout.dialog_regist);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables input after any activity launched from here returns.
        isTouchDisabled = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any progress view left by a task that had not finished.
        GlobalVariables.removeProgressView();
        isDestroyed = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves the manage box instead of closing the screen.
            if (isManageMode) {
                hideManageMenu();
                return true;
            }
            // While a progress view exists, back is consumed so a running request cannot be
            // abandoned.
            if (GlobalVariables.isProcessExist()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Initialize UI elements
     */
    private void initialize() {
        // Registered device desc.
        TextView txtDesc = (TextView) findViewById(R.id.regist_new_desc);
        // The description string is a format filled with two app-hint strings, in the default
        // locale.
        txtDesc.setText(String.format(Locale.getDefault(), getString(R.string.need_regist), getString(R.string.app_hint), getString(R.string.app_hint_post)));

        // Limit desc.
        TextView txtLimit = (TextView) findViewById(R.id.regist_new_count);
        // A limit of zero or less, or of 32766 or more, is treated as no real limit and the count
        // line is hidden; a limit of 3 would be shown through device_reg_desc.
        if (GlobalVariables.account().devRegLimit <= 0 || GlobalVariables.account().devRegLimit >= Short.MAX_VALUE - 1) {
            txtLimit.setVisibility(View.GONE);
        } else {
            txtLimit.setText(String.format(Locale.getDefault(), getString(R.string.device_reg_desc), GlobalVariables.account().devRegLimit));
        }

        // Bind event
        // Register button
        Button btnReg = (Button) findViewById(R.id.regist_new_regist_btn);
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration asks for a name first; the request is sent only from the dialog's
                // OK button.
                showRegistMenu();
            }
        });
        // Manage button
        Button btnManage = (Button) findViewById(R.id.regist_new_manage);
        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageMenu();
            }
        });
        // Cancel button
        Button btnCancel = (Button) findViewById(R.id.regist_new_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Skip new menu and show manage menu
        if (isRegisteredDevice) {
            // An already registered device has nothing to register, so the screen opens straight
            // into the manage box and removal there can count as a logout.
            isFromSetting = true;
            showManageMenu();
        }
    }

    /**
     * 새로운 기기를 등록한다.
     * @param name 등록할 이름
     */
    private void registDevice(String name) {
        // The progress view is removed in onPostExecute, or in onDestroy if the activity goes away
        // first.
        GlobalVariables.createProgressView(this, R.string.device_reg_progress);

        new PriorityAsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                String name = params[0];
                String token = GlobalVariables.get().gcmToken;

                NetworkConnection.ForResultObject res = new NetworkConnection.ForResultObject();
                // Network I/O must stay off the UI thread; after a call that returns true, the
                // list is re-fetched so isRegisteredDevice reflects the server before
                // onPostExecute runs.
                if (WebAPI.registDevice(getBaseContext(), res, GlobalVariables.account().gcode, CommonUtils.getUniqueId(), name, token)) {
                    checkRegisteredDevice(getBaseContext());
                    // The server's code arrives in res.obj as an Integer; a null here takes the
                    // same error path as a failed call.
                    return (Integer) res.obj;
                }
                return null;
            }
            @Override
            protected void onPostExecute(Integer result) {
                // If the activity has already been destroyed, the result is dropped without
                // touching views.
                if (isDestroyed) {
                    return ;
                }
                GlobalVariables.removeProgressView();

                if (result != null) {
                    // Codes -1 and -2 are explicit refusals; any other code still needs the
                    // re-fetched list to confirm the device is present before success is reported.
                    switch (result) {
                        case -1: // Duplicated id
                            CommonUtils.centerToast(getBaseContext(), R.string.reg_duplicate, Toast.LENGTH_LONG);
                            break;
                        case -2:   // Limited count
                            CommonUtils.centerToast(getBaseContext(), R.string.reg_limited, Toast.LENGTH_LONG);
                            break;
                        default:    // re-check if registered successfully
                            if (isRegisteredDevice) {
                                CommonUtils.centerToast(getBaseContext(), R.string.reg_success, Toast.LENGTH_SHORT);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                CommonUtils.centerToast(getBaseContext(), R.string.reg_failure, Toast.LENGTH_LONG);
                            }
                            break;
                    }
                } else {
                    // With no result, the shared network state picks between a disconnected
                    // message and a generic error.
                    if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED) {   // Network disconnect
                        CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
                    } else {
                        // Registration result not available error
                        CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_LONG);
                    }
                }
            }
        }.execute(name);
    }

    /**
     * 등록한 디바이스를 삭제한다.
     * @param num 등록된 기기 순번(삭제 시 이 값을 이용)
     */
    private void removeDevice(int num) {
        // Same progress and background pattern as registDevice, keyed by the entry's server-side
        // number rather than its id.
        GlobalVariables.createProgressView(this, R.string.remove_device_progress);

        new PriorityAsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                NetworkConnection.ForResultObject res = new NetworkConnection.ForResultObject();
                if (WebAPI.removeRegisteredDevice(getBaseContext(), res, params[0])) {
                    // Re-fetching after removal updates deviceList and isRegisteredDevice before
                    // the UI step reads them.
                    checkRegisteredDevice(getBaseContext());
                    return true;
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (isDestroyed) {
                    return;
                }

                GlobalVariables.removeProgressView();
                if (result) {
                    // When the removed entry was this device and the screen opened in manage mode,
                    // the caller gets RESULT_OK and the screen closes with the logout message.
                    if (!isRegisteredDevice && isFromSetting) {
                        CommonUtils.centerToast(getBaseContext(), R.string.remove_success_logout, Toast.LENGTH_LONG);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        CommonUtils.centerToast(getBaseContext(), R.string.remove_success, Toast.LENGTH_SHORT);
                        ((DeviceList) ((ListView)findViewById(R.id.regist_manage_list)).getAdapter()).notifyDataSetChanged();
                    }
                } else {
                    if (NetworkState.networkState == NetworkState.NETWORK_DISCONNECTED) {   // Network disconnect
                        CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
                    } else {
                        CommonUtils.centerToast(getBaseContext(), R.string.remove_failure, Toast.LENGTH_LONG);
                    }
                }
            }
        }.execute(num);
    }

    /**
     * 등록 메뉴를 보여준다.
     */
    private void showRegistMenu() {
        new CustomDialog(this)
                .setTitle(R.string.device_reg)
                .setMessage(R.string.device_reg_new)
                .setInput(0, R.string.device_name)
                .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dlg) {
                        // Only a dialog with an input view sends a request; the name is sent as
                        // typed, empty text included.
                        if (dlg.getInputView() != null) {
                            String name = dlg.getInputView().getText().toString();
                            registDevice(name);
                        }
                        dlg.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog dlg) {
                        dlg.dismiss();
                    }
                })
                .show();
    }

    /**
     * 등록 메뉴에서 삭제 관리 메뉴로 전환한다.
     */
    private void showManageMenu() {
        // Manage mode is never entered with a null or empty list; a toast explains instead.
        if (deviceList == null || deviceList.size() < 1) {
            CommonUtils.centerToast(getBaseContext(), R.string.no_reg_device, Toast.LENGTH_SHORT);
            return ;
        }

        isManageMode = true;
        findViewById(R.id.regist_box_new).setVisibility(View.GONE);
        findViewById(R.id.regist_box_manage).setVisibility(View.VISIBLE);

        // Limit desc.
        TextView txtLimit = (TextView) findViewById(R.id.regist_manage_desc);
        // Same limit rule as in initialize; visibility is set explicitly here because the view may
        // have been hidden before.
        if (GlobalVariables.account().devRegLimit <= 0 || GlobalVariables.account().devRegLimit >= Short.MAX_VALUE - 1) {
            txtLimit.setVisibility(View.GONE);
        } else {
            txtLimit.setText(String.format(Locale.getDefault(), getString(R.string.device_reg_desc), GlobalVariables.account().devRegLimit));
            txtLimit.setVisibility(View.VISIBLE);
        }

        // Bind events to Button
        // Remove button
        Button btnDelete = (Button) findViewById(R.id.regist_manage_del);
        // Listeners are bound again on every entry into manage mode, replacing the previous ones.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens if no row has been tapped, since getSelected then returns null.
                GlobalVariables.DeviceInfo deleted = ((DeviceList) ((ListView) findViewById(R.id.regist_manage_list)).getAdapter()).getSelected();
                if (deleted != null) {
                    showDeleteDialog(deleted);
                }
            }
        });
        // OK button
        Button btnOk = (Button) findViewById(R.id.regist_manage_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideManageMenu();
            }
        });

        // A new adapter each time takes a snapshot of the current static deviceList.
        DeviceList adapter = new DeviceList();
        ((ListView) findViewById(R.id.regist_manage_list)).setAdapter(adapter);
    }

    private void hideManageMenu() {
        isManageMode = false;
        // A registered device has no use for the "new" box, so leaving manage mode closes the
        // screen; the box swap below still runs.
        if (isRegisteredDevice) {
            finish();
        }

        findViewById(R.id.regist_box_new).setVisibility(View.VISIBLE);
        findViewById(R.id.regist_box_manage).setVisibility(View.GONE);
    }

    /**
     * 삭제 확인 다이얼로그를 보여준다.
     * @param info 삭제할 디바이스 정보
     */
    private void showDeleteDialog(GlobalVariables.DeviceInfo info) {
        String name = info.name;
        String model = info.model;
        String date = info.regDate;
        String id = info.id;

        // The confirmation lists name, model, registration date and id on four lines.
        new CustomDialog(this)
                .setTitle(R.string.remove_device_desc)
                .setMessage(name + "\n" + model + "\n" + date + "\n" + id)
                .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog self) {
                        // The DeviceInfo is carried on the dialog as its tag and read back here,
                        // so the entry's number reaches removeDevice.
                        if (self.getTag() != null) {
                            removeDevice(((GlobalVariables.DeviceInfo)self.getTag()).num);
                        }
                        self.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog self) {
                        self.dismiss();
                    }
                })
                .setTag(info)
                .show();
    }

    /**
     * 디바이스 등록 여부 확인
     *
     * @return  기기 등록 여부
     */
    public static boolean checkRegisteredDevice(Context context) throws NetworkOnMainThreadException {
        // A new list is filled and then takes the old one's place, so a list on screen never
        // changes under its adapter. If the fetch fails, it stays empty and the result is just
        // the isSkipDevice value.
        ArrayList<GlobalVariables.DeviceInfo> list = new ArrayList<>();
        // The result starts from the isSkipDevice flag, so with that flag set the method returns
        // true even if no entry matches.
        isRegisteredDevice = GlobalVariables.get().isSkipDevice;

        String token = GlobalVariables.get().gcmToken;
        // Only in debug mode is the current token written to token.txt in the external cache
        // directory, and only when that directory exists.
        if (DebugUtils.isDebugMode && token != null) {
            Log.i(TAG, "Token refreshed: "+ GlobalVariables.get().gcmToken);
            File saveFile = context.getExternalCacheDir();
            if (saveFile != null && saveFile.exists()) {
                saveFile = new File(saveFile.getAbsolutePath() +"/token.txt");
                IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, saveFile.getAbsolutePath());
            }
        }

        // Get registered device list
        boolean received = WebAPI.getRegisteredDeviceList(context, list);
        // The new list is published even when the fetch fails, leaving an empty or partial list in
        // deviceList.
        deviceList = list;
        if (received) {
            String myId = CommonUtils.getUniqueId();

            // Entries are matched by comparing their id with this device's unique id; the first
            // match ends the scan.
            for (GlobalVariables.DeviceInfo info : deviceList) {
                // Is my device info
                if (info.id != null && info.id.equals(myId)) {
                    isRegisteredDevice = true;
                    // A stored token that is empty, or that differs from the current one, triggers
                    // re-registration; a current token of null also differs from any non-empty
                    // stored token.
                    if (info.token == null || info.token.isEmpty() || !info.token.equals(token)) {
                        registGCMtoken(context, info);
                    }
                    break;
                }
            }
        }

        return isRegisteredDevice;
    }

    /**
     * Declares NetworkOnMainThreadException because it does network I/O; in this file it is called
     * only from checkRegisteredDevice.
     */
    public static boolean registGCMtoken(Context context, GlobalVariables.DeviceInfo info) throws NetworkOnMainThreadException {
        boolean emptyToken = info.token == null || info.token.isEmpty();

        // Re-regist
        // 토큰이 없거나 변경된 경우
        Log.i(TAG, "Re-regist device info ("+ (emptyToken ? "no token" : "token changed") +")");
        NetworkConnection.ForResultObject out = new NetworkConnection.ForResultObject();
        // The old entry is deleted by its number before registering again, and the outcome of that
        // deletion is not used.
        WebAPI.removeRegisteredDevice(context, out, info.num);

        String token = GlobalVariables.get().gcmToken;
        // Re-registers with the entry's id and name but the current token; the return value
        // reflects only this registration call.
        return WebAPI.registDevice(context, out, GlobalVariables.account().gcode, info.id, info.name, token);
    }

    /**
     * 등록된 기기를 관리하는 리스트 어댑터
     */
    class DeviceList extends BaseAdapter {
        // The list on screen. It takes the newest deviceList only on the UI thread, when told that
        // the data changed.
        ArrayList<GlobalVariables.DeviceInfo> shown = deviceList;

        /**
         * Selection and removal both call this, so the adapter moves to the newest list only on
         * the UI thread.
         */
        @Override
        public void notifyDataSetChanged() {
            shown = deviceList;
            super.notifyDataSetChanged();
        }

        /**
         * Marks just the row at the given index as checked and clears all others; an index outside
         * the list clears every row.
         */
        public void resetSelection(int selected) {
            if (shown != null) {
                for (int i = 0; i< shown.size(); i++) {
                    shown.get(i).isChecked = i == selected;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the first checked entry, or null when nothing is checked or the list is null.
         */
        public GlobalVariables.DeviceInfo getSelected() {
            if (shown != null) {
                for (GlobalVariables.DeviceInfo item : shown) {
                    if (item.isChecked) {
                        return item;
                    }
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return shown == null ? 0 : shown.size();
        }

        @Override
        public Object getItem(int index) {
            // Only the upper bound is checked; callers pass positions taken from getCount.
            return (shown != null && index < shown.size()) ?
                    shown.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated without a parent and reused when the list recycles them.
                convertView = View.inflate(getBaseContext(), R.layout.item_regist, null);
            }

            GlobalVariables.DeviceInfo item = (GlobalVariables.DeviceInfo) getItem(position);
            // A row without an entry, or below without an id, is returned without filling in any
            // field.
            if (item == null) {
                return convertView;
            }

            // No device id
            if (item.id == null) {
                return convertView;
            }

            // The entry belonging to this device is drawn in red, the others in black; both colors
            // are set so a recycled row never keeps the wrong one.
            boolean myMobile = item.id.equals(CommonUtils.getUniqueId());
            RadioButton radio = (RadioButton) convertView.findViewById(R.id.regist_item_radio);
            radio.setChecked(item.isChecked);

            TextView txtName = (TextView) convertView.findViewById(R.id.regist_item_name);
            txtName.setText(item.name);
            TextView txtModel = (TextView) convertView.findViewById(R.id.regist_item_model);
            txtModel.setText(item.model + "\n" + item.regDate);
            TextView txtId = (TextView) convertView.findViewById(R.id.regist_item_id);
            txtId.setText(item.id);

            if (myMobile) {
                txtName.setTextColor(Color.RED);
                txtModel.setTextColor(Color.RED);
                txtId.setTextColor(Color.RED);
            } else {
                txtName.setTextColor(Color.BLACK);
                txtModel.setTextColor(Color.BLACK);
                txtId.setTextColor(Color.BLACK);
            }

            // The position stored as the tag lets the shared click listener tell resetSelection
            // which row was tapped.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSelection((Integer) v.getTag());
                }
            });

            return convertView;
        }
    }
}
