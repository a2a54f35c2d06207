/*
 * Collects a user id, the current password and the new password typed twice, checks them on the
 * device, then sends the change to the server on a background task. When an account exists with an
 * errorCode below 400 and WebAPI returns a non-empty user id, the id field is filled in and
 * hidden, and isLoggedIn is set so the server call can be told so. Launching another activity
 * blocks all touches until onResume, which drops a second launch made in between. The progress
 * view shown before the task is removed either when the task finishes or in onDestroy.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

public class Password extends Activity {
    final static String TAG = "BF_Password";

    /**
     * Set only in initialize when the id field is filled in automatically; passed as the last
     * argument to WebAPI.changePassword.
     */
    boolean isLoggedIn = false;
    boolean isDestroyed = false;

    // Touch event handling.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the flag is set, every touch is consumed here and never reaches any view; onResume
        // clears it.
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    // Override to disable the events for activities.
    @Override
    public void startActivity(Intent intent) {
        // Routes plain launches through the guarded override below; a request code of -1 means no
        // result is delivered back to this activity.
        startActivityForResult(intent, -1);
    }

    boolean isTouchDisabled = false;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch before onResume is dropped without notice, so two quick taps open only
        // one screen.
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
        CommonUtils.setLandscapeSupport(this);
        setContentView(R.layout.activity_password);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the foreground re-enables touches and launches that were blocked by the
        // last startActivityForResult.
        isTouchDisabled = false;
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
        // Read by the password task's onPostExecute on the UI thread to skip UI work once this
        // screen is gone; its progress view goes here.
        isDestroyed = true;
        GlobalVariables.removeProgressView();
    }

    // Initialize view components.
    private void initialize() {
        // Fill in and hide the user id field when already logged in.
        InputText inputText = findViewById(R.id.password_id);
        inputText.setDeleteIcon(R.drawable.btn_listdelete);
        // The id is filled in only when both hold: an account with errorCode below 400, and a
        // non-empty user id from WebAPI.
        if (GlobalVariables.account() != null && GlobalVariables.account().errorCode < 400) {
            String userId = WebAPI.getUserId();
            if (userId != null && userId.length() > 0) {
                // The label and field are hidden but keep the id as text, so changePassword reads
                // it exactly like typed input.
                findViewById(R.id.password_text).setVisibility(View.GONE);
                inputText.setText(userId);
                inputText.setVisibility(View.GONE);
                isLoggedIn = true;
            }
        }

        findViewById(R.id.password_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.password_change_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        inputText = findViewById(R.id.password_cur_pass);
        inputText.setDeleteIcon(R.drawable.btn_listdelete);
        inputText = findViewById(R.id.password_new_pass);
        inputText.setDeleteIcon(R.drawable.btn_listdelete);
        inputText = findViewById(R.id.password_new_pass2);
        inputText.setDeleteIcon(R.drawable.btn_listdelete);
    }

    // Change user password.
    private void changePassword() {
        InputText userIdInput = findViewById(R.id.password_id);
        InputText curPassInput = findViewById(R.id.password_cur_pass);
        InputText newPassInput = findViewById(R.id.password_new_pass);
        InputText newPass2Input = findViewById(R.id.password_new_pass2);

        String strUserId = userIdInput.getText().toString();
        String strCurPass = curPassInput.getText().toString();
        String strNewPass = newPassInput.getText().toString();
        String strNewPass2 = newPass2Input.getText().toString();

        // Checks run in order: id, current password, new password, then new against confirmation;
        // the first failure shows a toast and stops. Example: new "abc" with confirmation "abd"
        // shows not_matched and sends nothing.
        if (strUserId.length() < 1) {
            CommonUtils.centerToast(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
            return;
        }

        if (strCurPass.length() < 1) {
            CommonUtils.centerToast(getBaseContext(), R.string.no_cur_pass, Toast.LENGTH_SHORT);
            return;
        }

        if (strNewPass.length() < 1) {
            CommonUtils.centerToast(getBaseContext(), R.string.no_new_pass, Toast.LENGTH_SHORT);
            return;
        }

        if (!strNewPass.equals(strNewPass2)) {
            CommonUtils.centerToast(getBaseContext(), R.string.not_matched, Toast.LENGTH_SHORT);
            return;
        }

        changePassword(strUserId, strCurPass, strNewPass);
    }

    // Change user password from server.
    private void changePassword(final String curName, final String curPass, final String newPass) {
        // The progress view stays up until onPostExecute removes it, or until onDestroy does if
        // the screen closes first.
        GlobalVariables.createProgressView(this, R.string.chaging_pass);

        new PriorityAsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Runs off the UI thread; params keep the order given to execute: user id, current
                // password, new password.
                return WebAPI.changePassword(getBaseContext(), params[0], params[1], params[2], isLoggedIn);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // When the screen is destroyed, onDestroy has already removed the progress view,
                // so nothing is left to clean up here.
                if (isDestroyed) // No need to update the UI.
                    return;
                
                GlobalVariables.removeProgressView();
                // On success the screen closes; on failure it stays open with the inputs kept so
                // the user can try again.
                if (result) {
                    CommonUtils.centerToast(getBaseContext(), R.string.change_pass_succeed, Toast.LENGTH_SHORT);
                    finish();
                } else {
                    CommonUtils.centerToast(getBaseContext(), R.string.change_pass_failed, Toast.LENGTH_SHORT);
                }
            }
        }.execute(curName, curPass, newPass);
    }
}
