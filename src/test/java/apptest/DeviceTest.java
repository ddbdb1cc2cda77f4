/*
 * Checks CoreInterface's and BluetoothInterface's device calls against Robolectric's shadows. Each
 * test starts the app, adjusts the shadowed host (Bluetooth adapter, build fields, display
 * qualifiers, insets, files) and then asserts on recorded native calls, started intents or window
 * state. Resource qualifiers in @Config fix density and night mode, so the unit conversions are
 * predictable.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.torvivex.fbble.BluetoothInterface;
import com.torvivex.fbcore.CoreInterface;
import com.torvivex.frogSIP.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Arrays;

import nativeside.Native;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

public class DeviceTest extends AppTest
{
    /** A private static Bluetooth call, as the Qt app makes it over JNI. */
    private static void bluetooth(String method, Activity activity) throws Exception
    {
        // These Bluetooth methods are static and take the activity, so they are invoked with a
        // null receiver after setAccessible.
        Method call = BluetoothInterface.class.getDeclaredMethod(method, Activity.class);
        call.setAccessible(true);
        call.invoke(null, activity);
    }

    private BluetoothAdapter adapter()
    {
        return m_app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void bluetoothReportsPoweredOnAndCleansUp() throws Exception
    {
        MainActivity activity = start();
        // The adapter state is set after start(), so only the explicit init call below sees it.
        shadowOf(adapter()).setEnabled(true);

        bluetooth("initBluetooth", activity);
        bluetooth("cleanupBluetooth", activity);

        // The exact list, in order, shows that init with the adapter on reports powered on and
        // nothing else.
        assertEquals(Arrays.asList("bluetoothPoweredOn()", "bluetoothCleanup()"), Native.s_calls);
        assertTrue(BluetoothInterface.bluetoothAvailable());
        assertTrue(BluetoothInterface.bluetoothEnabled());
    }

    @Test
    public void bluetoothOffAsksToEnableAndReportsPoweredOff() throws Exception
    {
        MainActivity activity = start();
        shadowOf(adapter()).setEnabled(false);

        bluetooth("initBluetooth", activity);

        assertEquals(Arrays.asList("bluetoothPoweredOff()"), Native.s_calls);
        // With the adapter off, init also starts the system's request to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(BluetoothInterface.bluetoothEnabled());
    }

    @Test
    public void bluetoothWithoutAdapterIsUnsupported() throws Exception
    {
        MainActivity activity = start();
        // Support is switched off after start(), so only the explicit init call finds no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        bluetooth("initBluetooth", activity);

        assertEquals(Arrays.asList("bluetoothUnsupported()"), Native.s_calls);
        assertFalse(BluetoothInterface.bluetoothAvailable());
        assertFalse(BluetoothInterface.bluetoothEnabled());
    }

    @Test
    @Config(qualifiers = "night-xxhdpi")
    public void deviceInfoIsRead() throws Exception
    {
        MainActivity activity = start();
        // The adapter name can only be read with BLUETOOTH_CONNECT granted.
        shadowOf(m_app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        CoreInterface core = new CoreInterface(activity);

        assertEquals(adapter().getName(), core.getDeviceName());
        assertEquals(MainActivity.getDeviceID(), core.getDeviceID());
        assertNotNull(core.getDeviceID());
        assertEquals(3.0f, core.devicePixelRatio(), 0.0f);
        assertEquals(Build.VERSION.SDK_INT, core.getBuildVersion());
        assertTrue(core.darkMode());
        assertFalse(core.isSIPPhone());
    }

    @Test
    public void deviceNameNeedsThePermissionAndDarkModeTheNight() throws Exception
    {
        CoreInterface core = new CoreInterface(start());

        // Without that permission the device name is the empty string. With no night qualifier,
        // darkMode is false.
        assertEquals("", core.getDeviceName());
        assertFalse(core.darkMode());
    }

    @Test
    public void deskPhonesAreKnownByMakerOrBrand() throws Exception
    {
        CoreInterface core = new CoreInterface(start());

        // A manufacturer in capitals still counts as a desk phone.
        ShadowBuild.setManufacturer("YEALINK");
        assertTrue(core.isSIPPhone());

        ShadowBuild.setManufacturer("Google");
        // When the manufacturer does not match, the brand is checked.
        ShadowBuild.setBrand("Grandstream");
        assertTrue(core.isSIPPhone());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void safeAreaTakesTheLargerOfBarAndCutoutInUnits() throws Exception
    {
        MainActivity activity = start();
        CoreInterface core = new CoreInterface(activity);
        // getSafeAreaInsets posts its work, so the first native report appears only after idle().
        core.getSafeAreaInsets();
        idle();
        assertTrue(called("safeAreaInsetsChanged()"));

        // Each side takes the larger of bar and cutout, divided by 2. Top: max(96, 120) = 120, so
        // 60. Left: max(10, 40) = 40, so 20. Bottom: max(48, 0) = 48, so 24. Right: max(30, 0) =
        // 30, so 15.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 96, 30, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(40, 120, 0, 0))
                .build());

        assertEquals(60.0f, core.topSafeAreaInset(), 0.0f);
        assertEquals(20.0f, core.leftSafeAreaInset(), 0.0f);
        assertEquals(24.0f, core.bottomSafeAreaInset(), 0.0f);
        assertEquals(15.0f, core.rightSafeAreaInset(), 0.0f);
        // Two native calls: one from the explicit request and one from the dispatched insets.
        assertEquals(2, Native.s_calls.size());
        int statusBar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height stays in pixels, unlike the insets.
        assertEquals(activity.getResources().getDimensionPixelSize(statusBar), core.statusBarHeight(), 0.0f);
    }

    @Test
    public void sharedFileGoesThroughTheFileProvider() throws Exception
    {
        MainActivity activity = start();
        File file = new File(activity.getFilesDir(), "report.pdf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("report");
        }
        CoreInterface core = new CoreInterface(activity);

        assertTrue(core.shareFile(file.getPath(), "Report", "Subject", "Text", "application/pdf"));

        // The started activity is a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's own provider authority, not as a file path.
        assertEquals("com.torvivex.frogSIP.qtprovider", shared.getAuthority());
        assertEquals("application/pdf", send.getType());
        assertEquals("report.pdf", core.getFileNameFromUri(shared.toString()));
        // A URI from another authority yields null rather than a name.
        assertNull(core.getFileNameFromUri("content://org.example.files/doc.pdf"));
    }

    @Test
    public void missingFileIsNotSharedAndTextIs() throws Exception
    {
        MainActivity activity = start();
        CoreInterface core = new CoreInterface(activity);

        // A file that does not exist gives false, and no chooser is started.
        assertFalse(core.shareFile(new File(activity.getFilesDir(), "missing.pdf").getPath(), "t", "s", "x", "application/pdf"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(core.shareString("hello", "Title"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hapticStylesMapToFeedbackConstants() throws Exception
    {
        MainActivity activity = start();
        CoreInterface core = new CoreInterface(activity);
        View decor = activity.getWindow().getDecorView();
        // Each row pairs a style number with the constant expected. Style 0 is not among 5 to 8
        // and gives VIRTUAL_KEY.
        int[][] impact = {{5, HapticFeedbackConstants.CONTEXT_CLICK}, {6, HapticFeedbackConstants.GESTURE_START},
                          {7, HapticFeedbackConstants.GESTURE_END}, {8, HapticFeedbackConstants.LONG_PRESS},
                          {0, HapticFeedbackConstants.VIRTUAL_KEY}};
        // Notification style -1 gives CONFIRM, the same as 1; only 0 gives REJECT.
        int[][] notification = {{0, HapticFeedbackConstants.REJECT}, {1, HapticFeedbackConstants.CONFIRM},
                                {-1, HapticFeedbackConstants.CONFIRM}};

        core.performHapticSelectionFeedback();
        assertEquals(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK, shadowOf(decor).lastHapticFeedbackPerformed());
        for (int[] style : impact) {
            core.performHapticImpactFeedback(style[0]);
            assertEquals(style[1], shadowOf(decor).lastHapticFeedbackPerformed());
        }
        for (int[] style : notification) {
            core.performHapticNotificationFeedback(style[0]);
            assertEquals(style[1], shadowOf(decor).lastHapticFeedbackPerformed());
        }
    }

    @Test
    public void screenAndTaskCalls() throws Exception
    {
        MainActivity activity = start();
        CoreInterface core = new CoreInterface(activity);

        core.openMail();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.hasCategory(Intent.CATEGORY_APP_EMAIL));

        core.disableIdleTimer();
        // The keep-screen-on change is posted, so the flag is read only after idle().
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        core.enableIdleTimer();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        core.bringToForeground();
        // Bringing to the foreground also sets show-when-locked.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        core.sendToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
