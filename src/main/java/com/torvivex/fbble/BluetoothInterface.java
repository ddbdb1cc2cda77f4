/*
 * Bridges Android Bluetooth adapter checks to native code. initBluetooth stores the application
 * context, tests whether an adapter exists and is enabled, may ask the user to turn Bluetooth on,
 * and reports the outcome through one of the native callbacks. getAdapter is shared by all the
 * queries and picks where the adapter comes from by API level and by whether a context has been
 * stored. initBluetooth should therefore run first if the queries are to use the system
 * BluetoothManager on API 31 and later.
 */
package com.torvivex.fbble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BluetoothInterface
{
    private final static String TAG = "BluetoothInterface";
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Holds the application context rather than the activity, so this static field does not keep
     * the activity reachable after it is gone.
     */
    private static Context s_applicationContext;

    /**
     * Returns null when the device has no Bluetooth adapter or, on API 31+, when the Bluetooth
     * system service is unavailable.
     */
    static private BluetoothAdapter getAdapter()
    {
        BluetoothAdapter adapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // fall back to the default adapter while no application context is known
            if (s_applicationContext != null)
            {
                BluetoothManager bluetoothManager = (BluetoothManager) s_applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = (bluetoothManager != null ? bluetoothManager.getAdapter() : null);
            }
            else
            {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        else
        {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    static private void initBluetooth(Activity activity)
    {
        s_applicationContext = activity.getApplicationContext();
        Log.d(TAG, "Bluetooth init");
        if (bluetoothAvailable())
        {
            if (bluetoothEnabled())
            {
                bluetoothPoweredOn();
            }
            else
            {
                // startActivityForResult returns without waiting for the user's answer, so the
                // check below reads the adapter state at the moment the request is launched. The
                // result code arrives later through the activity and is not handled in this class.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                if (bluetoothEnabled())
                {
                    bluetoothPoweredOn();
                }
                else
                {
                    bluetoothPoweredOff();
                }
            }
        }
        else
        {
            bluetoothUnsupported();
        }
    }

    static private void cleanupBluetooth(Activity activity)
    {
        Log.d(TAG, "Bluetooth cleanup");
        bluetoothCleanup();
    }

    /**
     * Looks the adapter up afresh on each call, so the answer follows the current system state.
     */
    static public boolean bluetoothAvailable()
    {
        BluetoothAdapter bluetoothAdapter = getAdapter();
        if (bluetoothAdapter == null)
        {
            Log.d(TAG, "Bluetooth not supported");
        }
        else
        {
            Log.d(TAG, "Bluetooth supported");
        }
        return bluetoothAdapter != null;
    }

    /**
     * Returns false both when there is no adapter and when it is switched off; only the log tells
     * the two cases apart.
     */
    static public boolean bluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = getAdapter();
        if (bluetoothAdapter == null)
        {
            Log.d(TAG, "Bluetooth not supported");
            return false;
        }
        else if (bluetoothAdapter.isEnabled())
        {
            Log.d(TAG, "Bluetooth enabled");
            return true;
        }
        else
        {
            Log.d(TAG, "Bluetooth disabled");
            return false;
        }
    }

    // native functions
    static public native void bluetoothPoweredOn();
    static public native void bluetoothPoweredOff();
    static public native void bluetoothUnsupported();
    static public native void bluetoothCleanup();
}
