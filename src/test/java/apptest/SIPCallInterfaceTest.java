/*
 * Drives the SIP call interface, its self-managed telecom connection and its connection service
 * under Robolectric, checking notifications, phone accounts, wake locks, sensor listeners and the
 * strings recorded in Native.s_calls. Incoming calls always take one path: reportIncomingCall
 * creates the connection, getConnection returns it, and onShowIncomingCallUi leads to the ringing
 * notification under the RINGING tag and id 4711. What follows depends on whether a call interface
 * is running: with one, telecom callbacks become native actions; after stopCallInterface they are
 * kept as pending answer or decline flags, and incoming calls are written to a JSON history file
 * if a path was set. Missed calls are posted with id 4712 and a tag built from the caller URI, so
 * each caller has at most one.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomEndpoints;
import android.telecom.TelecomManager;

import com.torvivex.fbsip.AudioInterface;
import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.fbsip.SIPConnection;
import com.torvivex.fbsip.SIPConnectionService;
import com.torvivex.frogSIP.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import launch.Launch;
import nativeside.Native;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;

public class SIPCallInterfaceTest extends AppTest
{
    /**
     * Tag of the ringing notification; with id 4711 it identifies the one incoming-call
     * notification in every test.
     */
    private static final String RINGING = "com.android.server.telecom.fbsip.CALL";

    /**
     * Reports the call and then fires telecom's show-UI callback, after which the ringing
     * notification is expected; the connection is returned so tests can fire further callbacks on
     * it.
     */
    private SIPConnection incomingCall(String uri)
    {
        SIPCallInterface.reportIncomingCall(m_app, "Alice", uri);
        SIPConnection connection = SIPCallInterface.getConnection();
        connection.onShowIncomingCallUi();
        return connection;
    }

    private Notification missedCall(String uri)
    {
        // The tag joins a fixed prefix with the short caller URI, so each caller has its own
        // missed-call notification; the shadow returns null when none is posted.
        return shadowOf(m_notifications).getNotification("com.torvivex.fbsip." + uri, 4712);
    }

    @Test
    public void callInterfaceRegistersSensorWakeLockAndChannelsOnceEnabled() throws Exception
    {
        // Notifications are disabled before start so the test can see that no channels exist until
        // they are enabled and registerNotificationChannels is called again.
        shadowOf(m_notifications).setNotificationsEnabled(false);
        start();
        SIPCallInterface callInterface = SIPCallInterface.getInstance();

        assertTrue(shadowOf(m_app.getSystemService(SensorManager.class)).hasListener(callInterface));
        // The wake lock is created at start with this tag, before any call exists.
        assertEquals("frogsip:wakelocktag", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertNull(m_notifications.getNotificationChannel(SIPCallInterface.INCOMING_CALL_NOTIFICATIONS));

        shadowOf(m_notifications).setNotificationsEnabled(true);
        callInterface.registerNotificationChannels();

        assertNotNull(m_notifications.getNotificationChannel(SIPCallInterface.INCOMING_CALL_NOTIFICATIONS));
        assertNotNull(m_notifications.getNotificationChannel(SIPCallInterface.MISSED_CALLS_NOTIFICATIONS));
    }

    @Test
    public void outgoingCallRegistersTheAccountAndPlacesASipCall() throws Exception
    {
        start();

        // Placing a call first registers a self-managed phone account under the given id, keyed to
        // the connection service component, which the lookup below rebuilds.
        SIPCallInterface.getInstance().startOutgoingCall("account", "bob@example.org");

        TelecomManager telecom = m_app.getSystemService(TelecomManager.class);
        PhoneAccount account = telecom.getPhoneAccount(new PhoneAccountHandle(
                new ComponentName(m_app, SIPConnectionService.class), "account"));
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        // The callee is passed without a scheme and comes back on the connection as a sip URI with
        // the callee as its scheme-specific part.
        Uri address = SIPCallInterface.getConnection().getAddress();
        assertEquals(PhoneAccount.SCHEME_SIP, address.getScheme());
        assertEquals("bob@example.org", address.getSchemeSpecificPart());
        // The wake lock must be held while the outgoing call is up.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void incomingCallRingsWithTheCallNotification() throws Exception
    {
        start();

        incomingCall("sip:alice@example.org");

        Notification ringing = shadowOf(m_notifications).getNotification(RINGING, 4711);
        assertEquals("Alice", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ringing.fullScreenIntent);
        assertNotNull(ringing.deleteIntent);
        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        // The full-screen intent has action FULL_SCREEN and carries only the user part of the
        // caller: the sip URI of alice at a domain yields CALLER_URI alice.
        assertEquals("FULL_SCREEN", shadowOf(ringing.fullScreenIntent).getSavedIntent().getAction());
        assertEquals("alice", shadowOf(ringing.fullScreenIntent).getSavedIntent().getStringExtra("CALLER_URI"));
    }

    /** A device that takes no self-managed phone account. */
    @Implements(TelecomManager.class)
    public static class NoAccountTelecom extends ShadowTelecomManager
    {
        /**
         * Registering does nothing here, so no account exists and reportIncomingCall must fall
         * back to posting its own notification.
         */
        @Implementation
        protected void registerPhoneAccount(PhoneAccount account) {}
    }

    @Test
    @Config(shadows = NoAccountTelecom.class)
    public void incomingCallWithoutAccountShowsTheAppsOwnNotification() throws Exception
    {
        start();

        // Without an account no connection is created, and the ringing notification is posted
        // straight away with the same tag and id as the telecom path.
        SIPCallInterface.reportIncomingCall(m_app, "Alice", "sip:alice@example.org");

        assertNull(SIPCallInterface.getConnection());
        assertEquals("Alice", shadowOf(m_notifications).getNotification(RINGING, 4711).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pendingShowOrAnswerReplacesTheRingingNotification() throws Exception
    {
        start();

        // A show request set before the call arrives is acted on when the call UI is shown,
        // reaching native code as performShouldShowCallAction(true).
        SIPCallInterface.setShouldShowCall(m_app);
        incomingCall("sip:alice@example.org");
        assertTrue(called("performShouldShowCallAction(true)"));

        // With a pending accept set before the second call, its ringing notification must not be
        // left posted.
        SIPCallInterface.getInstance().acceptCall();
        SIPCallInterface.setShouldAcceptCall(m_app);
        incomingCall("sip:alice@example.org");

        assertNull(shadowOf(m_notifications).getNotification(RINGING, 4711));
    }

    @Test
    public void incomingCallWithoutCallInterfaceGoesToTheHistoryFile() throws Exception
    {
        start();
        // The history file is written only when a path is set and no call interface is running;
        // the next test checks both conditions.
        File history = new File(m_app.getFilesDir(), "calls.json");
        SIPCallInterface.getInstance().setCallIncomingPath(history.getPath());
        stopCallInterface();

        incomingCall("sip:alice@example.org");
        incomingCall("sip:bob@example.org");

        // Each incoming call adds one object to a JSON array, holding the short URI and an
        // incoming flag.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(history.toPath())));
        assertEquals(2, calls.length());
        assertEquals("alice", calls.getJSONObject(0).getString("uri"));
        assertTrue(calls.getJSONObject(1).getBoolean("incoming"));
        // The ringing notification's first action is then a decline intent handled by the service.
        assertEquals("DECLINE_CALL", shadowOf(shadowOf(m_notifications).getNotification(RINGING, 4711)
                .actions[0].actionIntent).getSavedIntent().getAction());

        // Removing the path deletes the file, even when called on a newly built instance.
        new SIPCallInterface(m_app).removeCallIncomingPath(history.getPath());
        assertFalse(history.exists());
    }

    @Test
    public void historyFileIsLeftAloneWhileACallInterfaceRunsOrNoPathIsSet() throws Exception
    {
        start();
        File history = new File(m_app.getFilesDir(), "calls.json");
        SIPCallInterface.getInstance().setCallIncomingPath(history.getPath());
        incomingCall("sip:alice@example.org");
        assertFalse(history.exists());

        // With the path removed, stopping the interface no longer leads to any file being written.
        SIPCallInterface.getInstance().removeCallIncomingPath(history.getPath());
        stopCallInterface();
        incomingCall("sip:alice@example.org");
        assertFalse(history.exists());
    }

    @Test
    public void telecomCallbacksAnswerDeclineAndEndTheCall() throws Exception
    {
        start();

        SIPConnection answered = incomingCall("sip:alice@example.org");
        // Answering makes the connection active and reaches native code as
        // performAnswerCallAction.
        answered.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        assertTrue(called("performAnswerCallAction()"));

        // Hanging up an answered call ends with cause CANCELED, clears the current connection and
        // must not count as missed.
        answered.onDisconnect();
        assertEquals(DisconnectCause.CANCELED, answered.getDisconnectCause().getCode());
        assertNull(SIPCallInterface.getConnection());
        assertFalse(called("performMissedCallAction()"));

        SIPConnection rejected = incomingCall("sip:bob@example.org");
        // Rejecting records REJECTED, ends the call in native code and removes the ringing
        // notification.
        rejected.onReject();
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());
        assertTrue(called("performEndCallAction()"));
        assertNull(shadowOf(m_notifications).getNotification(RINGING, 4711));
    }

    @Test
    public void telecomCallbacksWithoutCallInterfaceAreKeptPending() throws Exception
    {
        start();
        SIPConnection call = incomingCall("sip:alice@example.org");
        stopCallInterface();

        // With no interface running, answer and reject only set pending flags, which the static
        // getters read back.
        call.onAnswer();
        assertTrue(SIPCallInterface.shouldAnswerCall());
        call.onReject();
        assertTrue(SIPCallInterface.shouldDeclineCall());
        // endCall on a fresh instance clears the pending decline so the disconnect below can be
        // checked on its own.
        new SIPCallInterface(m_app).endCall();

        stopCallInterface();
        // A disconnect with no interface is also kept as a pending decline.
        call.onDisconnect();
        assertTrue(SIPCallInterface.shouldDeclineCall());
        new SIPCallInterface(m_app).endCall();
    }

    @Test
    public void endingARingingCallCountsAsMissed() throws Exception
    {
        start();

        // A call that is disconnected while still ringing takes the missed-call path: native
        // callback, ringing notification removed, missed-call notification posted under the
        // caller's tag.
        incomingCall("sip:alice@example.org").onDisconnect();

        assertTrue(called("performMissedCallAction()"));
        assertNull(shadowOf(m_notifications).getNotification(RINGING, 4711));
        assertEquals("Alice", missedCall("alice").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void showCallAndCallBack() throws Exception
    {
        start();
        SIPCallInterface callInterface = SIPCallInterface.getInstance();
        callInterface.addMissedCallNotifcation("Alice", "alice");
        callInterface.addMissedCallNotifcation("Bob", "bob");

        // Both calls are forwarded to native code in order, and calling back one caller removes
        // only that caller's missed-call notification.
        callInterface.showCall(true);
        callInterface.callBack("Alice", "alice");

        assertEquals(Arrays.asList("performShouldShowCallAction(true)", "performCallBackAction(Alice, alice)"), Native.s_calls);
        assertNull(missedCall("alice"));
        assertNotNull(missedCall("bob"));
    }

    @Test
    public void missedCallsNotifyOncePerCallerWithCallBackAndClearTogether() throws Exception
    {
        start();
        SIPCallInterface callInterface = SIPCallInterface.getInstance();

        // A second report for the same caller replaces the first, so three reports leave two
        // notifications.
        callInterface.addMissedCallNotifcation("Alice", "alice");
        callInterface.addMissedCallNotifcation("Alice", "alice");
        callInterface.addMissedCallNotifcation("Bob", "bob");

        assertEquals(2, shadowOf(m_notifications).size());
        // The call-back action has action CALL_BACK and the short caller URI as CALLER_URI.
        Intent callBack = shadowOf(missedCall("bob").actions[0].actionIntent).getSavedIntent();
        assertEquals("CALL_BACK", callBack.getAction());
        assertEquals("bob", callBack.getStringExtra("CALLER_URI"));
        assertEquals("alice", shadowOf(missedCall("alice").actions[0].actionIntent).getSavedIntent().getStringExtra("CALLER_URI"));

        // One call removes every missed-call notification.
        callInterface.clearMissedCallNotifications();
        assertEquals(0, shadowOf(m_notifications).size());
    }

    @Test
    public void pendingDeclineSendsTheAppBackLaterUnlessTheCallEndsFirst() throws Exception
    {
        MainActivity activity = start();
        // A pending decline does not move the task to the back at once; the move is expected to
        // happen later.
        SIPCallInterface.setShouldDeclineCall(m_app);
        assertTrue(SIPCallInterface.shouldDeclineCall());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertTrue(sentBackLater(activity));

        activity = start();
        SIPCallInterface.setShouldDeclineCall(m_app);
        // If endCall runs while the decline is pending, the flag is cleared and the task is moved
        // back right away.
        SIPCallInterface.getInstance().endCall();
        assertFalse(SIPCallInterface.shouldDeclineCall());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void serviceIntentsDeclineAndReportMissedCalls() throws Exception
    {
        start();
        incomingCall("sip:alice@example.org");

        // A DECLINE_CALL start command ends the ringing call through native code.
        Robolectric.buildService(SIPConnectionService.class, new Intent("DECLINE_CALL")).create().startCommand(0, 1);
        assertTrue(called("performEndCallAction()"));

        // A MISSED_CALL start command reports a missed call and posts its notification from the
        // name and URI extras.
        Robolectric.buildService(SIPConnectionService.class, new Intent("MISSED_CALL")
                .putExtra("CALLER_NAME", "Bob").putExtra("CALLER_URI", "bob")).create().startCommand(0, 2);
        assertTrue(called("performMissedCallAction()"));
        assertEquals("Bob", missedCall("bob").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceDeclineWithoutCallInterfaceIsKeptPending() throws Exception
    {
        start();
        stopCallInterface();

        // With no interface the same command only leaves a pending decline, cleared again by
        // endCall.
        Robolectric.buildService(SIPConnectionService.class, new Intent("DECLINE_CALL")).create().startCommand(0, 1);

        assertTrue(SIPCallInterface.shouldDeclineCall());
        new SIPCallInterface(m_app).endCall();
    }

    @Test
    public void speakerFollowsTheCallEndpoints() throws Exception
    {
        start();
        SIPConnection connection = incomingCall("sip:alice@example.org");
        CallEndpoint earpiece = new CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE);
        CallEndpoint speaker = new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER);
        // Requested endpoint switches are read back from m_requested, so the order of requests can
        // be compared.
        TelecomEndpoints telecom = new TelecomEndpoints(connection);
        // The available endpoints and the current earpiece endpoint must be known before speaker
        // state is queried.
        connection.onAvailableCallEndpointsChanged(Arrays.asList(earpiece, speaker));
        connection.onCallEndpointChanged(earpiece);
        AudioInterface audio = Launch.s_audio;

        // toggleSpeaker asks for the speaker, disableSpeaker for the earpiece and enableSpeaker
        // for the speaker again, giving three requests in that order; the audio interface and the
        // call interface report the same speaker state.
        assertFalse(audio.speakerEnabled());
        audio.toggleSpeaker();
        assertTrue(SIPCallInterface.getInstance().speakerEnabled());
        audio.disableSpeaker();
        assertFalse(audio.speakerEnabled());
        SIPCallInterface.getInstance().enableSpeaker();

        assertEquals(Arrays.asList(speaker, earpiece, speaker), telecom.m_requested);
        // An earpiece endpoint alone does not make hasEarPieceSpeaker true.
        assertFalse(audio.hasEarPieceSpeaker());
    }

    @Test
    public void proximityFromMinusFourToFourIsNear() throws Exception
    {
        start();
        SensorManager sensors = m_app.getSystemService(SensorManager.class);
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Readings go out as -5, -4, 4, 5; values from -4 to 4 inclusive count as near, so states
        // false, true, true, false follow, and a repeated state is still reported.
        for (float distance : new float[] {-5, -4, 4, 5})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(proximity).setValues(new float[] {distance}).build());

        assertEquals(Arrays.asList("proximityStateChanged(false)", "proximityStateChanged(true)",
                                   "proximityStateChanged(true)", "proximityStateChanged(false)"), Native.s_calls);
    }

    @Test
    public void audioRouteChangesReachNativeCode() throws Exception
    {
        start();
        SIPConnection connection = incomingCall("sip:alice@example.org");
        // Calls made while setting up the call are dropped so that only the route changes are
        // compared.
        Native.s_calls.clear();

        // Both the audio-state callback and the endpoint callback report a route change, each
        // exactly once.
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_ALL));
        connection.onCallEndpointChanged(new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER));

        assertEquals(Arrays.asList("audioRouteChanged()", "audioRouteChanged()"), Native.s_calls);
    }
}
