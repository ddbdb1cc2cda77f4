/*
 * Serves native code with Android device facts and actions through one instance reached via the
 * static s_instance. Device name, Android ID and display density are read once in the constructor;
 * dark mode, haptics, sharing, screen-on and foreground/background control are carried out on
 * request against the activity held as the context. Safe-area edges are kept as raw pixels in two
 * sets, system-bar insets and display cutouts. They are filled by the window-insets listener that
 * getSafeAreaInsets installs, or by the status bar height on older releases. The *SafeAreaInset
 * getters combine each pair and convert it to density-independent units, and the native
 * safeAreaInsetsChanged call tells the native side when new values are in place.
 */
package com.torvivex.fbcore;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;

public class CoreInterface
{
    private static final String TAG = "CoreInterface";
    /**
     * Must be an Activity: getActivity casts it, and the constructor already calls getActivity, so
     * any other Context makes construction throw ClassCastException.
     */
    private Context m_context;
    private String m_deviceName = "";
    private String m_deviceID = "";
    /**
     * Divisor in every *SafeAreaInset getter; it stays at 1.0 when the constructor finds no
     * display metrics, so those getters then return raw pixels.
     */
    private float m_devicePixelRatio = 1.0f;
    /**
     * Raw pixel values as delivered by the insets listener or statusBarHeight; they are converted
     * only when read through the *SafeAreaInset getters.
     */
    private float m_topAreaCutout = 0.0f;
    private float m_leftAreaCutout = 0.0f;
    private float m_bottomAreaCutout = 0.0f;
    private float m_rightAreaCutout = 0.0f;
    private float m_topAreaInset = 0.0f;
    private float m_leftAreaInset =  0.0f;
    private float m_bottomAreaInset = 0.0f;
    private float m_rightAreaInset =  0.0f;

    /**
     * Reassigned by every constructor call, so the most recently built instance is the one that
     * the insets listener and other callers of getInstance reach.
     */
    public static CoreInterface s_instance;

    public static CoreInterface getInstance() {
        return s_instance;
    }

    public CoreInterface(Context context)
    {
        s_instance = this;
        m_context = context;

        // get device name
        String bluetoothPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        // API 31+ needs BLUETOOTH_CONNECT instead of BLUETOOTH.
        if(getContext().checkCallingOrSelfPermission(bluetoothPermission) == PackageManager.PERMISSION_GRANTED)
        {
            // The adapter name is read only when the permission is held and both the manager and
            // the adapter exist; otherwise m_deviceName stays an empty string.
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager != null)
            {
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if(adapter != null)
                {
                    m_deviceName = adapter.getName();
                    Log.d(TAG, "deviceName: " + m_deviceName);
                }
            }
        }
        else
        {
            Log.d(TAG, "deviceName: permission not granted");
        }

        // get device ID
        m_deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "deviceID: " + m_deviceID);

        // get device pixel ratio
        DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
        if (dm != null)
        {
            m_devicePixelRatio = dm.density;
            Log.d(TAG, "devicePixelRatio: " + m_devicePixelRatio);
        }
    }

    // get context
    // should always be of type Android Activity, therefore
    // cast for convenience
    public Context getContext()
    {
        return m_context;
    }

    public Activity getActivity()
    {
        return (Activity) m_context;
    }

    // get device name
    public String getDeviceName()
    {
        return m_deviceName;
    }

    // get device ID
    public String getDeviceID() { return m_deviceID; }

    // get safe area for notch etc.
    public void getSafeAreaInsets()
    {
        // On API 30+ the values arrive asynchronously. This call only installs the listener and
        // schedules a dispatch, so the fields are filled and safeAreaInsetsChanged runs later,
        // possibly many times as the bars or the orientation change. Older releases set only the
        // top inset, synchronously, and make no native callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            Log.d(TAG, "setOnApplyWindowInsetsListener");
            final View decorView = getActivity().getWindow().getDecorView();
            if(decorView != null)
            {
                ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) ->
                {
                    // System-bar insets in pixels, stored in the inset fields; cutouts below go to
                    // separate fields, so neither set overwrites the other.
                    int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                    int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                    int left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
                    int right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

                    Log.d(TAG, "insets bars: " + top + "/" + bottom + "/" + left + "/" + right);

                    CoreInterface.getInstance().setTopAreaInset(top);
                    CoreInterface.getInstance().setBottomAreaInset(bottom);
                    CoreInterface.getInstance().setLeftAreaInset(left);
                    CoreInterface.getInstance().setRightAreaInset(right);

                    // Display cutout sizes per edge; the getters later keep whichever of cutout
                    // and bar inset is larger.
                    top = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top;
                    bottom = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).bottom;
                    left = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left;
                    right = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right;

                    Log.d(TAG, "insets cutouts: " + top + "/" + bottom + "/" + left + "/" + right);

                    CoreInterface.getInstance().setTopAreaCutout(top);
                    CoreInterface.getInstance().setBottomAreaCutout(bottom);
                    CoreInterface.getInstance().setLeftAreaCutout(left);
                    CoreInterface.getInstance().setRightAreaCutout(right);

                    // Runs only after all eight fields have been updated, so native code reads a
                    // complete set from one dispatch.
                    CoreInterface.getInstance().safeAreaInsetsChanged();

                    // Passing the insets on lets the decor view still apply its own default inset
                    // handling after this listener.
                    return ViewCompat.onApplyWindowInsets(view, insets);
                });

                // Posting defers the request until the view's queue runs it, so the newly
                // installed listener receives at least one dispatch with the current insets even
                // if the window has already had its first insets pass.
                decorView.post(() ->
                {
                    Log.d(TAG, "requestApplyInsets");
                    ViewCompat.requestApplyInsets(decorView);
                });
            }
        }
        else
        {
            Log.d(TAG, "statusBarHeight");
            // Stores raw pixels from statusBarHeight; topSafeAreaInset divides by density when the
            // value is read.
            CoreInterface.getInstance().setTopAreaInset(statusBarHeight());
        }
    }

    // returns boolean (ON = true/Dark Mode)
    public boolean darkMode()
    {
        // uiMode packs several flags together; masking keeps only the night-mode bits.
        int currentNightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch(currentNightMode)
        {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                Log.d(TAG, "darkMode: OFF");
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                Log.d(TAG, "darkMode: ON");
                return true;
        }

        // Reached for UI_MODE_NIGHT_UNDEFINED or any other value, which counts as light mode.
        Log.d(TAG, "darkMode: OFF");
        return false;
    }

    public boolean isSIPPhone()
    {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Compares the manufacturer, then the brand, against three fixed vendor names, ignoring
        // case; a null field is skipped.
        if(manufacturer != null &&
            (manufacturer.equalsIgnoreCase("grandstream") ||
                manufacturer.equalsIgnoreCase("yealink") ||
                manufacturer.equalsIgnoreCase("avaya") ))
        {
            return true;
        }
        if(brand != null &&
            (brand.equalsIgnoreCase("grandstream") ||
                brand.equalsIgnoreCase("yealink") ||
                brand.equalsIgnoreCase("avaya") ))
        {
            return true;
        }

        return false;
    }

    public int getBuildVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns true once the chooser is started, not when sharing completes. It returns false when
     * the file is missing or when any step throws, including FileProvider.getUriForFile rejecting
     * a file outside the provider's configured paths.
     */
    public boolean shareFile(String file, String title, String subject, String text, String mime)
    {
        try
        {
            Log.d(TAG, "shareFile: " + file + " " + title + " " + subject + " " + text + " " + mime);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");

            Uri fileUri = Uri.parse(file);
            File share_file ;

            if(fileUri.getScheme() != null)
            {
                share_file = new File(fileUri.getPath());
            }
            else
            {
                share_file = new File(file);
            }

            if(share_file.exists())
            {
                // Shares a content URI instead of a file path, under the authority formed from the
                // package name plus a fixed suffix. That authority has to match a registered
                // FileProvider, or getUriForFile throws and the catch returns false.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".qtprovider", share_file));

                intent.setType(mime); // mime type for file, e.g., "application/pdf"
                // Lets the receiving app read the content URI without holding its own permission
                // for the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                Intent chooser = Intent.createChooser(intent, title);

                getActivity().startActivity(chooser);
            }
            else
            {
                Log.e(TAG, "shareFile: file does not exist: " + share_file.getAbsolutePath());
                return false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same contract as shareFile: true means only that the chooser was started, false that
     * building or starting it threw.
     */
    public boolean shareString(String text, String title)
    {
        try
        {
            Log.d(TAG, "shareString " + text + " " + title);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_TITLE, title);

            Intent chooser = Intent.createChooser(intent, title);

            getActivity().startActivity(chooser);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // get Filename from File Content URI
    public String getFileNameFromUri(String uriString)
    {
        // Returns the DISPLAY_NAME column from the first row the provider returns for this URI, or
        // null when there is no cursor, no row or no such column.
        Log.d(TAG, "getFileNameFromUri" + uriString);
        Uri uri = Uri.parse(uriString);

        String name = null;
        int nameIdx = -1;
        // Try-with-resources closes the cursor; exceptions from query are not caught here and
        // reach the caller.
        try (Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null))
        {
            if (cursor != null)
            {
                nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // The column index is checked before reading, so a provider without DISPLAY_NAME
                // leaves nameIdx at -1 and name at null.
                if ((nameIdx >= 0) && cursor.moveToFirst())
                    name = cursor.getString(nameIdx);
            }
        }
        Log.d(TAG, "nameIdx " + nameIdx + " name " + name);

        return name;
    }

    /**
     * The two flags make the view vibrate even when haptics are turned off in the system settings
     * or on the view itself.
     */
    private void hapticFeedbackLegacy(View view, int type)
    {
        view.performHapticFeedback(type,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }


    private void hapticFeedback(int type)
    {
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();

        // From API 33 the call is made without those flags, so the feedback follows the user's and
        // the view's haptic settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            decorView.performHapticFeedback(type);
        }
        else
        {
            hapticFeedbackLegacy(decorView, type);
        }
    }

    public void performHapticSelectionFeedback()
    {
        hapticFeedback(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK);
    }

    /**
     * Only style 0 maps to REJECT; 1 and every other value give CONFIRM. The decor view is fetched
     * here only for the log line.
     */
    public void performHapticNotificationFeedback(int style)
    {
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();

        Log.v(TAG, "performHapticNotificationFeedback " + style + " " + decorView.isHapticFeedbackEnabled());
        switch(style)
        {
            case 0:
                hapticFeedback(HapticFeedbackConstants.REJECT);
                break;
            case 1:
                hapticFeedback(HapticFeedbackConstants.CONFIRM);
                break;
            default:
                hapticFeedback(HapticFeedbackConstants.CONFIRM);
                break;
        }
    }

    /**
     * Styles 5 to 8 each pick their own feedback constant; any other value, including 0 to 4,
     * falls back to VIRTUAL_KEY.
     */
    public void performHapticImpactFeedback(int style)
    {
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();

        Log.v(TAG, "performHapticImpactFeedback " + style + " " + decorView.isHapticFeedbackEnabled());

        switch(style)
        {
            case 5:
                hapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                break;
            case 6:
                hapticFeedback(HapticFeedbackConstants.GESTURE_START);
                break;
            case 7:
                hapticFeedback(HapticFeedbackConstants.GESTURE_END);
                break;
            case 8:
                hapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            default:
                hapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
        }
    }

    /**
     * Opens the main screen of the default email app rather than composing a message. When no app
     * handles CATEGORY_APP_EMAIL, startActivity throws ActivityNotFoundException, which is not
     * caught here.
     */
    public void openMail()
    {
        Log.d(TAG, "openMail");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_EMAIL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Window flags are changed inside runOnUiThread, so this may be called from any thread; the
     * change is applied when the UI thread runs the posted Runnable.
     */
    private void keepScreenOn(boolean on)
    {
        if(on)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "keepScreenOn");
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
        else
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "keepScreenOff");
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    public void sendToBackground()
    {
        Log.d(TAG, "sendToBackground");

        // moveTaskToBack(true) moves the task even when this activity is not its root. If it
        // returns false, the home screen is launched instead, which also takes the app out of
        // view.
        if(!getActivity().moveTaskToBack(true))
        {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            getActivity().startActivity(i);
        }
    }

    public void bringToForeground()
    {
        Log.d(TAG, "bringToForeground");

        // Lets the activity show over the lock screen and switch the screen on, then asks the
        // system to dismiss the keyguard without a result callback; a secure lock still needs the
        // user to authenticate.
        getActivity().setShowWhenLocked(true);
        getActivity().setTurnScreenOn(true);
        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(getActivity(), null);
    }

    /**
     * Clearing FLAG_KEEP_SCREEN_ON lets the screen time out again; disableIdleTimer sets the flag
     * to keep it on.
     */
    public void enableIdleTimer()
    {
        Log.d(TAG, "enableIdleTimer");

        keepScreenOn(false);
    }

    public void disableIdleTimer()
    {
        Log.d(TAG, "disableIdleTimer");

        keepScreenOn(true);
    }

    public float devicePixelRatio()
    {
        return m_devicePixelRatio;
    }

    public void setTopAreaInset(float topAreaInset)
    {
        m_topAreaInset = topAreaInset;
    }

    public void setLeftAreaInset(float leftAreaInset)
    {
        m_leftAreaInset = leftAreaInset;
    }

    public void setBottomAreaInset(float bottomAreaInset)
    {
        m_bottomAreaInset = bottomAreaInset;
    }

    public void setRightAreaInset(float rightAreaInset)
    {
        m_rightAreaInset = rightAreaInset;
    }

    public void setTopAreaCutout(float topAreaCutout)
    {
        m_topAreaCutout = topAreaCutout;
    }

    public void setLeftAreaCutout(float leftAreaCutout)
    {
        m_leftAreaCutout = leftAreaCutout;
    }

    public void setBottomAreaCutout(float bottomAreaCutout)
    {
        m_bottomAreaCutout = bottomAreaCutout;
    }

    public void setRightAreaCutout(float rightAreaCutout)
    {
        m_rightAreaCutout = rightAreaCutout;
    }

    // NOTE: return the difference between the parent frame and the safe area
    public float topSafeAreaInset()
    {
        // the larger of the two
        return Math.max(m_topAreaInset, m_topAreaCutout) / m_devicePixelRatio;
    }

    /**
     * Each getter takes the larger of the bar inset and the cutout for its edge and divides it by
     * density. For example, a top inset of 72 px, a cutout of 96 px and a density of 3.0 give 96 /
     * 3.0 = 32.
     */
    public float leftSafeAreaInset()
    {
        // the larger of the two
        return Math.max(m_leftAreaInset, m_leftAreaCutout) / m_devicePixelRatio;
    }

    public float bottomSafeAreaInset()
    {
        // the larger of the two
        return Math.max(m_bottomAreaInset, m_bottomAreaCutout) / m_devicePixelRatio;
    }

    public float rightSafeAreaInset()
    {
        // the larger of the two
        return Math.max(m_rightAreaInset, m_rightAreaCutout) / m_devicePixelRatio;
    }

    public float statusBarHeight()
    {
        float result = 0.0f;
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the result
        // at 0.
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            // Pixel size, not divided by density here; callers store it like the listener's raw
            // inset values.
            result = getActivity().getResources().getDimensionPixelSize(resourceId);
            Log.d(TAG, "statusBarHeight: " + result);
        }

        return result;
    }

    // native functions
    public native void safeAreaInsetsChanged();
}
