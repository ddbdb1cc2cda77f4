/*
 * Posts local notifications on two channels and bridges Firebase token and push events into native
 * code through static native methods. The constructor must receive an Activity, because it
 * requests the notification permission on it before creating the default and alert channels.
 * notify and alert then build notifications against those channel ids. Both methods add a "Live"
 * action when the userInfo JSON has a link. The badge count is only kept in this object and is
 * never applied to a posted notification.
 */
package com.torvivex.notification;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.torvivex.frogSIP.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClient {
    private Context m_context;
    private static String channelId = "frogNotify";
    /**
     * Starts at 0 and is changed only through setBadgeCount.
     */
    private long m_badgeCount;

    private static final String TAG = "NotificationClient";

    public NotificationClient(Context context){
        m_context = context;
        m_badgeCount = 0;
        // The cast throws ClassCastException for a non-Activity context. Request code 0 is used,
        // and the grant result is not handled in this class. Channel creation below runs whether
        // or not the permission is granted.
        ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        createNotificationChannels();
    }

    /**
     * Builds the two channels, which differ only in id, name, description and importance. The
     * vibration pattern alternates wait and vibrate: wait 500 ms, buzz 500 ms, pause 500 ms, buzz
     * 500 ms, pause 500 ms. That gives two buzzes over 2.5 s. Re-creating a channel whose id
     * already exists does not reset the settings the user has chosen for it.
     */
    private void createNotificationChannels(){
        NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification channels

        //Default channel
        NotificationChannel channel = new NotificationChannel(m_context.getResources().getString(R.string.default_notification_channel_id), m_context.getResources().getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifications of default importance");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GREEN);
        channel.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);

        //Alert channel
        channel = new NotificationChannel(m_context.getResources().getString(R.string.alert_notification_channel_id), m_context.getResources().getString(R.string.alert_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Alert Notifications of high importance");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GREEN);
        channel.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Asynchronous: the call returns at once, and the token reaches native code later on the
     * completion listener. If the fetch fails, the failure is only logged and native code receives
     * nothing from this call.
     */
    public static void getFirebaseToken(){
        Log.d(TAG, "getFirebaseToken");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        Log.d(TAG, "Firebase token received");

                        String token = task.getResult();

                        //make callback into native code
                        updateRegistrationToken(token);
                    }
                });
    }

    /**
     * Forwards the payload string unchanged to native code.
     */
    public static void handleFirebasePushNotification(String payload){
        Log.d(TAG, "handleIncomingPushNotification: " + payload);
        firebasePushReceivedCallback(payload);
    }

    /**
     * Posts on the default channel with default priority. userInfo is optional JSON. If it has a
     * "link", a "Live" action opens an Intent with action "LIVE" and that link as its data. Any
     * failure while building or posting is caught and printed, so the caller never sees an
     * exception.
     */
    public void notify(String title, String message, int id, String userInfo){
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, m_context.getResources().getString(R.string.default_notification_channel_id));
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setColor(ContextCompat.getColor(m_context, R.color.colorNotifications))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setAutoCancel(true);

            String strPackageName = m_context.getApplicationContext().getPackageName();
            Intent intent = m_context.getPackageManager().getLaunchIntentForPackage(strPackageName);
            // If the package has no launch intent, this line throws a NullPointerException. The
            // outer catch handles it, and nothing is posted.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Android S and later require a mutability flag on PendingIntents. Request code 0 and
            // the same launch intent mean every notification shares one content PendingIntent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            try {
                // A null userInfo makes the JSONObject constructor throw NullPointerException, and
                // malformed text throws JSONException. Both leave the notification without the
                // "Live" action.
                JSONObject jsonObject = new JSONObject(userInfo);
                if (jsonObject.has("link")) {
                    String cameraLink = jsonObject.getString("link");
                    Intent intentLive = new Intent("LIVE");
                    intentLive.setData(Uri.parse(cameraLink));
                    intentLive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Icon 0 shows a text-only action.
                    builder.addAction(0, "Live", PendingIntent.getActivity(m_context, 0, intentLive, PendingIntent.FLAG_IMMUTABLE));
                }
            } catch(JSONException | NullPointerException e){
                Log.d(TAG, "No or invalid userInfo provided");
            }

            // Posting again with an id that is already shown replaces that notification instead of
            // adding a new one.
            notificationManager.notify(id, builder.build());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as notify, but on the alert channel with high priority and the alarm category.
     */
    public void alert(String title, String message, int id, String userInfo){

        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, m_context.getResources().getString(R.string.alert_notification_channel_id));
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setColor(ContextCompat.getColor(m_context, R.color.colorNotifications))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setAutoCancel(true);


            String strPackageName = m_context.getApplicationContext().getPackageName();
            Intent intent = m_context.getPackageManager().getLaunchIntentForPackage(strPackageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            try {
                JSONObject userInfoObject = new JSONObject(userInfo);
                if (userInfoObject.has("link")) {
                    String cameraLink = userInfoObject.getString("link");
                    Intent intentLive = new Intent("LIVE");
                    intentLive.setData(Uri.parse(cameraLink));
                    intentLive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.addAction(0, "Live", PendingIntent.getActivity(m_context, 0, intentLive, PendingIntent.FLAG_IMMUTABLE));
                }
            } catch(JSONException | NullPointerException e){
                Log.d(TAG, "No or invalid userInfo provided");
            }

            notificationManager.notify(id, builder.build());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public long getBadgeCount(){
        return m_badgeCount;
    }
    /**
     * Always returns true. It only stores the value for getBadgeCount.
     */
    public boolean setBadgeCount(long badgeCount){
        m_badgeCount = badgeCount;

        return true;
    }

    /**
     * Implemented by a native library. Calling these before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void updateRegistrationToken(String token);
    public static native void firebasePushReceivedCallback(String message);
    public static native void notificationReceivedCallback(String notification);

}
