/*
 * Connects Android's Telecom, notification and proximity-sensor services to call handling whose
 * SIP side runs in native code, reached through the native perform* methods. Construction
 * registers the proximity listener and two notification channels and publishes the instance
 * through a static accessor. Outgoing and incoming calls go through a self-managed phone account;
 * when that account cannot be found, an ongoing incoming-call notification is posted directly, and
 * its actions fire intents at MainActivity or SIPConnectionService. Static flags recording the
 * user's answer, decline, show or call-back choice, the current SIPConnection and the last caller
 * are state shared by static and instance paths; accept, decline, end and missed paths clear the
 * flags. A call counts as missed when its incoming-call notification is still posted at the moment
 * endCall runs.
 */
package com.torvivex.fbsip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.torvivex.frogSIP.MainActivity;
import com.torvivex.frogSIP.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so proximity readings arrive straight in onSensorChanged; the
 * constructor overwrites s_instance, so getInstance returns the most recently built object.
 */
public class SIPCallInterface implements SensorEventListener
{
    private static final String TAG = "SIPCallInterface";

    /**
     * Notification channel ids; the incoming and missed ids below are the two channels created in
     * registerNotificationChannels and used by the call and missed-call notifications.
     */
    public  static final String SERVICE_RUNNING_NOTIFICATION = "SERVICE_RUNNING";
    public  static final String INCOMING_CALL_NOTIFICATIONS  = "INCOMING_CALL";
    public  static final String MISSED_CALLS_NOTIFICATIONS   = "MISSED_CALLS";

    /**
     * Readings within plus or minus this value count as near in onSensorChanged.
     */
    private static final int SENSOR_SENSITIVITY = 4;

    /**
     * Tag of the single incoming-call notification, always paired with id 4711; every method that
     * dismisses or tests the call notification uses this tag and id pair.
     */
    private static final String CALL_NOTIFICATION   = "com.android.server.telecom.fbsip.CALL";
    /**
     * Prefix for missed-call notification tags: the caller URI is appended and id 4712 is used, so
     * there is one missed-call notification per caller URI and a repeat call from the same URI
     * replaces it.
     */
    private static final String MISSED_NOTIFICATION = "com.torvivex.fbsip.";

    /**
     * Static paths test this against null to choose between activity and service targets and to
     * decide whether to record the call in the history file.
     */
    private static SIPCallInterface s_instance = null;

    private Context          m_context  = null;
    /**
     * Becomes true only once both channels were created, so a skipped or failed registration is
     * tried again on the next call.
     */
    private boolean          m_channelsRegistered = false;
    private SensorManager    m_sensorManager = null;
    private Sensor           m_proximity = null;
    private PowerManager     m_powerManager  = null;
    /**
     * Proximity screen-off wake lock created in registerProximitySensor; stays null if the power
     * service is unavailable, and the screen helpers then do nothing.
     */
    private PowerManager.WakeLock m_wakeLock = null;

    /**
     * Telecom connection of the current call, shared by static and instance paths; endCall and
     * declineCall destroy it and set it back to null.
     */
    static private SIPConnection s_connection = null;

    /**
     * Caller of the call last shown by showIncomingCallUi, kept so endCall can post a missed-call
     * notification; resetShouldActions does not clear these two.
     */
    static private String  s_callerUri      = "";
    static private String  s_callerName     = "";

    /**
     * User choices raised by the setShould* methods, read through the static getters and all
     * cleared together by resetShouldActions.
     */
    static private boolean s_shouldAnswerCall  = false;
    static private boolean s_shouldDeclineCall = false;
    static private boolean s_shouldShowCall    = false;
    static private boolean s_shouldCallBack    = false;
    static private String  s_callBackName      = "";
    static private String  s_callBackUri       = "";

    /**
     * Pending timer that sends the app to the background after a decline; null when none is
     * scheduled or once it has fired.
     */
    static private Timer s_finishTimer = null;
    static private TimerTask s_finishTimerTask = null;

    // native methods, implemented in native code
    public native void performEndCallAction();
    public native void performMissedCallAction();
    public native void performAnswerCallAction();
    /**
     * Receives true for near and false for far on each proximity reading.
     */
    public native void proximityStateChanged(boolean near);
    /**
     * These four mirror the Java choice flags into native code; resetShouldActions sends false to
     * each.
     */
    public native void performShouldAnswerCallAction(boolean shouldAnswerCall);
    public native void performShouldDeclineCallAction(boolean shouldDeclineCall);
    public native void performShouldCallBackAction(boolean shouldCallBack);
    public native void performShouldShowCallAction(boolean shouldShowCall);
    public native void performCallBackAction(String name, String uri);

    /**
     * Publishes this instance before registering, so getInstance is non-null from here on; channel
     * registration may quietly not happen and can be repeated later through
     * registerNotificationChannels.
     */
    public SIPCallInterface(Context context)
    {
        s_instance = this;
        m_context = context;

        registerProximitySensor();
        registerNotificationChannels();
    }

    public static SIPCallInterface getInstance() { return s_instance; }

    public static void setConnection(SIPConnection connection)
    {
        s_connection = connection;
    }

    public static SIPConnection getConnection() { return s_connection; }

    /**
     * Clears every pending choice both here and in native code, so the next call starts with no
     * stale answer, decline, show or call-back request.
     */
    private void resetShouldActions()
    {
        s_shouldAnswerCall  = false;
        s_shouldDeclineCall = false;
        s_shouldCallBack    = false;
        s_shouldShowCall    = false;
        s_callBackName      = "";
        s_callBackUri       = "";

        performShouldAnswerCallAction(false);
        performShouldDeclineCallAction(false);
        performShouldCallBackAction(false);
        performShouldShowCallAction(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
        {
            float distance = event.values[0];

            Log.d(TAG, "onSensorChanged:" + event.values[0]);
            // A reading of 0 or 3 reports near and 5 reports far; every reading is forwarded, even
            // when the near or far state has not changed.
            if ((distance >= -SENSOR_SENSITIVITY) && (distance <= SENSOR_SENSITIVITY))
            {
                Log.d(TAG, "onSensorChanged near");
                proximityStateChanged(true);
            }
            else
            {
                Log.d(TAG, "onSensorChanged far");
                proximityStateChanged(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        Log.d(TAG, "onAccuracyChanged: " + accuracy);
    }

    /**
     * Creates both channels at most once per instance. When notifications are disabled or creation
     * throws, the flag stays false and nothing reaches the caller, so a later call tries again.
     */
    public void registerNotificationChannels()
    {
        if (m_channelsRegistered)
            return;

        Log.d(TAG, "registerNotificationChannels");

        try
        {
            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);

            if (notificationManager.areNotificationsEnabled())
            {
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                Log.d(TAG, "ringtone: " + ringtone);
                // Falls back to the default notification sound when no default ringtone is set; if
                // both are null, null is passed to setSound.
                if (ringtone == null)
                {
                    ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Log.d(TAG, "ringtone: " + ringtone);
                }

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // High importance allows heads-up display of the call notification; the system
                // fixes a channel's sound and vibration once it exists, so changing them takes a
                // new channel id.
                NotificationChannel channel = new NotificationChannel(INCOMING_CALL_NOTIFICATIONS, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Notify about incoming calls");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(ringtone, audioAttributes);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);

                // The missed-call channel sets no sound of its own and shows a launcher badge,
                // unlike the incoming-call channel.
                channel = new NotificationChannel(MISSED_CALLS_NOTIFICATIONS, "Missed Calls", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Notify about missed calls");
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);

                m_channelsRegistered = true;
            }
            else
                Log.d(TAG, "registerNotificationChannels - notifications not enabled!");

        }
        catch (Exception exception)
        {
            Log.d(TAG, "registerNotificationChannels throwed");
            exception.printStackTrace();
        }
    }

    /**
     * Registers this object for proximity readings and prepares the wake lock that blanks the
     * screen while the sensor reports near; each part is skipped when its system service or the
     * sensor is missing.
     */
    public void registerProximitySensor()
    {
        Log.d(TAG, "registerProximitySensor");

        m_sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
        if (m_sensorManager != null)
        {
            m_proximity = m_sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (m_proximity != null)
                m_sensorManager.registerListener(this, m_proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }

        m_powerManager = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
        if (m_powerManager != null)
        {
            m_wakeLock = m_powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "frogsip:wakelocktag");
        }
    }

    /**
     * Unregisters only under the same condition under which registerListener ran.
     */
    private void unregisterProximitySensor()
    {
        Log.d(TAG, "unregisterProximitySensor");

        if ((m_sensorManager != null) && (m_proximity != null))
            m_sensorManager.unregisterListener(this);
    }

    /**
     * Acquiring only when not held keeps the reference-counted wake lock at one hold, so the
     * single release in turnScreenOn lets the screen back on.
     */
    private void turnScreenOff()
    {
        if (m_wakeLock != null && !m_wakeLock.isHeld())
            m_wakeLock.acquire();
    }

    /**
     * Releasing a wake lock that is not held throws, hence the isHeld check; with no active hold
     * this does nothing.
     */
    private void turnScreenOn()
    {
        if (m_wakeLock != null && m_wakeLock.isHeld())
            m_wakeLock.release();
    }

    /**
     * Places an outgoing SIP call through Telecom on a self-managed phone account keyed by
     * accountID, then arms the proximity screen-off lock.
     */
    public void startOutgoingCall(String accountID, String uri)
    {
        String appLabel = "frogSIP";

        Log.d(TAG, "startOutgoingCall:" + accountID + " " + uri);

        TelecomManager telecomManager = (TelecomManager)m_context.getSystemService(Context.TELECOM_SERVICE);

        // remove an existing phone account, it is registered again below
        ComponentName componentName = new ComponentName(m_context, SIPConnectionService.class);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, accountID);
        PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
        if (phoneAccount != null)
        {
            telecomManager.unregisterPhoneAccount(phoneAccountHandle);
            // Resetting to null is what makes the registration branch below run on every call.
            phoneAccount = null;
        }

        if (phoneAccount == null)
        {
            Log.d(TAG, "startOutgoingCall, create phone account");
            // CAPABILITY_SELF_MANAGED means the app draws its own call UI while Telecom tracks
            // call state and audio for it.
            telecomManager.registerPhoneAccount(PhoneAccount.builder(phoneAccountHandle, appLabel)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build());
            Log.d(TAG, "startOutgoingCall, phone account created: " + (telecomManager.getPhoneAccount(phoneAccountHandle) != null));
        }

        // If registration was refused, no call is placed, yet the method still acquires the
        // screen-off lock below.
        if (telecomManager.getPhoneAccount(phoneAccountHandle) != null)
        {
            Log.d(TAG, "startOutgoingCall - via TelecomManager");

            Bundle bundle = new Bundle();
            bundle.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
            bundle.putBoolean(PhoneAccount.EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE, true);
            bundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, true);
            bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);

            // fromParts encodes uri as the scheme-specific part, so for 100@host Telecom receives
            // the address sip:100@host.
            Uri uriExt = Uri.fromParts(PhoneAccount.SCHEME_SIP, uri, null);

            // Telecom then asks the connection service named in the handle to create the outgoing
            // connection.
            telecomManager.placeCall(uriExt, bundle);
        }

        turnScreenOff();
    }

    /**
     * Reports through the static variant with this object's context, then arms the screen-off
     * lock.
     */
    public void reportIncomingCall(String accountID, String uri)
    {
        reportIncomingCall(m_context, accountID, uri);

        turnScreenOff();
    }

    /**
     * Static so it can run with only a Context. Telecom is asked to announce the call on the
     * self-managed account; if that account cannot be found after registration, the notification
     * is posted directly instead.
     */
    public static void reportIncomingCall(Context context, String accountID, String uri)
    {

        String appLabel = "frogSIP";
        PhoneAccount phoneAccount;

        Log.d(TAG, "reportIncomingCall:" + accountID + " " + uri);

        TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

        // remove an existing phone account, it is registered again below
        ComponentName componentName = new ComponentName(context, SIPConnectionService.class);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, accountID);
        phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
        if (phoneAccount != null)
        {
            telecomManager.unregisterPhoneAccount(phoneAccountHandle);
            phoneAccount = null;
        }

        if (phoneAccount == null)
        {
            Log.d(TAG, "reportIncomingCall, create phone account");
            phoneAccount = PhoneAccount.builder(phoneAccountHandle, appLabel)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
            telecomManager.registerPhoneAccount(phoneAccount);
            Log.d(TAG, "reportIncomingCall, phone account created: " + (telecomManager.getPhoneAccount(phoneAccountHandle) != null));
        }

        // Logged for diagnosis only; neither value changes the path below.
        Log.d(TAG, "reportIncomingCall, isEnabled:" + phoneAccount.isEnabled());
        Log.d(TAG, "reportIncomingCall, isPermitted:" + telecomManager.isIncomingCallPermitted(phoneAccountHandle));

        if (telecomManager.getPhoneAccount(phoneAccountHandle) != null)
        {
            Log.d(TAG, "addNewIncomingCall - via TelecomManager");

            Bundle bundle = new Bundle();
            bundle.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
            bundle.putBoolean(PhoneAccount.EXTRA_ALWAYS_USE_VOIP_AUDIO_MODE, true);
            // Uri.parse keeps the address as given, so for sip:100@host the connection service
            // sees that whole URI.
            bundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(uri));
            bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            // Telecom then asks the connection service for the incoming connection; this branch
            // posts no notification itself.
            telecomManager.addNewIncomingCall(phoneAccountHandle, bundle);
        }
        else
        {
            Log.d(TAG, "showIncomingCallUi - NOT voice capable!");
            // Skips the notification when the user already chose to open or decline the call,
            // since those choices cancel it.
            if (!shouldShowCall() && !shouldDeclineCall())
                showIncomingCallUi(context, accountID, Uri.parse(uri));
        }
    }

    /**
     * Ends the current call whichever side hung up: reports a missed call if nobody acted on it,
     * clears choices and the notification, disconnects Telecom and restores the screen.
     */
    public void endCall()
    {
        Log.d(TAG, "endCall");

        // Read before resetShouldActions clears the flag, because it decides the background step
        // at the end.
        boolean isDeclined = s_shouldDeclineCall;

        // missed call?
        if (isNotificationActive(CALL_NOTIFICATION, 4711))
        {
            Log.d(TAG, "endCall -> missed call");
            callMissed();
            // Uses the caller saved by showIncomingCallUi; callMissed leaves it intact.
            showMissedCallNotification(m_context, s_callerName,  s_callerUri);
        }

        resetShouldActions();

        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        // Cancelled after the missed-call check, not before, or the check above would never see
        // the notification.
        manager.cancel(CALL_NOTIFICATION, 4711);

        if (getConnection() != null)
        {
            // CANCELED marks a call that ended without a rejection; setDisconnected comes before
            // destroy so Telecom records the cause, and the static reference is cleared so later
            // calls do not reuse it.
            getConnection().setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
            getConnection().destroy();
            setConnection(null);
        }

        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().closeFullScreenDialog();

        turnScreenOn();

        // After a decline the timer would send the app to the background after 2.5 s; cancelling
        // it and sending the app back now avoids a second, delayed send.
        if (isDeclined)
        {
            Log.d(TAG, "finish");
            stopFinishTimer();

            if (MainActivity.getInstance() != null)
            {
                Log.d(TAG, "endCall - sendToBackground");
                MainActivity.getInstance().sendToBackground();
            }
        }
    }

    /**
     * Rejects the call on user request: native code ends the SIP side first, then the Telecom
     * connection is closed with REJECTED rather than CANCELED. No missed-call notification is
     * posted on this path.
     */
    public void declineCall()
    {
        Log.d(TAG, "declineCall");

        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);

        resetShouldActions();

        performEndCallAction();
        if (getConnection() != null)
        {
            getConnection().setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            getConnection().destroy();
            setConnection(null);
        }
        turnScreenOn();
    }

    /**
     * Clears pending choices, then lets native code record the missed call; the missed-call
     * notification is posted separately by endCall.
     */
    public void callMissed()
    {
        resetShouldActions();
        performMissedCallAction();
    }

    /**
     * Removes the notification and clears choices before native code answers, then marks the
     * Telecom connection, if any, active so Telecom treats the call as in progress.
     */
    public void acceptCall()
    {
        Log.d(TAG, "acceptCall");

        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);

        resetShouldActions();

        performAnswerCallAction();
        if (getConnection() != null)
            getConnection().setActive();
    }

    /**
     * Unlike accept and decline, this leaves the other pending flags as they are and only forwards
     * the show request.
     */
    public void showCall(boolean show)
    {
        Log.d(TAG, "acceptCall: " + show);

        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);

        performShouldShowCallAction(show);
    }

    /**
     * Removes this caller's missed-call notification, using the tag built in
     * showMissedCallNotification, before native code places the call back.
     */
    public void callBack(String name, String uri)
    {
        Log.d(TAG, "callBack: "+name+" "+uri);

        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        manager.cancel(MISSED_NOTIFICATION+uri, 4712);

        performCallBackAction(name, uri);
    }

    /**
     * Cancels every posted notification with id 4712 whatever its tag, so all callers' missed-call
     * entries disappear at once.
     */
    public void clearMissedCallNotifications()
    {
        Log.d(TAG, "clearMissedCallNotifcations");
        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications())
        {
            if (notification.getId() == 4712)
                manager.cancel(notification.getTag(), 4712);
        }
    }

    /**
     * Posts a missed-call notification with this object's context.
     */
    public void addMissedCallNotifcation(String callerName, String callerUri)
    {
        showMissedCallNotification(m_context, callerName, callerUri);
    }

    /**
     * Requires a current connection: it is dereferenced directly here and in the two methods
     * below.
     */
    public boolean speakerEnabled()
    {
        boolean speakerActive = getConnection().isSpeakerActive();
        Log.d(TAG, "speakerEnabled: " + (speakerActive ? "YES" : "NO"));
        return speakerActive;
    }

    public void enableSpeaker()
    {
        Log.d(TAG, "enableSpeaker");
        getConnection().requestSpeaker(true);
    }

    public void disableSpeaker()
    {
        Log.d(TAG, "disableSpeaker");
        getConnection().requestSpeaker(false);
    }

    /**
     * Shows the call only for the connection currently stored; a request from any other connection
     * is only logged.
     */
    public static void showIncomingCallUi(Context context, SIPConnection connection)
    {
        Log.d(TAG, "showIncomingCallUi (1): "+connection.getCallerDisplayName()+" "+connection.getAddress());

        if (getConnection() == connection)
            showIncomingCallUi(context, connection.getCallerDisplayName(), connection.getAddress());
        else
            Log.d(TAG, "showIncomingCallUi - wrong connection!");
    }

    /**
     * Saves the caller for a later missed-call notification, then posts the ongoing incoming-call
     * notification with decline, accept, open, full-screen and dismiss intents. Nothing is posted
     * when notifications are disabled, and any exception is logged instead of thrown.
     */
    public static void showIncomingCallUi(Context context, String callerName, Uri uri)
    {
        Log.d(TAG, "showIncomingCallUi (2): "+callerName+" "+uri);

        s_callerName = callerName;
        // Keeps only the user part, e.g. 100 for sip:100@host, so missed-call tags and call-backs
        // use the short form.
        s_callerUri  = getUserInfo(uri);

        try
        {
            // Create an explicit intent for the regular activity
            Intent declineIntent = null;

            NotificationManager notificationManager;

            notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager.areNotificationsEnabled())
            {
                // Without an instance the decline goes through MainActivity, otherwise straight to
                // the connection service; the PendingIntent kind chosen below must match that
                // target.
                Log.d(TAG, "showIncomingCallUi (3)");

                // "Decline Call"
                if (getInstance() == null)
                    declineIntent = new Intent("DECLINE_CALL", null, context, MainActivity.class);
                else
                    declineIntent = new Intent("DECLINE_CALL", null, context, SIPConnectionService.class);
                declineIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // "Accept Call"
                Intent acceptIntent = new Intent("ACCEPT_CALL", null, context, MainActivity.class);
                acceptIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Intent showIntent = new Intent("SHOW_CALL", null, context, MainActivity.class);
                showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Intent fullScreenIntent = new Intent("FULL_SCREEN", null, context, MainActivity.class);
                fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fullScreenIntent.putExtra("CALLER_NAME", callerName);
                // Full-screen and missed intents carry the caller so the receiving activity or
                // service can act on it from the intent alone.
                fullScreenIntent.putExtra("CALLER_URI", getUserInfo(uri));

                // Clearing the notification starts the connection service with MISSED_CALL and the
                // caller extras.
                Intent missedIntent = new Intent("MISSED_CALL", null, context, SIPConnectionService.class);
                missedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                missedIntent.putExtra("CALLER_NAME", callerName);
                missedIntent.putExtra("CALLER_URI", getUserInfo(uri));

                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // a new call's caller overwrites the previous one; FLAG_IMMUTABLE stops receivers
                // from altering them.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                // getActivity pairs with the MainActivity target and getService with the service
                // target built above.
                PendingIntent pendingIntentDecline;
                if (getInstance() == null)
                    pendingIntentDecline = PendingIntent.getActivity(context, 0, declineIntent, flags);
                else
                    pendingIntentDecline = PendingIntent.getService(context, 0, declineIntent, flags);

                // Distinct request codes 0 to 4 keep each of the five PendingIntents a separate
                // entry.
                PendingIntent pendingIntentAccept = PendingIntent.getActivity(context, 1, acceptIntent, flags);
                PendingIntent pendingIntentShow = PendingIntent.getActivity(context, 2, showIntent, flags);
                PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(context, 3, fullScreenIntent, flags);
                PendingIntent pendingIntentMissed = PendingIntent.getService(context, 4, missedIntent, flags);

                // Ongoing, full-screen capable, and withdrawn by the system after 30000 ms, that
                // is 30 seconds.
                Notification.Builder builder = new Notification.Builder(context, INCOMING_CALL_NOTIFICATIONS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(Icon.createWithResource(context, R.drawable.ic_notification_large))
                        .setOngoing(true)
                        .setContentTitle(callerName)
                        .setContentText(context.getResources().getString(R.string.incoming_call))
                        .setContentIntent(pendingIntentShow)
                        .setFullScreenIntent(pendingIntentFullScreen, true)
                        .setDeleteIntent(pendingIntentMissed)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setTimeoutAfter(30000);

                int iconDecline = R.drawable.ic_notification;
                int iconAccept = R.drawable.ic_notification;

                // From API 31 (S) the system call style supplies the decline and accept buttons;
                // older versions get two colored text actions and a colorized notification
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    Log.d(TAG, "setStyle forIncomingCall");

                    Person person = new Person.Builder()
                            .setName(callerName)
                            .setImportant(true)
                            .build();

                    // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification
                    // without the delay it may apply to foreground-service notifications.
                    builder.addPerson(person)
                            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                            .setStyle(Notification.CallStyle.forIncomingCall(person, pendingIntentDecline, pendingIntentAccept));
                }
                else
                {
                    Log.d(TAG, "custom incomingCall UI");

                    // Each label is colored by getActionText; the accept label uses the same color
                    // as the notification itself.
                    Notification.Action actionDecline = new Notification.Action.Builder(
                            Icon.createWithResource(context, iconDecline),
                            getActionText(context.getString(R.string.decline_call), 0xffff0000),
                            pendingIntentDecline)
                            .build();

                    Notification.Action actionAccept = new Notification.Action.Builder(
                            Icon.createWithResource(context, iconAccept),
                            getActionText(context.getString(R.string.accept_call), 0xff8ad03c),
                            pendingIntentAccept)
                            .build();

                    builder.addAction(actionDecline);
                    builder.addAction(actionAccept);
                    builder.setColorized(true);
                    builder.setColor(0xff8ad03c);
                }

                Notification notification = builder.build();

                // Keep the ringtone repeating until the notification is cancelled
                notification.flags |= Notification.FLAG_INSISTENT;

                // notificationId is a unique int for each notification that you must define
                Log.d(TAG, "Notify caller: "+callerName);
                // Posting with the fixed tag and id replaces any earlier incoming-call
                // notification, so at most one is shown.
                notificationManager.notify(CALL_NOTIFICATION, 4711, notification);

                // Only when no instance exists is the call written to the history file here.
                if (getInstance() == null)
                {
                    Log.d(TAG, "Add incoming call to call history: " + uri);
                    addIncomingCall(context, callerName, uri);
                }
            }
            else
                Log.d(TAG, "showIncomingCallUi - notifications not enabled!");
        }
        catch (Exception exception)
        {
            Log.d(TAG, "showIncomingCallUi throwed!");
            exception.printStackTrace();
        }
    }

    /**
     * Posts or replaces the missed-call notification for one caller URI; tapping it opens
     * MainActivity, and its action sends CALL_BACK with the caller to MainActivity.
     */
    public static void showMissedCallNotification(Context context, String callerName, String callerUri)
    {
        // This is the icon to use on the notification
        int iconMain = R.drawable.ic_notification;
        int iconCallBack = R.drawable.ic_notification;

        Log.d(TAG, "showMissedCallNotification: "+callerName+" "+callerUri);

        // Create an explicit intent for the regular activity
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null, context, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with ACTION_MAIN differs from the call-back intents, so the two
        // PendingIntents stay separate.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, mainIntent, flags);

        //  "Call Back"
        Intent callBackIntent = new Intent("CALL_BACK", null, context, MainActivity.class);
        callBackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callBackIntent.putExtra("CALLER_NAME", callerName);
        callBackIntent.putExtra("CALLER_URI", callerUri);
        // One request code per caller, so each notification keeps its own caller's extras.
        PendingIntent pendingIntentCallBack = PendingIntent.getActivity(context, callerUri.hashCode(), callBackIntent, flags);

        Notification.Action actionCallBack = new Notification.Action.Builder(
                Icon.createWithResource(context, iconCallBack),
                getActionText(context.getString(R.string.call_back), 0xffff0000),
                pendingIntentCallBack)
                .build();

        // Auto-cancel removes the notification when its content is tapped.
        Notification notification = new Notification.Builder(context, MISSED_CALLS_NOTIFICATIONS)
                .setSmallIcon(iconMain)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentTitle(callerName)
                .setContentText(context.getString(R.string.missed_call))
                .setContentIntent(pendingIntentMain)
                .setAutoCancel(true)
                .setColorized(true)
                .setColor(0xff8ad03c)
                .addAction(actionCallBack)
                .build();

        // notificationId is a unique int for each notification that you must define
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The tag prefix plus callerUri must match callBack and setShouldCallBack, and id 4712
        // must match clearMissedCallNotifications, or those calls will not find it.
        notificationManager.notify(MISSED_NOTIFICATION+callerUri, 4712, notification);
    }

    /**
     * Static readers of the choice flags; they report user choices made since the last
     * resetShouldActions.
     */
    public static boolean shouldAnswerCall()
    {
        return s_shouldAnswerCall;
    }

    public static boolean shouldDeclineCall()
    {
        return s_shouldDeclineCall;
    }

    public static boolean shouldCallBack() { return s_shouldCallBack; }

    public static String callBackName() { return s_callBackName; }

    public static String callBackUri() { return s_callBackUri; }

    public static boolean shouldShowCall() { return s_shouldShowCall; }

    /**
     * Stores the history file path in the app's private preferences, named after the package;
     * commit writes synchronously, so the value is stored when this returns.
     */
    public void setCallIncomingPath(String callIncomingPath)
    {
        Log.d(TAG, "setCallIncomingPath:"+callIncomingPath);

        SharedPreferences pref = m_context.getSharedPreferences(m_context.getPackageName(), Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("callIncomingPath", callIncomingPath);
                editor.commit();
            }
        }
    }

    /**
     * Deletes the history file if present, then removes the stored path; the key is removed even
     * when deletion throws.
     */
    public void removeCallIncomingPath(String callIncomingPath)
    {
        Log.d(TAG, "removeCallIncomingPath:"+callIncomingPath);

        try
        {
            File file = new File(callIncomingPath);
            if (file.exists())
                file.delete();
        }
        catch (Exception exception)
        {
            Log.d(TAG, "delete file throwed!");
            exception.printStackTrace();
        }

        SharedPreferences pref = m_context.getSharedPreferences(m_context.getPackageName(), Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.remove("callIncomingPath");
                editor.commit();
            }
        }
    }

    /**
     * Returns an empty string when no path is stored, which makes addIncomingCall skip writing.
     */
    private static String callIncomingPath(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (pref != null)
            return pref.getString("callIncomingPath", "");
        return "";
    }

    /**
     * Records the accept choice and removes the call notification; unlike decline, no timer is
     * started.
     */
    public static void setShouldAcceptCall(Context context)
    {
        Log.d(TAG, "setShouldAcceptCall");

        s_shouldAnswerCall = true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);
    }

    /**
     * Records the decline choice and removes the call notification.
     */
    public static void setShouldDeclineCall(Context context)
    {
        Log.d(TAG, "setShouldDeclineCall");

        s_shouldDeclineCall = true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);

        // send the app to the background after 2.5 secs unless the call ends first
        startFinishTimer();
    }

    public static void setShouldShowCall(Context context)
    {
        Log.d(TAG, "setShouldShowCall");

        s_shouldShowCall = true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION, 4711);
    }

    /**
     * Stores whom to call back and removes that caller's missed-call notification; name and uri
     * stay until resetShouldActions.
     */
    public static void setShouldCallBack(Context context, String name, String uri)
    {
        Log.d(TAG, "setShouldCallBack");

        s_shouldCallBack = true;
        s_callBackName   = name;
        s_callBackUri    = uri;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(MISSED_NOTIFICATION+uri, 4712);
    }

    /**
     * Appends one entry to the JSON array in the history file: name, user part of the URI,
     * incoming true and Unix time in seconds. The whole file is read, extended and rewritten,
     * indented by four spaces.
     */
    private static void addIncomingCall(Context context, String callerName, Uri uri)
    {
        Log.d(TAG, "addIncomingCall:"+callerName+" "+uri);

        JSONArray incomingCalls;

        String userInfo = getUserInfo(uri);
        String callIncomingPath = callIncomingPath(context);

        // Nothing is written when the URI has no user part or no file path has been stored.
        if (userInfo.isEmpty() || callIncomingPath.isEmpty())
            return;

        try
        {
            File file = new File(callIncomingPath);
            if (file.exists())
            {
                String content = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())));
                // If the existing content is not a JSON array this throws, the catch logs it and
                // the file is left as it was.
                incomingCalls = new JSONArray(content);
            }
            else
                incomingCalls = new JSONArray();

            JSONObject incomingCall = new JSONObject();
            incomingCall.put("name", callerName);
            incomingCall.put("uri", userInfo);
            incomingCall.put("incoming", true);
            incomingCall.put("timestamp", Instant.now().getEpochSecond());
            incomingCalls.put(incomingCall);

            // FileWriter truncates the file, so the rewritten array fully replaces the old
            // content.
            FileWriter writer = new FileWriter(file);
            writer.write(incomingCalls.toString(4));
            writer.flush();
            writer.close();

            Log.d(TAG, "incomingCallAdded: "+incomingCalls.toString(4));
        }
        catch (Exception exception)
        {
            Log.d(TAG, "addIncomingCall throwed!");
            exception.printStackTrace();
        }
    }

    /**
     * Creates a fresh Timer and schedules one run after 2500 ms; the task runs on the Timer's own
     * thread, clears s_finishTimer and sends MainActivity to the background if it exists.
     */
    private static void startFinishTimer()
    {
        Log.d(TAG, "startFinishTimer");

        s_finishTimer = new Timer();
        s_finishTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "finishTimerTask");

                s_finishTimer = null;
                if (MainActivity.getInstance() != null)
                {
                    Log.d(TAG, "Finish timer - sendToBackground");
                    MainActivity.getInstance().sendToBackground();
                }
            }
        };
        s_finishTimer.schedule(s_finishTimerTask, 2500);
    }

    /**
     * Cancelling the Timer also discards its scheduled task; once the task has fired s_finishTimer
     * is already null and this does nothing.
     */
    private static void stopFinishTimer()
    {
        Log.d(TAG, "stopFinishTimer");

        if (s_finishTimer != null)
        {
            s_finishTimer.cancel();
            s_finishTimer = null;
        }
    }

    /**
     * Colors the whole string: the span covers index 0 to its length, exclusive at both ends so
     * text added at either edge would not take the color.
     */
    private static Spannable getActionText(String text, int color)
    {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color),0,spannable.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Returns the user part of a SIP URI. Opaque URIs such as sip:100@host have no parsed user
     * info, so the decoded string is cut after the first ':' and before the first '@', giving 100.
     * A string with neither character comes back decoded and whole.
     */
    private static String getUserInfo(Uri uri)
    {
        String userInfo = uri.getUserInfo();
        if ((userInfo == null) || (userInfo.isEmpty()))
        {
            userInfo = Uri.decode(uri.toString());
            int index = userInfo.indexOf(':');
            if (index != -1)
                userInfo = userInfo.substring(index + 1);		// remove sip
            index = userInfo.indexOf('@');
            if (index != -1)
                userInfo = userInfo.substring(0, index);
        }
        return userInfo;
    }

    /**
     * Scans the currently posted notifications for one with exactly this tag and id; notifications
     * without a tag never match.
     */
    private boolean isNotificationActive(String tag, int id)
    {
        NotificationManager manager = m_context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications())
        {
            if ((notification.getTag() != null) && (notification.getTag().equals(tag)) && (notification.getId() == id))
                return true;
        }
        return false;
    }
}
