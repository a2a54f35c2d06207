/*
 * Stand-in for Firebase's instance id (com.google.firebase:firebase-iid), which no registry here serves.
 * It gives this install one push token, made once and kept, and makes a new one on request, telling the
 * app's FirebaseInstanceIdService the way the push service does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class FirebaseInstanceId
{
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    static FirebaseInstanceId mInstance = null;

    String mToken = null;

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (mInstance == null)
            mInstance = new FirebaseInstanceId();
        return mInstance;
    }

    public synchronized String getToken()
    {
        if (mToken == null)
            mToken = UUID.randomUUID().toString();
        return mToken;
    }

    // A new token, as when the push service rotates it; the app's service hears of it
    public synchronized void refreshToken(Context context)
    {
        mToken = UUID.randomUUID().toString();
        context.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
    }
}
