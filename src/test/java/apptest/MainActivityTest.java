package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.frogSIP.MainActivity;

import java.util.Arrays;

import launch.Launch;
import nativeside.Native;

import org.junit.Test;

public class MainActivityTest extends AppTest
{
    @Test
    public void launchAsksForPermissionsAndStartsTheInterfaces() throws Exception
    {
        Launch.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(Settings.Secure.getString(m_app.getContentResolver(), Settings.Secure.ANDROID_ID),
                     MainActivity.getDeviceID());
        assertEquals(1, Launch.s_permissionsRequest.requestCode);
        assertTrue(Arrays.asList(Launch.s_permissionsRequest.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNotNull(m_notifications.getNotificationChannel(SIPCallInterface.INCOMING_CALL_NOTIFICATIONS));
        assertNotNull(m_notifications.getNotificationChannel("frogNotify"));
        assertTrue(Native.s_calls.contains("bluetoothPoweredOff()"));
    }
}
