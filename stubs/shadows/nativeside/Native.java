/*
 * Replaces each native method of the app's Java classes with a Robolectric shadow that does no
 * native work and only turns the call into a string. That string is appended to s_calls, a
 * copy-on-write list, so calls made on any thread can be recorded while the list is being read.
 * The Bluetooth and notification callbacks are static, so their shadow methods are static too.
 */
package nativeside;

import android.util.Log;

import com.torvivex.fbble.BluetoothInterface;
import com.torvivex.fbcore.CoreInterface;
import com.torvivex.fbsip.BackgroundService;
import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.fbsip.SIPConnection;
import com.torvivex.fbwifi.WifiInterface;
import com.torvivex.frogSIP.MainActivity;
import com.torvivex.notification.NotificationClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnection;
import org.robolectric.shadows.ShadowJobService;

/**
 * Stand-in for the Qt app's native library, which implements every `native` method of the Java
 * code. Robolectric shadows (listed in robolectric.properties) take each call; this class records
 * it with its arguments, in s_calls, and logs it.
 */
public final class Native
{
    private static final String TAG = "Native";

    public static final List<String> s_calls = new CopyOnWriteArrayList<>();

    private Native() {}

    public static void record(String method, Object... args)
    {
        List<String> values = new ArrayList<>();
        for (Object arg : args)
            values.add(String.valueOf(arg));
        // String.valueOf turns a null argument into the text null, so wifiSsidChanged(null) is
        // recorded as is, and a call with no arguments gives activityStopped().
        String call = method + "(" + String.join(", ", values) + ")";
        Log.d(TAG, call);
        s_calls.add(call);
    }

    @Implements(MainActivity.class)
    public static class MainActivityNative extends ShadowActivity
    {
        @Implementation
        protected void handleCloudUrl(String url) { record("handleCloudUrl", url); }

        @Implementation
        protected void activityStopped() { record("activityStopped"); }

        @Implementation
        protected void appearanceChanged(boolean darkMode) { record("appearanceChanged", darkMode); }
    }

    @Implements(SIPCallInterface.class)
    public static class SIPCallInterfaceNative
    {
        @Implementation
        protected void performEndCallAction() { record("performEndCallAction"); }

        @Implementation
        protected void performMissedCallAction() { record("performMissedCallAction"); }

        @Implementation
        protected void performAnswerCallAction() { record("performAnswerCallAction"); }

        @Implementation
        protected void proximityStateChanged(boolean near) { record("proximityStateChanged", near); }

        @Implementation
        protected void performShouldAnswerCallAction(boolean value) { record("performShouldAnswerCallAction", value); }

        @Implementation
        protected void performShouldDeclineCallAction(boolean value) { record("performShouldDeclineCallAction", value); }

        @Implementation
        protected void performShouldCallBackAction(boolean value) { record("performShouldCallBackAction", value); }

        @Implementation
        protected void performShouldShowCallAction(boolean value) { record("performShouldShowCallAction", value); }

        @Implementation
        protected void performCallBackAction(String name, String uri) { record("performCallBackAction", name, uri); }
    }

    @Implements(SIPConnection.class)
    public static class SIPConnectionNative extends ShadowConnection
    {
        @Implementation
        protected void audioRouteChanged() { record("audioRouteChanged"); }
    }

    @Implements(BackgroundService.class)
    public static class BackgroundServiceNative extends ShadowJobService
    {
        @Implementation
        protected void performBackgroundJob(String identifier) { record("performBackgroundJob", identifier); }
    }

    @Implements(CoreInterface.class)
    public static class CoreInterfaceNative
    {
        @Implementation
        protected void safeAreaInsetsChanged() { record("safeAreaInsetsChanged"); }
    }

    @Implements(WifiInterface.class)
    public static class WifiInterfaceNative
    {
        @Implementation
        protected void wifiSsidChanged(String ssid) { record("wifiSsidChanged", ssid); }

        @Implementation
        protected void wifiBssidChanged(String bssid) { record("wifiBssidChanged", bssid); }

        @Implementation
        protected void wifiModeChanged(int mode) { record("wifiModeChanged", mode); }

        @Implementation
        protected void availableWifis(String ssidList) { record("availableWifis", ssidList); }

        @Implementation
        protected void wifiDeniedChanged(boolean denied) { record("wifiDeniedChanged", denied); }

        @Implementation
        protected void mobileDataDeniedChanged(boolean denied) { record("mobileDataDeniedChanged", denied); }

        @Implementation
        protected void availableDnsServers(String dnsList) { record("availableDnsServers", dnsList); }
    }

    @Implements(BluetoothInterface.class)
    public static class BluetoothInterfaceNative
    {
        @Implementation
        protected static void bluetoothPoweredOn() { record("bluetoothPoweredOn"); }

        @Implementation
        protected static void bluetoothPoweredOff() { record("bluetoothPoweredOff"); }

        @Implementation
        protected static void bluetoothUnsupported() { record("bluetoothUnsupported"); }

        @Implementation
        protected static void bluetoothCleanup() { record("bluetoothCleanup"); }
    }

    @Implements(NotificationClient.class)
    public static class NotificationClientNative
    {
        @Implementation
        protected static void updateRegistrationToken(String token) { record("updateRegistrationToken", token); }

        @Implementation
        protected static void firebasePushReceivedCallback(String message) { record("firebasePushReceivedCallback", message); }

        @Implementation
        protected static void notificationReceivedCallback(String notification) { record("notificationReceivedCallback", notification); }
    }
}
