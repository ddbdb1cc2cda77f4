/*
 * Covers MainActivity's behaviour end to end. It covers permission answers and channels, the
 * full-screen incoming-call dialog and its buttons, call actions on a cold start and in a running
 * app, web links, pushes, auto-launch at boot, settings screens, the ringtone, and lifecycle
 * reports to native code. Each test starts the app through AppTest or Launch, then sends new
 * intents through Launch.s_controller or calls the activity directly. It then asserts on recorded
 * native calls, shadowed notifications, dialogs and started activities.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.frogSIP.MainActivity;
import com.torvivex.frogSIP.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import launch.Launch;
import nativeside.Native;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest
{
    private static Intent callIntent(String action)
    {
        // Caller name "Alice" and caller URI "alice" are reused by several tests and by their
        // expected native strings.
        return new Intent(action).putExtra("CALLER_NAME", "Alice").putExtra("CALLER_URI", "alice");
    }

    private static TextView callerName(Dialog dialog)
    {
        return dialog.findViewById(R.id.callerName);
    }

    @Test
    public void launchAsksForPermissionsAndStartsTheInterfaces() throws Exception
    {
        // Launch.start is called directly instead of AppTest.start, so native calls made during
        // start-up stay recorded for the Bluetooth assertion.
        Launch.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // The device id is the random ANDROID_ID that Launch.start wrote.
        assertEquals(Settings.Secure.getString(m_app.getContentResolver(), Settings.Secure.ANDROID_ID),
                     MainActivity.getDeviceID());
        assertEquals(1, Launch.s_permissionsRequest.requestCode);
        assertTrue(Arrays.asList(Launch.s_permissionsRequest.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNotNull(m_notifications.getNotificationChannel(SIPCallInterface.INCOMING_CALL_NOTIFICATIONS));
        assertNotNull(m_notifications.getNotificationChannel("frogNotify"));
        assertTrue(called("bluetoothPoweredOff()"));
    }

    @Test
    public void grantedPermissionsReadTheAdapterNameAndRegisterTheCallChannels() throws Exception
    {
        // With notifications off during start-up, no missed-call channel exists yet. Turning them
        // on before granting lets the permission callback register it.
        shadowOf(m_notifications).setNotificationsEnabled(false);
        start();
        assertNull(m_notifications.getNotificationChannel(SIPCallInterface.MISSED_CALLS_NOTIFICATIONS));

        shadowOf(m_notifications).setNotificationsEnabled(true);
        Launch.allowPermissions();

        assertEquals(m_app.getSystemService(BluetoothManager.class).getAdapter().getName(),
                     MainActivity.getDeviceName());
        assertNotNull(m_notifications.getNotificationChannel(SIPCallInterface.MISSED_CALLS_NOTIFICATIONS));
    }

    @Test
    public void deniedPermissionsReadNoNameAndRegisterNoChannels() throws Exception
    {
        shadowOf(m_notifications).setNotificationsEnabled(false);
        MainActivity activity = start();
        shadowOf(m_notifications).setNotificationsEnabled(true);

        // Both permissions are denied in the same order as their results, with request code 1 as
        // MainActivity asked.
        activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("", MainActivity.getDeviceName());
        assertNull(m_notifications.getNotificationChannel(SIPCallInterface.MISSED_CALLS_NOTIFICATIONS));
    }

    @Test
    public void fullScreenDialogShowsAndUpdatesTheCaller() throws Exception
    {
        start(callIntent("FULL_SCREEN"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alice", callerName(dialog).getText().toString());

        // A second FULL_SCREEN intent updates the dialog already showing instead of opening
        // another.
        Launch.s_controller.newIntent(callIntent("FULL_SCREEN").putExtra("CALLER_NAME", "Bob"));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Bob", callerName(dialog).getText().toString());

        Launch.s_controller.newIntent(new Intent("DISMISS_DIALOG"));
        // The dismissal is posted, so the dialog closes only after idle().
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void acceptOnTheDialogAnswersAndBringsTheAppForward() throws Exception
    {
        MainActivity activity = start(callIntent("FULL_SCREEN"));
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.acceptButton).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertTrue(called("performAnswerCallAction()"));
        assertFalse(called("performMissedCallAction()"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void declineOnTheDialogDeclinesAndSendsTheAppBack() throws Exception
    {
        MainActivity activity = start(callIntent("FULL_SCREEN"));
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.declineButton).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertTrue(called("performEndCallAction()"));
        assertFalse(called("performMissedCallAction()"));
        // Decline does not show over the lock screen and does not send the app back at once; the
        // task moves back only after the delay.
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertTrue(sentBackLater(activity));
    }

    @Test
    public void closingTheDialogUnansweredReportsAMissedCall() throws Exception
    {
        start(callIntent("FULL_SCREEN"));

        // Dismissing without accept or decline reports a missed call and posts exactly one
        // notification.
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        assertTrue(called("performMissedCallAction()"));
        assertEquals(1, shadowOf(m_notifications).getAllNotifications().size());
        // The notification is looked up by the tag and id the app posts it with.
        assertNotNull(shadowOf(m_notifications).getNotification("com.torvivex.fbsip.alice", 4712));
    }

    @Test
    public void coldStartActionsSetThePendingChoices() throws Exception
    {
        // The choices are static and reset only before each test, so they stay set across the
        // starts within this test.
        start(new Intent("ACCEPT_CALL"));
        assertTrue(SIPCallInterface.shouldAnswerCall());

        start(new Intent("SHOW_CALL"));
        assertTrue(SIPCallInterface.shouldShowCall());

        start(callIntent("CALL_BACK"));
        assertTrue(SIPCallInterface.shouldCallBack());
        assertEquals("Alice", SIPCallInterface.callBackName());
        assertEquals("alice", SIPCallInterface.callBackUri());

        MainActivity activity = start(new Intent("DECLINE_CALL"));
        assertTrue(SIPCallInterface.shouldDeclineCall());
        // Ending the call while a decline is pending sends the app back.
        SIPCallInterface.getInstance().endCall();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void runningAppActionsCallTheCallInterface() throws Exception
    {
        start();

        // With the app already running, each action goes straight to native code instead of
        // setting a pending choice.
        Launch.s_controller.newIntent(new Intent("ACCEPT_CALL"));
        Launch.s_controller.newIntent(new Intent("DECLINE_CALL"));
        Launch.s_controller.newIntent(new Intent("SHOW_CALL"));
        Launch.s_controller.newIntent(callIntent("CALL_BACK"));

        assertTrue(called("performAnswerCallAction()"));
        assertTrue(called("performEndCallAction()"));
        assertTrue(called("performShouldShowCallAction(true)"));
        assertTrue(called("performCallBackAction(Alice, alice)"));
        // The running-app decline path leaves the pending decline flag false.
        assertFalse(SIPCallInterface.shouldDeclineCall());
    }

    @Test
    public void webLinksAreKeptOnAColdStartAndHandedOnLater() throws Exception
    {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example.org/a%20b")));
        // The link kept from a cold start is stored decoded, so %20 becomes a space.
        assertEquals("https://cloud.example.org/a b", activity.cloudUrl());

        Launch.s_controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cloud.example.org/c")));
        // An http link is handed to native code; an ftp link is ignored, so only one call is
        // recorded.
        Launch.s_controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://cloud.example.org/d")));

        assertEquals(Collections.singletonList("handleCloudUrl(http://cloud.example.org/c)"), Native.s_calls);
    }

    @Test
    public void pushGoesToNativeCodeWhileACallInterfaceRuns() throws Exception
    {
        start();

        // The push map reaches native code as JSON text.
        MainActivity.handleIncomingPushNotification(m_app, Collections.singletonMap("title", "Alice"));

        assertTrue(called("firebasePushReceivedCallback({\"title\":\"Alice\"})"));

        MainActivity.handleIncomingPushNotification(m_app, Collections.singletonMap("title", "Say \"hi\""));
        // Quotes inside a value are escaped in the JSON, so Say "hi" becomes Say \"hi\".
        assertTrue(called("firebasePushReceivedCallback({\"title\":\"Say \\\"hi\\\"\"})"));
    }

    @Test
    public void pushWithoutACallInterfaceReportsAnIncomingCall() throws Exception
    {
        // The app is not started here, and @Before cleared the call interface instance, so the
        // push takes the Telecom path; ALLOW_ALL lets Telecom create the connection.
        shadowOf(m_app.getSystemService(TelecomManager.class)).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        Map<String, String> push = new HashMap<>();
        push.put("title", "\"Alice\"");
        push.put("body", "sip%3Aalice%40example.org");

        MainActivity.handleIncomingPushNotification(m_app, push);

        assertEquals("sip:alice@example.org", SIPCallInterface.getConnection().getAddress().toString());
        assertEquals("Alice", SIPCallInterface.getConnection().getCallerDisplayName());
    }

    @Test
    public void autoLaunchIsStoredAndStartsTheAppAtBoot() throws Exception
    {
        MainActivity activity = start();
        // Before auto-launch is enabled, the boot broadcast starts nothing.
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(activity.autoLaunchApp());
        assertNull(shadowOf(m_app).getNextStartedActivity());

        activity.setAutoLaunchApp(true);
        // Without overlay permission, enabling auto-launch opens the app's details settings for a
        // result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                     shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertTrue(activity.autoLaunchApp());
        assertEquals(MainActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLaunchWithOverlayPermissionOpensNoSettings() throws Exception
    {
        MainActivity activity = start();
        // With overlay permission already given, no settings screen is opened.
        ShadowSettings.setCanDrawOverlays(true);

        activity.setAutoLaunchApp(true);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void autoStartScreenOfTheMakerIsFoundAndOpened() throws Exception
    {
        MainActivity activity = start();
        assertFalse(activity.hasAutoStartManager());

        ComponentName autoStart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The maker's auto-start activity is added with an intent filter so that resolving it
        // succeeds.
        shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(autoStart, new IntentFilter());

        assertTrue(activity.hasAutoStartManager());
        activity.requestAutoStartPermission();
        assertEquals(autoStart, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void fullScreenPermissionIsReadAndRequested() throws Exception
    {
        MainActivity activity = start();
        // The answer is whatever NotificationManager reports for full-screen intents.
        assertEquals(m_notifications.canUseFullScreenIntent(), activity.hasFullScreenPermission());

        activity.requestFullScreenPermission();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // The settings intent names the app by a package: URI.
        assertEquals("package:com.torvivex.frogSIP", settings.getData().toString());
    }

    @Test
    public void ringtonePlaysAndStops() throws Exception
    {
        MainActivity activity = start();
        // The device has a default ringtone and the ringer on.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Media info for the default ringtone is registered, so the shadowed player can prepare
        // and play it; a ring volume of 5 keeps the ringer audible.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_app, ringtoneUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        m_app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        activity.playRingtone();
        // The private m_ringtone field is read to check its playing state.
        Ringtone ringtone = ReflectionHelpers.getField(activity, "m_ringtone");
        assertTrue(ringtone.isPlaying());

        activity.stopRingtone();
        assertFalse(ringtone.isPlaying());
    }

    @Test
    public void taskAndLockScreenFollowTheCalls() throws Exception
    {
        MainActivity activity = start();

        activity.bringToForeground();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        // Bringing to the foreground sets both show-when-locked and turn-screen-on.
        assertTrue(shadowOf(activity).getTurnScreenOn());

        activity.hideWhenLocked();
        assertFalse(shadowOf(activity).getShowWhenLocked());

        activity.sendToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity.finishAndExit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopAndDarkModeReachNativeCode() throws Exception
    {
        start();
        Configuration dark = new Configuration(m_app.getResources().getConfiguration());
        // The new configuration copies the current one and switches only uiMode to night.
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;

        Launch.s_controller.configurationChange(dark);
        Launch.s_controller.pause().stop();

        // The exact order shows the appearance change reported before the stop, with nothing
        // between.
        assertEquals(Arrays.asList("appearanceChanged(true)", "activityStopped()"), Native.s_calls);
    }
}
