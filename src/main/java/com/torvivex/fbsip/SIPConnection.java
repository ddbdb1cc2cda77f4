/*
 * Telecom Connection for a self-managed VoIP call. It forwards telecom events (incoming UI,
 * answer, reject, disconnect) to the SIPCallInterface singleton. When no instance exists, it
 * records the answer or decline through SIPCallInterface's static setters instead. On API 34 and
 * later it tracks audio output through CallEndpoint callbacks stored in fields; on older versions
 * it reads CallAudioState. isSpeakerActive and requestSpeaker choose between the two paths by SDK
 * version. Route changes are reported to native code through audioRouteChanged.
 */
package com.torvivex.fbsip;

import android.content.Context;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.util.Log;

import java.util.List;

public class SIPConnection extends Connection {

    private static final String TAG = "SIPConnection";

    private Context m_context;
    private List<CallEndpoint> m_availableEndpoints = null;
    private CallEndpoint m_currentEndpoint = null;

    public SIPConnection(Context context) {
        m_context = context;
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.d(TAG, "onShowIncomingCallUi");
        // A pending show-call request wins. Otherwise the incoming UI appears only when no answer
        // or decline has been recorded.
        if (SIPCallInterface.shouldShowCall())
        {
            if (SIPCallInterface.getInstance() != null)
            {
                SIPCallInterface.getInstance().showCall(true);
            }
        }
        else if (!SIPCallInterface.shouldAnswerCall() && !SIPCallInterface.shouldDeclineCall())
        {
            SIPCallInterface.showIncomingCallUi(m_context, this);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.d(TAG, "onCallAudioStateChanged " + state);
        if (SIPCallInterface.getInstance() != null) {
            audioRouteChanged();
        }
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        // Stays null until telecom reports endpoints; until then requestSpeaker does nothing on
        // API 34 and later.
        m_availableEndpoints = availableEndpoints;
    }

    @Override
    public void onCallEndpointChanged(CallEndpoint newCallEndpoint) {
        Log.d(TAG, "onCallEndpointChanged: " + newCallEndpoint.getEndpointName());
        // Stored before the notification, so isSpeakerActive already reflects the new endpoint
        // when audioRouteChanged runs.
        m_currentEndpoint = newCallEndpoint;
        if (SIPCallInterface.getInstance() != null) {
            audioRouteChanged();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSpeakerActiveLegacy() {
        // With no audio state yet the route counts as earpiece, so the result is false.
        int route = CallAudioState.ROUTE_EARPIECE;
        CallAudioState currentAudioState = getCallAudioState();
        if (currentAudioState != null) {
            route = currentAudioState.getRoute();
        }
        return route == CallAudioState.ROUTE_SPEAKER;
    }

    public boolean isSpeakerActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // False until the first endpoint callback has arrived.
            return m_currentEndpoint != null && m_currentEndpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER;
        } else {
            return isSpeakerActiveLegacy();
        }
    }

    @SuppressWarnings("deprecation")
    private void requestSpeakerLegacy(boolean onOff) {
        // Turning the speaker off always asks for the earpiece, not any other route.
        int newRoute = CallAudioState.ROUTE_EARPIECE;
        if (onOff) {
            newRoute = CallAudioState.ROUTE_SPEAKER;
        }
        setAudioRoute(newRoute);
    }

    public void requestSpeaker(boolean onOff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (m_availableEndpoints != null) {
                int newEndpoint;
                if (onOff) {
                    newEndpoint = CallEndpoint.TYPE_SPEAKER;
                } else {
                    newEndpoint = CallEndpoint.TYPE_EARPIECE;
                }
                // The first available endpoint of the wanted type is used; if none matches, no
                // change is requested.
                for (CallEndpoint endpoint : m_availableEndpoints) {
                    if (endpoint.getEndpointType() == newEndpoint) {
                        // outcome of the change request is ignored
                        requestCallEndpointChange(endpoint, m_context.getMainExecutor(), result -> {
                        });
                        break;
                    }
                }
            }
        } else {
            requestSpeakerLegacy(onOff);
        }
    }

    @Override
    public void onHold() {
        // Hold and unhold are only logged; no call state changes here.
        Log.d(TAG, "onHold");
    }

    @Override
    public void onUnhold() {
        Log.d(TAG, "onUnhold");
    }

    @Override
    public void onAnswer() {
        Log.d(TAG, "onAnswer");
        // With no SIPCallInterface instance yet, the answer is recorded for native code to read.
        if (SIPCallInterface.getInstance() != null) {
            SIPCallInterface.getInstance().acceptCall();
        } else {
            SIPCallInterface.setShouldAcceptCall(m_context);
        }
    }

    @Override
    public void onReject() {
        Log.d(TAG, "onReject");
        if (SIPCallInterface.getInstance() != null) {
            SIPCallInterface.getInstance().declineCall();
        } else {
            // The decline is kept so it can be applied once an instance exists.
            SIPCallInterface.setShouldDeclineCall(m_context);
        }
    }

    @Override
    public void onDisconnect() {
        Log.d(TAG, "onDisconnect");
        // Without an instance no call was answered yet, so ending it is recorded as a decline.
        if (SIPCallInterface.getInstance() != null) {
            SIPCallInterface.getInstance().endCall();
        } else {
            SIPCallInterface.setShouldDeclineCall(m_context);
        }
    }

    /**
     * Implemented in native code; called only when a SIPCallInterface instance exists.
     */
    public native void audioRouteChanged();
}
