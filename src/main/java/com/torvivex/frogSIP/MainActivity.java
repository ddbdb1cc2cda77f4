/*
 * Hosts the Qt-based SIP client on Android and bridges the platform to the native layer and to
 * SIPCallInterface. Launch and new intents go through handleIntent: when the activity is being
 * created the requested call action is recorded for later through SIPCallInterface.setShould*, and
 * otherwise it is run at once on the live SIPCallInterface instance. Incoming calls are shown in a
 * full-screen dialog that can appear over the lock screen. That dialog shares state with the
 * lifecycle callbacks: m_userLeft, m_callAccepted and m_callDeclined decide in the dismiss
 * listener whether the app comes forward, goes to the background or reports a missed call. The
 * class also checks permissions, persists the auto-launch preference, plays the ringtone and
 * forwards stop, dark-mode and URL events to native methods.
 */
package com.torvivex.frogSIP;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.notification.NotificationClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Process-wide handle to the live activity, assigned in onCreate and returned by
     * getInstance(); it is null until the first onCreate runs.
     */
    private static MainActivity s_mainActivity;
    /**
     * Starts empty on every create and only gets a value once the Bluetooth permission result
     * comes back granted and an adapter is available.
     */
    private static String s_deviceName;
    private static String s_deviceID;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult;
     * OVERLAY_PERMISSION is the request code used when opening the overlay or app-details settings
     * screen.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int OVERLAY_PERMISSION = 2;
    private static final String TAG = "MainActivity";
    /**
     * Static holder for an http(s) URL received at cold start; native code can read it later
     * through cloudUrl(), and it is never reset in this class.
     */
    private static String m_cloudUrl = "";
    /**
     * Non-null exactly while an incoming-call dialog exists; the dismiss listener sets it back to
     * null, and onResume and onUserLeaveHint only update m_userLeft while it is null.
     */
    private Dialog m_fullScreenDialog = null;
    private Ringtone m_ringtone = null;
    private String m_callerName = "";
    private String m_callerUri = "";
    /**
     * Records whether the user left the app before the dialog appeared, so that dismissing an
     * unanswered call can send the task back to the background.
     */
    private boolean m_userLeft = false;
    /**
     * Set by the accept and decline buttons and read by the dismiss listener to tell answered,
     * declined and missed calls apart; showFullScreenDialog clears both flags.
     */
    private boolean m_callAccepted = false;
    private boolean m_callDeclined = false;

    public static MainActivity getInstance() { return s_mainActivity; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance and device ID are assigned before super.onCreate, so anything the base
        // class triggers during its own setup already sees them.
        s_mainActivity = this;
        s_deviceName = "";
        s_deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        super.onCreate(savedInstanceState);

        String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BIND_TELECOM_CONNECTION_SERVICE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.INTERNET,
            Manifest.permission.MANAGE_OWN_CALLS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.USE_FULL_SCREEN_INTENT,
            Manifest.permission.VIBRATE,
            Manifest.permission.WAKE_LOCK
        };
        // Results arrive asynchronously in onRequestPermissionsResult with the same request code;
        // the device name and notification channels are only set up there.
        requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);

        Intent intent = getIntent();
        // Passing true makes call actions from the launch intent get recorded for later rather
        // than run at once.
        if (intent != null)
            handleIntent(intent, true);
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");

        // While a dialog is showing, the value captured before it opened is kept; otherwise
        // returning to the app clears it.
        if (m_fullScreenDialog == null) {
            m_userLeft = false;
        }

        super.onResume();
    }

    @Override
    public void onUserLeaveHint()
    {
        Log.d(TAG, "onUserLeaveHint");

        if (m_fullScreenDialog == null) {
            // Only a leave that happens with no dialog counts; pressing home while the dialog is
            // up does not change the flag.
            m_userLeft = true;
        }

        super.onUserLeaveHint();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Notifies native code before the base class processes the stop.
        activityStopped();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Terminates the whole process rather than returning to the base-class teardown, so the
        // statics and native state never outlive this activity.
        System.exit(0);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null)
            handleIntent(intent, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "Request permission result: " + requestCode);

        // Checking the request code of our request
        if (requestCode == REQUEST_PERMISSIONS) {
            // Both arrays come back empty when the permission request is interrupted, and that
            // case is logged as all denied.
            if (permissions.length > 0 && grantResults.length > 0) {
                // Iterating to the shorter length keeps the index valid for both arrays, even if
                // their lengths differ.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Permission [" + permissions[i] + "] granted!");
                    } else {
                        Log.d(TAG, "Permission [" + permissions[i] + "] denied!");
                    }

                    // The permission that unlocks the adapter name depends on the SDK:
                    // BLUETOOTH_CONNECT on Android 12 (S) and later, BLUETOOTH before that.
                    String bluetoothConnectPermission =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                    Manifest.permission.BLUETOOTH_CONNECT :
                                    Manifest.permission.BLUETOOTH;
                    if (permissions[i].equals(bluetoothConnectPermission)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            BluetoothManager btManager =
                                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                            if (btManager != null) {
                                BluetoothAdapter btAdapter = btManager.getAdapter();
                                if (btAdapter != null) {
                                    s_deviceName = btAdapter.getName();
                                    Log.d(TAG, "deviceName: " + s_deviceName);
                                 }
                            }
                        }
                    }

                    if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                        // Re-checks the live permission state instead of using grantResults[i];
                        // the notification channels are only registered if SIPCallInterface
                        // already exists.
                        if (isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
                            Log.d(TAG, "Notification permission granted: POST_NOTIFICATIONS");
                            if (SIPCallInterface.getInstance() != null) {
                                SIPCallInterface.getInstance().registerNotificationChannels();
                            }
                        } else {
                            Log.d(TAG, "Notification permission not granted!");
                        }
                    }

                }
            } else {
                Log.d(TAG, "All permissions denied!!!");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Check dark mode
        int currentMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
            Log.d(TAG, "darkMode: ON");
            appearanceChanged(true);
        } else {
            Log.d(TAG, "darkMode: OFF");
            appearanceChanged(false);
        }
    }

    public static String getDeviceName() { return s_deviceName; }
    public static String getDeviceID() { return s_deviceID; }

    /**
     * POST_NOTIFICATIONS only became a runtime permission in API 33 (TIRAMISU), so on older
     * releases this returns true for any permission without checking it.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        return true;
    }

    public static boolean hasNotificationChannel(Context context, String channelID) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // getNotificationChannel returns null for an unknown ID, so this is true only when the
        // channel has been created.
        return nm.getNotificationChannel(channelID) != null;
    }

    /**
     * Routes a push message by whether SIPCallInterface exists yet. If it does, the whole map is
     * serialized to JSON and handed to NotificationClient. If it does not, an incoming call is
     * reported directly from the title and body: a title of "\"Front Desk\"" becomes Front Desk
     * and a body of sip%3A100%40host becomes sip:100@host.
     */
    public static void handleIncomingPushNotification(Context context, Map<String, String> map) {
        Log.d(TAG,"handleIncomingPushNotification: " + map.get("title") + "/" + map.get("body"));
        SIPCallInterface callInterface = SIPCallInterface.getInstance();

        if (callInterface != null) {
            Log.d(TAG, "handleIncomingPushNotification -> NotificationClient");
            NotificationClient.handleFirebasePushNotification(convertMapToJsonString(map));
        } else {
            Log.d(TAG, "handleIncomingPushNotification -> SIPCallInterface");
            SIPCallInterface.reportIncomingCall(context, map.get("title").replaceAll("\"", ""), Uri.decode(map.get("body")));
        }
    }

    public void sendToBackground() {
        Log.d(TAG, "sendToBackground");
        // moveTaskToBack returns false when it cannot move the task; in that case a HOME intent
        // covers the screen with the launcher instead.
        if (!this.moveTaskToBack(true)) {
            // Fall back to launching the home screen
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    public void bringToForeground() {
        Log.d(TAG, "bringToForeground");

        // Lets the activity show over the lock screen and wake the display, then asks for the
        // keyguard to be dismissed; no callback is passed, so the outcome is not observed.
        this.setShowWhenLocked(true);
        this.setTurnScreenOn(true);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
         km.requestDismissKeyguard(this, null);
    }

    public void hideWhenLocked() {
        Log.d(TAG, "hideWhenLocked");

        // Reverses the lock-screen flags from bringToForeground so the activity no longer shows
        // over the lock screen or turns the screen on.
        this.setShowWhenLocked(false);
        this.setTurnScreenOn(false);
    }

    @SuppressWarnings("deprecation")
     private static void addShowWhenLockedFlags(Window window) {
        // Older window flags applied alongside the activity-level setters, so the dialog window
        // itself shows over the lock screen, wakes the device and keeps the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressWarnings("deprecation")
     private static void addFullscreenFlagLegacy(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
     }

     @SuppressWarnings("deprecation")
     private static void setDialogWindowFlagsLegacy(Window window) {
        // Set the window flags when using the legacy API
         window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN |
                          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN |
                          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
     }

    /**
     * Each call resets the accept and decline flags and stores the caller for a possible
     * missed-call notification. The dialog is built and shown only when none exists; a second call
     * while it is open just replaces the displayed name. The URI is never displayed and is only
     * used for the missed-call notification.
     */
    public void showFullScreenDialog(String name, String uri) {
        Log.d(TAG, "showFullScreenDialog!!!");

        Log.d(TAG, "showFullScreenDialog: " + name + " " + uri + " " + m_userLeft);

        m_callAccepted = false;
        m_callDeclined = false;

        m_callerName = name;
        m_callerUri = uri;

        if (m_fullScreenDialog == null) {
            // A fullscreen, title-less theme plus MATCH_PARENT layout makes the dialog cover the
            // whole screen like an incoming-call screen.
            m_fullScreenDialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
            m_fullScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_fullScreenDialog.setContentView(R.layout.full_screen_dialog);

            // Get the window of the dialog
            Window window = m_fullScreenDialog.getWindow();
            addShowWhenLockedFlags(window);

            // From Android 11 (R) on, the status bar is hidden through the insets controller;
            // earlier releases get FLAG_FULLSCREEN instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    // Hide the status bar
                    controller.hide(WindowInsets.Type.statusBars());
                }
            } else {
                // Set FLAG_FULLSCREEN when using the legacy API
                addFullscreenFlagLegacy(window);
            }

            // Set the dialog's layout parameters
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT);

            // Find the text view in the dialog's layout
            TextView textView = m_fullScreenDialog.findViewById(R.id.callerName);
            textView.setText(name);

            // Find the decline and accept buttons in the dialog's layout
            ImageButton declineButton = m_fullScreenDialog.findViewById(R.id.declineButton);
            ImageButton acceptButton = m_fullScreenDialog.findViewById(R.id.acceptButton);

            // Set a click listener for the decline button
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Call declined");
                    // The flag is set before the dialog is closed, because the dismiss listener
                    // reads it to avoid reporting a missed call. The decline is both recorded
                    // through setShouldDeclineCall and, if the interface exists, performed at
                    // once.
                    m_callDeclined = true;

                    // Close the dialog when the button is clicked
                    SIPCallInterface.setShouldDeclineCall(getInstance());
                    if (SIPCallInterface.getInstance() != null)
                        SIPCallInterface.getInstance().declineCall();
                    hideWhenLocked();
                    closeFullScreenDialog();
                }
            });

            // Set a click listener for the accept button
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Call accepted");
                    // Unlike decline, this path does not call hideWhenLocked here, so the
                    // lock-screen flags stay set; the dismiss listener then calls
                    // bringToForeground because m_callAccepted is true.
                    m_callAccepted = true;

                    // Close the dialog when the button is clicked
                    SIPCallInterface.setShouldAcceptCall(getInstance());
                    if (SIPCallInterface.getInstance() != null)
                        SIPCallInterface.getInstance().acceptCall();
                    closeFullScreenDialog();
                }
            });

            // Runs for every dismissal, whether from the buttons, closeFullScreenDialog, a
            // DISMISS_DIALOG intent or the back key, so all cleanup is in one place.
            m_fullScreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Log.d(TAG, "fullScreenDialog dismissed: " + m_userLeft);

                    stopRingtone();
                    // An answered call brings the app forward over the lock screen. Otherwise the
                    // lock-screen flags are dropped, and if the user had left before the call
                    // arrived the task goes back to the background.
                    if (m_callAccepted) {
                        bringToForeground();
                    } else {
                        hideWhenLocked();
                        if (m_userLeft)
                            sendToBackground();
                    }

                    // Neither button was pressed, for example when the dialog was dismissed by an
                    // intent or the back key, so the call is reported as missed to the interface
                    // and shown as a notification.
                    if (!m_callAccepted && !m_callDeclined) {
                        Log.d(TAG, "closeFullScreenDialog -> missed call");
                        if (SIPCallInterface.getInstance() != null)
                            SIPCallInterface.getInstance().callMissed();
                        SIPCallInterface.showMissedCallNotification(getInstance(),
                                                                    m_callerName,
                                                                    m_callerUri);
                    }

                    // Clearing the reference lets the next call build a fresh dialog and lets the
                    // lifecycle callbacks update m_userLeft again.
                    m_fullScreenDialog = null;
                }
            });

            // Show the dialog
            m_fullScreenDialog.show();
        } else {
            // An existing dialog keeps its listeners and visibility; only the name text changes,
            // while the caller fields and flags were already refreshed above.
            TextView textView = m_fullScreenDialog.findViewById(R.id.callerName);
            textView.setText(name);
        }
    }

    public void closeFullScreenDialog() {
        Log.d(TAG, "closeFullScreenDialog");

        // Does nothing when no dialog exists; otherwise dismiss() triggers the listener that
        // performs the rest of the cleanup.
        if (m_fullScreenDialog != null) {
            hideWhenLocked();
            m_fullScreenDialog.dismiss();
        }
    }

    /**
     * Dispatches on the intent action string. With onCreate true the action is only recorded
     * through SIPCallInterface.setShould* or stored in m_cloudUrl; with false it runs directly on
     * SIPCallInterface.getInstance(). Any exception, such as from missing extras or an absent
     * interface instance, is logged and swallowed.
     */
    private void handleIntent(Intent intent, boolean onCreate) {
      try {
        String action = intent.getAction();
        if (action != null) {
            Log.d(TAG, "handleIntent: " + action + " " + (onCreate ? "onCreate" : "onNewIntent"));
            switch (action) {
                case "DISMISS_DIALOG":
                    closeFullScreenDialog();
                    break;

                case "FULL_SCREEN":
                    // Missing keys fall back to "<Unknown>" for the name and "" for the URI; an
                    // intent with no extras at all throws and ends up in the catch below.
                    showFullScreenDialog(intent.getExtras().getString("CALLER_NAME",
                                                                                    "<Unknown>"),
                                         intent.getExtras().getString("CALLER_URI", ""));
                    // The dialog is shown first and the activity is then raised over the lock
                    // screen so the dialog is visible.
                    bringToForeground();
                    break;

                case "CALL_BACK":
                    {
                        String callerName = intent.getExtras().getString("CALLER_NAME", "<Unknown>");
                        String callerUri = intent.getExtras().getString("CALLER_URI", "");
                        // At launch the call-back request is recorded with the name and URI; on a
                        // later intent it is placed right away.
                        if (onCreate) {
                            SIPCallInterface.setShouldCallBack(this, callerName, callerUri);
                        } else {
                            Log.d(TAG, "callBack: " + callerName + " " + callerUri);
                            SIPCallInterface.getInstance().callBack(callerName, callerUri);
                        }
                    }
                    break;

                case "ACCEPT_CALL":
                    if (onCreate) {
                        SIPCallInterface.setShouldAcceptCall(this);
                    } else {
                        SIPCallInterface.getInstance().acceptCall();
                    }
                    break;

                case "DECLINE_CALL":
                    if (onCreate) {
                        SIPCallInterface.setShouldDeclineCall(this);
                    } else {
                        SIPCallInterface.getInstance().declineCall();
                    }
                    break;

                case "SHOW_CALL":
                    if (onCreate) {
                        SIPCallInterface.setShouldShowCall(this);
                    } else {
                        SIPCallInterface.getInstance().showCall(true);
                    }
                    break;

                case Intent.ACTION_VIEW:
                    String scheme = intent.getScheme();
                    if (scheme != null) {
                        Log.d(TAG, "Scheme is: " + scheme);
                        // Only http and https view intents are used; other schemes and view
                        // intents without data are ignored.
                        if (scheme.equals("http") || scheme.equals("https")) {
                            // Check if the app was launched from a URL
                            Uri data = intent.getData();
                            if (data != null) {
                                Log.d(TAG, "Uri data is: " + Uri.decode(data.toString()));
                                Log.d(TAG, "Uri host is: " + data.getHost());

                                if (onCreate) {
                                    m_cloudUrl = Uri.decode(data.toString());
                                } else {
                                    handleCloudUrl(Uri.decode(data.toString()));
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
                }
        } else {
            Log.d(TAG, "handleIntent?");
        }
      } catch (Exception e) {
          Log.d(TAG , "handleIntent throwed!");
      }
    }

    public void finishAndExit() {
        Log.d(TAG , "finishAndExit");
        // Finishes the activity and removes its task from the recents list.
        finishAndRemoveTask();
    }

    /**
     * Persists the flag in a private preferences file named after the package; commit writes it
     * synchronously. Enabling it without the draw-over-apps permission opens settings: the
     * overlay-permission page before Android 11 (R), the app-details page from R on.
     */
    public void setAutoLaunchApp(boolean autoLaunch) {
        Log.d(TAG, "setAutoLaunchApp " + autoLaunch);

        SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
                                                            Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putBoolean("autoLaunchApp", autoLaunch);
                editor.commit();
            }
        }

        if (autoLaunch && !Settings.canDrawOverlays(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                           Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                           Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION);
            }
        }
    }

    public boolean autoLaunchApp() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(),
                                                            Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Returns false when the flag was never written.
            return sharedPref.getBoolean("autoLaunchApp", false);
        }
        return false;
    }

    /**
     * Builds a fixed, ordered list of device-maker auto-start and background-startup screens and
     * returns the first one that resolves on this device, or null when none does, so the list
     * order decides which screen opens.
     */
    private Intent autoStartIntent() {
        List<Intent> powerSavingIntents = new ArrayList<>();
        // xiaomi
        powerSavingIntents.add(new Intent()
                .setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")));

        // letv
        powerSavingIntents.add(new Intent()
                .setComponent(
                        new ComponentName(
                                "com.letv.android.letvsafe",
                                "com.letv.android.letvsafe.AutobootManageActivity")));
        // huawei
        powerSavingIntents.add(new Intent()
                .setComponent(
                        new ComponentName(
                                "com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize" +
                                ".process.ProtectActivity")));
        // oppo
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup" +
                        ".StartupAppListActivity")));
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity")));
        // oppo
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity")));
        // vivo
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));
        // vivo
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")));
        // vivo
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
        // asus
        powerSavingIntents.add(new Intent()
                .setComponent(
                new ComponentName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.entry.FunctionActivity"))
                        .setData(
                        Uri.parse("mobilemanager://function/entry/AutoStart")));

        for (Intent intent : powerSavingIntents) {
            if (isCallable(intent)) {
                return intent;
            }
        }

        return null;
    }

    private boolean isCallable(Intent intent) {
         // MATCH_DEFAULT_ONLY limits the query to activities that can be started by a plain
         // startActivity call.
         List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                 PackageManager.MATCH_DEFAULT_ONLY);
         return list.size() > 0;
    }

    public boolean hasFullScreenPermission() {
        // The full-screen intent permission can only be revoked from Android 14 (UPSIDE_DOWN_CAKE)
        // on, so earlier releases always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            return notificationManager.canUseFullScreenIntent();
        } else {
            return true;
        }
    }

    public void requestFullScreenPermission() {
        // Opens the system page for this package's full-screen intent permission; below Android 14
        // the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            // 'package:' + package name
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    public boolean hasAutoStartManager() {
        // True when at least one of the known auto-start screens resolves on this device.
        return autoStartIntent() != null;
    }

    /**
     * Re-checks that the intent resolves before starting it; any exception from starting the
     * activity is logged and swallowed.
     */
    public void requestAutoStartPermission() {
        Log.d(TAG, "requestAutoStartPermission");

        try {
            Intent powerSavingIntent = autoStartIntent();
            if (powerSavingIntent != null) {
                if (isCallable(powerSavingIntent)) {
                    startActivity(powerSavingIntent);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG , "requestAutoStartPermission throwed!");
        }
    }

    public void playRingtone() {
        try {
            // Any ringtone already playing is stopped first, so repeated calls never leave two
            // playing; the device default ringtone is then fetched and started.
            if (m_ringtone != null)
                m_ringtone.stop();
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            m_ringtone = RingtoneManager.getRingtone(this, notification);
            m_ringtone.play();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRingtone() {
        try {
            // Safe to call repeatedly; the field is cleared so a second call does nothing.
            if (m_ringtone != null) {
                m_ringtone.stop();
                m_ringtone = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Native method reached through JNI; it receives the decoded URL of http(s) intents that
     * arrive after startup.
     */
    public native void handleCloudUrl(String url);

    public String cloudUrl() {
        // Returns "" until a launch intent has stored a URL.
        return m_cloudUrl;
    }

    /**
     * Native method called from onStop before the base class stops.
     */
    public native void activityStopped();

    /**
     * Native method called with true when the new configuration is in night mode, false otherwise.
     */
    public native void appearanceChanged(boolean darkMode);

    /**
     * Builds a flat JSON object by quoting each key and value with JSONObject.quote and joining
     * them with ", ". For a map with title=A and body=B the result is {"title":"A", "body":"B"},
     * with keys in the map's iteration order. An empty map yields {} because the
     * trailing-separator removal is skipped.
     */
    private static String convertMapToJsonString(Map<String, String> map) {
        StringBuilder jsonBuilder = new StringBuilder();

        jsonBuilder.append("{");
        for (String key : map.keySet()) {
            jsonBuilder.append(JSONObject.quote(key) + ":" + JSONObject.quote(map.get(key)) + ", ");
        }
        // Remove the trailing ", " separator
        if (!map.isEmpty())
            jsonBuilder.delete(jsonBuilder.length() - 2, jsonBuilder.length());
        jsonBuilder.append("}");

        return jsonBuilder.toString();
    }
}
