/*
 * Telecom ConnectionService for the app's calls. It keeps a static reference to the running
 * instance, set in onCreate and cleared in onDestroy. It builds a self-managed SIPConnection for
 * each incoming or outgoing request and hands it to SIPCallInterface.setConnection. onStartCommand
 * handles command intents: DECLINE_CALL declines or records a decline, MISSED_CALL reports the
 * miss and shows a notification, and FULL_SCREEN does nothing.
 */
package com.torvivex.fbsip;

import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class SIPConnectionService extends ConnectionService {

    private final static String TAG = "SIPConnectionService";

    private static SIPConnectionService s_instance = null;

    public static SIPConnectionService getInstance() {
        // Null before onCreate and after onDestroy.
        return s_instance;
    }

    private Context m_context = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        s_instance = this;
        // This context is passed to every SIPConnection created below.
        m_context = this;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        s_instance = null;
        m_context = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try
        {
            // A null intent, as a sticky restart delivers, throws here and ends in the catch.
            String action = intent.getAction();
            if (action != null)
            {
                Log.d(TAG, "onStartCommand intent: " + intent.getAction());
                switch (action) {
                    case "FULL_SCREEN":
                        break;
                    case "DECLINE_CALL":
                        if (SIPCallInterface.getInstance() != null) {
                            SIPCallInterface.getInstance().declineCall();
                        } else {
                            // With no instance the decline is recorded for later.
                            SIPCallInterface.setShouldDeclineCall(this);
                        }
                        break;
                    case "MISSED_CALL":
                        if (SIPCallInterface.getInstance() != null) {
                            SIPCallInterface.getInstance().callMissed();
                        }
                        // The notification is shown whether or not an instance exists; missing
                        // extras fall back to "<Unknown>" and an empty URI.
                        SIPCallInterface.showMissedCallNotification(this, intent.getExtras().getString("CALLER_NAME", "<Unknown>"), intent.getExtras().getString("CALLER_URI", ""));
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "onStartCommand throwed!");
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG, "onCreateOutgoingConnection:" + request.getAddress() + " " + connectionManagerPhoneAccount.getId());
        SIPConnection connection = new SIPConnection(m_context);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // The display name is the phone account id, not a caller name.
        connection.setCallerDisplayName(connectionManagerPhoneAccount.getId(), TelecomManager.PRESENTATION_ALLOWED);
        // Each new connection replaces the one SIPCallInterface held before.
        SIPCallInterface.setConnection(connection);
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        // Failures are only logged; no connection is registered.
        Log.d(TAG, "onCreateOutgoingConnectionFailed");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnection:" + request.getAddress() + " " + connectionManagerPhoneAccount.getId());
        SIPConnection connection = new SIPConnection(m_context);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(connectionManagerPhoneAccount.getId(), TelecomManager.PRESENTATION_ALLOWED);
        // Only incoming connections copy the video state from the request.
        connection.setVideoState(request.getVideoState());
        SIPCallInterface.setConnection(connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnectionFailed");
    }
}
