/*
 * On boot completion, reads the "autoLaunchApp" flag from the app's private preferences, named
 * after the package. If the flag is set, it starts MainActivity in a new task launched behind the
 * current one. Other broadcast actions are ignored, and exceptions are logged.
 */
package com.torvivex.fbsip;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvivex.frogSIP.MainActivity;

public class SIPConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "SIPConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "ACTION_BOOT_COMPLETED");
            try
            {
                if (autoLaunchApp(context))
                {
                    Log.d(TAG, "autoLaunchApp");
                    startMainActivity(context);
                }
            }
            catch (Exception ex)
            {
                Log.d(TAG, "onReceive execption!");
            }
        }
    }

    private boolean autoLaunchApp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing key counts as false, so the app does not start on boot unless the flag was
            // saved.
            return preferences.getBoolean("autoLaunchApp", false);
        }
        return false;
    }

    private void startMainActivity(Context context) {
        Log.d(TAG, "startMainActivity");
        Intent activityIntent = new Intent(context, MainActivity.class);
        // A receiver context is not an Activity, so the new-task flag is required to start one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // start as background task, so no starting interruption on screen
        context.startActivity(activityIntent, ActivityOptions.makeTaskLaunchBehind().toBundle());
    }
}
