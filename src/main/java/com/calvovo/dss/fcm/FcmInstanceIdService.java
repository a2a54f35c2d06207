/*
 * Stores each refreshed Firebase messaging token in the shared GlobalVariables singleton, where
 * other code can read it. In debug mode it also logs the full token and writes it to token.txt in
 * the external cache directory; otherwise only the refresh event is logged.
 */
package com.calvovo.dss.fcm;

import android.util.Log;

import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.File;

public class FcmInstanceIdService extends FirebaseInstanceIdService
{
    static final String TAG = "DS_FCM";
    
    @Override
    public void onTokenRefresh()
    {
        GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();
        if (DebugUtils.isDebugMode)
        {
            Log.i(TAG, "Token refreshed: " + GlobalVariables.get().gcmToken);
        
            File dir = getExternalCacheDir();
            // getExternalCacheDir can return null when external storage is unavailable, so the
            // file is written only when a directory exists.
            if (dir != null && dir.exists())
            {
                String path = dir.getAbsolutePath() + "/token.txt";
                IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, path);
            }
        }
        else
        {
            Log.i(TAG, "Token refreshed");
        }
    }
}
