/*
 * Receives Firebase Cloud Messaging events and passes them on. A non-empty data payload goes to
 * MainActivity.handleIncomingPushNotification. A notification part is packed into a small JSON
 * object with title and body and handed to native code through
 * NotificationClient.notificationReceivedCallback. A message that carries both parts triggers both
 * paths, data first. Each refreshed registration token is forwarded to native code through the
 * same token callback that NotificationClient.getFirebaseToken uses.
 */
package com.torvivex.notification;

import android.util.Log;

import com.torvivex.frogSIP.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FrogFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FrogFirebaseMsgService";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: " + message.getFrom());
        // An empty data map skips the forward entirely, so the handler never sees an empty
        // payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            MainActivity.handleIncomingPushNotification(this, message.getData());
        }
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            Log.d(TAG, "Notification received.: " + notification.getBody());
            // Both values are escaped with quote. A missing title becomes "torvivexHome" and a
            // missing body becomes the text "null", giving {"title":"torvivexHome",
            // "body":"null"}.
            NotificationClient.notificationReceivedCallback("{" +
                    "\"title\":" + JSONObject.quote((notification.getTitle() != null) ? notification.getTitle():"torvivexHome") + ", " +
                    "\"body\":" + JSONObject.quote(String.valueOf(notification.getBody())) + "}");
        }
    }

    /**
     * Runs whenever Firebase issues or rotates the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        NotificationClient.updateRegistrationToken(token);
    }

}
