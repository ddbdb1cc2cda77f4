/*
 * Reports and switches the speakerphone for the current call. The earpiece check probes hidden
 * AudioManager members by reflection once and then keeps the answer for the life of the object.
 * The speaker state is read again from the SIPCallInterface singleton on every query.
 * toggleSpeaker reads that state and then calls enableSpeaker or disableSpeaker, which both go
 * through the singleton. Any failure is logged and treated as false or as no change.
 */
package com.torvivex.fbsip;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioInterface {

    private final static String TAG = "AudioInterface";

    private Context m_context;
    /**
     * Null means not probed yet; after the first hasEarPieceSpeaker call it holds true or false
     * for good.
     */
    private Boolean m_hasEarPiece = null;
    /**
     * Set on every speakerEnabled call; enableSpeaker and disableSpeaker reset it to null.
     */
    private Boolean m_speakerEnabled = null;

    public AudioInterface(Context context) {
        m_context = context;
    }

    private Context getContext() {
        return m_context;
    }

    private Activity getActivity() {
        return (Activity) m_context;
    }

    public boolean hasEarPieceSpeaker() {
        if (m_hasEarPiece != null) {
            Log.d(TAG, "hasEarPieceSpeaker: " + m_hasEarPiece);
            return m_hasEarPiece;
        }
        try {
            // hidden AudioManager API, looked up by reflection
            AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
            Method getDevicesForStream = AudioManager.class.getMethod("getDevicesForStream", int.class);
            Field deviceOutEarpiece = AudioManager.class.getField("DEVICE_OUT_EARPIECE");
            // The field is static, so no receiver object is passed.
            int deviceEarpiece = deviceOutEarpiece.getInt(null);
            // The result is a bitmask of the output devices that the voice call stream routes to.
            int outputDevice = (Integer) getDevicesForStream.invoke(audioManager, AudioManager.STREAM_VOICE_CALL);
            // True only when every bit of the earpiece constant is set in the route mask.
            if ((outputDevice & deviceEarpiece) == deviceEarpiece) {
                m_hasEarPiece = true;
            } else {
                m_hasEarPiece = false;
            }
            Log.d(TAG, "hasEarPieceSpeaker: " + m_hasEarPiece);
        } catch (Throwable tr) {
            Log.e(TAG, "hasEarPieceSpeaker - error: ", tr);
            m_hasEarPiece = false;
        }
        return m_hasEarPiece;
    }

    public boolean speakerEnabled() {
        Log.e(TAG, "speakerEnabled");
        // The cached value is only logged; the state is still fetched below.
        if (m_speakerEnabled != null) {
            Log.d(TAG, "speakerEnabled1: " + m_speakerEnabled);
        }

        try {
            // With no SIPCallInterface instance the speaker counts as off.
            m_speakerEnabled = SIPCallInterface.getInstance() != null ? SIPCallInterface.getInstance().speakerEnabled() : false;
            Log.d(TAG, "speakerEnabled2: " + m_speakerEnabled);
        } catch (Throwable tr) {
            Log.e(TAG, "speakerEnabled - error: ", tr);
            m_speakerEnabled = false;
        }
        return m_speakerEnabled;
    }

    public void toggleSpeaker() {
        Log.e(TAG, "toggleSpeaker");
        // The decision uses a fresh read, so it follows changes made outside this class.
        if (speakerEnabled()) {
            disableSpeaker();
        } else {
            enableSpeaker();
        }
    }

    public void enableSpeaker() {
        Log.e(TAG, "enableSpeaker");
        try {
            // With no instance the call throws, the error is logged and the speaker state is left
            // as it was.
            SIPCallInterface.getInstance().enableSpeaker();
            m_speakerEnabled = null;
        } catch (Throwable tr) {
            Log.e(TAG, "enableSpeaker - error: ", tr);
        }
    }

    public void disableSpeaker() {
        Log.e(TAG, "disableSpeaker");
        try {
            SIPCallInterface.getInstance().disableSpeaker();
            m_speakerEnabled = null;
        } catch (Throwable tr) {
            Log.e(TAG, "disableSpeaker - error: ", tr);
        }
    }
}
