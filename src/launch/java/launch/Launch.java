/*
 * Starts the app inside Robolectric the way a launcher or `am start` would, then makes the app's
 * start-up calls. launch() builds the intent from system properties, hands it to start(), and then
 * calls allowPermissions(). start() sets up the host's services before the activity exists, so
 * onCreate already sees them. It then builds MainActivity through a controller, creates the
 * interfaces and drains the main looper. The public static fields hold the results of the latest
 * start() so that tests can reach them. allowPermissions() reads the activity and permission
 * request stored there, so start() must run first.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.TextView;

import com.torvivex.fbble.BluetoothInterface;
import com.torvivex.fbcore.CoreInterface;
import com.torvivex.fbsip.AudioInterface;
import com.torvivex.fbsip.BackgroundInterface;
import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.fbwifi.WifiInterface;
import com.torvivex.frogSIP.MainActivity;
import com.torvivex.frogSIP.R;
import com.torvivex.notification.NotificationClient;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

/**
 * The start. Launches MainActivity in Robolectric as Android does, with the launcher intent or with
 * -Daction, -Ddata, -Dname (CALLER_NAME) and -Duri (CALLER_URI) as `am start` would give them, then
 * makes the Qt app's start-up calls over JNI, and answers the permission request as a user who
 * allows all. Tests start the app the same way, through start().
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    private static final String TAG = "Launch";

    /**
     * Every start() overwrites these fields; they stay static so that tests and allowPermissions()
     * reach the latest run.
     */
    public static ActivityController<MainActivity> s_controller;
    public static MainActivity s_activity;
    /**
     * Holds the last permission request MainActivity made while being set up. allowPermissions()
     * answers this request, so it needs one to have been made.
     */
    public static PermissionsRequest s_permissionsRequest;
    public static SIPCallInterface s_callInterface;
    public static CoreInterface s_core;
    public static NotificationClient s_notificationClient;
    public static AudioInterface s_audio;
    public static BackgroundInterface s_background;

    @Test
    public void launch() throws Exception
    {
        // With no -Daction the intent is MAIN plus LAUNCHER, as from the home screen. For example,
        // -Daction=FULL_SCREEN -Dname=Alice gives a FULL_SCREEN intent with CALLER_NAME "Alice"
        // and no category.
        String action = System.getProperty("action");
        Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
        if (action == null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("data") != null)
            intent.setData(Uri.parse(System.getProperty("data")));
        if (System.getProperty("name") != null)
            intent.putExtra("CALLER_NAME", System.getProperty("name"));
        if (System.getProperty("uri") != null)
            intent.putExtra("CALLER_URI", System.getProperty("uri"));

        // Permissions are granted only after start(), because start() records the request that
        // allowPermissions() answers.
        start(intent);
        allowPermissions();

        // Only the FULL_SCREEN path is expected to leave a showing dialog, so other launches log
        // nothing here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            Log.d(TAG, "full-screen dialog shows: " + ((TextView) dialog.findViewById(R.id.callerName)).getText());
    }

    /**
     * The host's state (Telecom, keyguard, device id, sensor), MainActivity launched with the
     * intent, and the Qt app's start-up.
     */
    public static MainActivity start(Intent intent) throws Exception
    {
        // Host state is set before the activity is built, because onCreate and the interfaces read
        // it at once.
        Application application = RuntimeEnvironment.getApplication();
        // Telecom creates the connection service for the app's calls; an incoming call finds the
        // device locked; the device has an id and a proximity sensor.
        shadowOf(application.getSystemService(TelecomManager.class)).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        shadowOf(application.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Long.toHexString gives up to 16 hex digits with no leading zeros, so the id differs on
        // every run.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                                  Long.toHexString(new Random().nextLong()));
        shadowOf(application.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

        Log.d(TAG, "start: " + intent);
        // setup() drives the activity through create, start and resume, so MainActivity's
        // permission request has already happened by the next line.
        s_controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        s_activity = s_controller.get();
        s_permissionsRequest = shadowOf(s_activity).getLastRequestedPermission();

        // What the Qt app does at start-up over JNI
        s_callInterface = new SIPCallInterface(s_activity);
        s_core = new CoreInterface(s_activity);
        s_notificationClient = new NotificationClient(s_activity);
        s_audio = new AudioInterface(s_activity);
        s_background = new BackgroundInterface(s_activity);
        WifiInterface.registerNetworkCallbacks(s_activity);
        // initBluetooth is not public, so it is reached by reflection. It is static, which is why
        // invoke gets a null receiver.
        Method initBluetooth = BluetoothInterface.class.getDeclaredMethod("initBluetooth", Activity.class);
        initBluetooth.setAccessible(true);
        initBluetooth.invoke(null, s_activity);
        NotificationClient.getFirebaseToken();

        // Runs everything the start-up calls posted to the main thread, so callers see settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return s_activity;
    }

    /**
     * The user allows every permission that MainActivity asked for.
     */
    public static void allowPermissions()
    {
        String[] permissions = s_permissionsRequest.requestedPermissions;
        // The grants are stored first so that permission checks inside the callback already report
        // them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The results array runs parallel to the requested permissions, one PERMISSION_GRANTED for
        // each; request code and order are passed back unchanged.
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        s_activity.onRequestPermissionsResult(s_permissionsRequest.requestCode, permissions, results);
        // Drains work the permission callback posted, such as channel registration.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
