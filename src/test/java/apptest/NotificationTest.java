/*
 * Exercises the notification client and the push-messaging service under Robolectric, checking
 * what reached the system through shadows rather than through the client's own getters. Each test
 * first starts the main activity and then reads the client from Launch.s_notificationClient,
 * drives notify, alert, badge or token calls, and compares either the posted notifications or the
 * strings recorded in Native.s_calls. Posted notifications are looked up by the integer id given
 * to notify or alert, so the ids within one test are kept distinct. Push messages reach the
 * service through receive, one service instance per message.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.torvivex.frogSIP.MainActivity;
import com.torvivex.notification.FrogFirebaseMessagingService;
import com.torvivex.notification.NotificationClient;

import java.util.Arrays;
import java.util.Collections;

import launch.Launch;
import nativeside.Native;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppTest
{
    /**
     * Builds and creates a new service instance for every message before handing it over, so
     * messages are processed one at a time in the order the test sends them.
     */
    private static void receive(RemoteMessage message)
    {
        Robolectric.setupService(FrogFirebaseMessagingService.class).onMessageReceived(message);
    }

    @Test
    public void clientAsksForNotificationsAndCreatesItsChannels() throws Exception
    {
        MainActivity activity = start();

        // The constructor alone has to request the permission and create both channels; the
        // instance itself is never used again.
        new NotificationClient(activity);

        // Comparing whole lists means the request must contain exactly this one permission, not a
        // bundle with others.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                     Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Ordinary notifications and alerts land on separate channels that differ in importance:
        // default for notify, high for alert.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, m_notifications.getNotificationChannel("frogNotify").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, m_notifications.getNotificationChannel("frogAlert").getImportance());
    }

    @Test
    public void notifyAndAlertPostWithTheLaunchIntentAndALiveLink() throws Exception
    {
        start();
        NotificationClient client = Launch.s_notificationClient;

        // The last argument is a JSON string; its link field becomes the target of a Live action
        // on the notification.
        client.notify("Door", "Someone rang", 7, "{\"link\":\"https://cam.example.org/live\"}");
        client.alert("Alarm", "Smoke", 8, "{\"link\":\"https://cam.example.org/live\"}");

        Notification notified = shadowOf(m_notifications).getNotification(7);
        assertEquals("frogNotify", notified.getChannelId());
        // Tapping the body reopens the main activity, which is checked through the component class
        // of the saved intent.
        assertEquals(MainActivity.class.getName(), shadowOf(notified.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Live", notified.actions[0].title.toString());
        // The Live action's intent carries the link as its data URI.
        assertEquals("https://cam.example.org/live", shadowOf(notified.actions[0].actionIntent).getSavedIntent().getDataString());
        Notification alerted = shadowOf(m_notifications).getNotification(8);
        assertEquals("frogAlert", alerted.getChannelId());
        // Alerts additionally get the alarm category, yet still carry just the single Live action.
        assertEquals(Notification.CATEGORY_ALARM, alerted.category);
        assertEquals(1, alerted.actions.length);
    }

    @Test
    public void missingOrInvalidUserInfoPostsWithoutLiveAction() throws Exception
    {
        start();
        NotificationClient client = Launch.s_notificationClient;

        // Null, unparsable text and JSON without a link must all still post; each of the four ids
        // is then expected to have no actions at all.
        client.notify("Door", "Someone rang", 1, null);
        client.notify("Door", "Someone rang", 2, "not json");
        client.alert("Alarm", "Smoke", 3, "{}");
        client.alert("Alarm", "Smoke", 4, null);

        for (int id = 1; id <= 4; id++)
            assertNull(shadowOf(m_notifications).getNotification(id).actions);
    }

    @Test
    public void badgeCountIsKept() throws Exception
    {
        start();

        // setBadgeCount reports success with true, and the count has to read back unchanged.
        assertTrue(Launch.s_notificationClient.setBadgeCount(5));

        assertEquals(5, Launch.s_notificationClient.getBadgeCount());
    }

    @Test
    public void firebaseTokensReachNativeCode() throws Exception
    {
        start();

        // Fetching the token completes asynchronously, so the looper is idled before the service
        // is handed a second token; the fetched one must be reported first.
        NotificationClient.getFirebaseToken();
        idle();
        Robolectric.setupService(FrogFirebaseMessagingService.class).onNewToken("fresh-token");

        // The expected text embeds whatever token the messaging library returned, so the test
        // never depends on its value.
        assertEquals(Arrays.asList("updateRegistrationToken(" + FirebaseMessaging.getInstance().getToken().getResult() + ")",
                                   "updateRegistrationToken(fresh-token)"), Native.s_calls);
    }

    @Test
    public void pushDataAndNotificationPayloadsGoTheirWays() throws Exception
    {
        start();

        // A message with a data map is forwarded as the JSON of that map through the push
        // callback, and its notification part separately through the notification callback.
        receive(new RemoteMessage("sender", Collections.singletonMap("title", "Alice"),
                                  new RemoteMessage.Notification("Hello", "World")));
        // An empty data map produces no push callback; a null title falls back to a fixed default
        // and a null body is written as the text null.
        receive(new RemoteMessage("sender", Collections.emptyMap(), new RemoteMessage.Notification(null, null)));

        assertEquals(Arrays.asList("firebasePushReceivedCallback({\"title\":\"Alice\"})",
                                   "notificationReceivedCallback({\"title\":\"Hello\", \"body\":\"World\"})",
                                   "notificationReceivedCallback({\"title\":\"torvivexHome\", \"body\":\"null\"})"),
                     Native.s_calls);
    }
}
